/*
 * Shows a file's text in an editable field, marks itself changed on the first edit after loading,
 * and passes each edit and each scroll to the hosting activity. The host reads the text through
 * getText and clears the flag with markSaved once it has written the file. The file path travels
 * in the arguments bundle that instance sets. The Markwon object built in onAttach is ready before
 * onCreateView uses it.
 */
package com.pridavio.gitdesktop.viewers

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ScrollView
import com.pridavio.gitdesktop.CustomizedActivity
import com.pridavio.gitdesktop.R
import io.noties.markwon.Markwon
import io.noties.markwon.editor.MarkwonEditor
import io.noties.markwon.editor.MarkwonEditorTextWatcher
import io.noties.markwon.ext.tasklist.TaskListPlugin
import java.io.File
import java.util.concurrent.Executors

class TextEditorFragment : Fragment() {
    companion object StaticMethods {
        fun instance(file: File): TextEditorFragment {
            val frag = TextEditorFragment()

            frag.arguments = Bundle().apply {
                putString("FILE", file.absolutePath)
            }

            return frag
        }
    }

    /**
     * Set only by the change watcher and cleared only by markSaved. The host reads it to decide
     * whether to save and whether to show the title star.
     */
    var isTextChanged: Boolean = false
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        markwon = Markwon.builder(context).usePlugin(TaskListPlugin.create(context)).build()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_md_edit, container, false)

        val text = root.findViewById<EditText>(R.id.text)

        // markwon is assigned in onAttach, which runs before onCreateView, so the !! holds.
        val editor = MarkwonEditor.create(markwon!!)

        // Markdown highlighting is attached only to names ending in ".md". It is attached before
        // the text is loaded, so the initial content is rendered as well.
        if (file.name.endsWith(".md")) {
            text.addTextChangedListener(
                MarkwonEditorTextWatcher.withPreRender(
                    editor,
                    Executors.newCachedThreadPool(),
                    text
                )
            )
        }

        with(text) {
            setText(file.readText())
        }

        with(text) {
            // Added after setText, so loading the file does not count as a change. The host
            // activity must implement ITextEditHost, or the cast throws.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    isTextChanged = true
                    (activity as ITextEditHost).onTextChanged()
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })
        }

        val scroll = root.findViewById<ScrollView>(R.id.scroll)
        // Kept so onDestroyView can take it off the window's observer again.
        scrollListener = object : ViewTreeObserver.OnScrollChangedListener {
            var prevScroll = 0
            override fun onScrollChanged() {
                // The host receives the change since the previous call, positive when scrolling
                // toward the top. For example, moving from 100 to 160 sends -60.
                val y = scroll.scrollY
                val host = activity as CustomizedActivity?
                host?.handleScrollY(prevScroll - y)
                prevScroll = y
            }
        }
        scroll.viewTreeObserver.addOnScrollChangedListener(scrollListener)

        return root
    }

    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    override fun onDestroyView() {
        view?.viewTreeObserver?.removeOnScrollChangedListener(scrollListener)
        super.onDestroyView()
    }

    /**
     * Rebuilt from the "FILE" argument on each access, so instance must have set it.
     */
    private val file: File
        get() = File(arguments!!.getString("FILE")!!)

    fun markSaved() {
        isTextChanged = false
    }

    /**
     * Reads the field's current content, so it includes edits not yet saved.
     */
    fun getText(): String {
        return view?.findViewById<EditText>(R.id.text)?.text.toString()
    }

    private var markwon: Markwon? = null
}
