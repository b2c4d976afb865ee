/*
 * Shows one file's contents, rendering a name ending in .md as Markdown through Markwon with
 * task-list and strikethrough support, and anything else as plain text. The path arrives in the
 * arguments bundle set by instance(), and the Markwon renderer is built in onAttach before the
 * view is created. Blank content swaps the scrolling text for a placeholder layout. Scrolling is
 * reported to the host activity as deltas by a listener that is removed again when the view is
 * destroyed.
 */
package com.pridavio.gitdesktop.viewers

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pridavio.gitdesktop.CustomizedActivity
import com.pridavio.gitdesktop.R
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tasklist.TaskListPlugin
import java.io.File

class TextViewerFragment : Fragment() {


    private var markwon: Markwon? = null

    companion object StaticMethods {
        /**
         * Stores the absolute path under FILE, which getFile reads back with !!, so a fragment
         * made without this throws when its view is created.
         */
        fun instance(file: File): TextViewerFragment {
            val f = TextViewerFragment()

            val bundle = Bundle()
            bundle.putString("FILE", file.absolutePath)
            f.arguments = bundle

            return f
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Built here so it exists before onCreateView, which dereferences it for .md files.
        markwon = Markwon.builder(context)
            .usePlugin(TaskListPlugin.create(context))
            .usePlugin(StrikethroughPlugin.create())
            .build()
    }

    private fun getFile(): File {
        val path = arguments.getString("FILE")!!
        return File(path)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_md_view, container, false)

        val contentWrapper = v.findViewById<ScrollView>(R.id.contentful)
        val textView = v.findViewById<TextView>(R.id.text)

        // The suffix check is case-sensitive, so README.MD shows as plain text.
        if (getFile().name.endsWith(".md")) markwon!!.setMarkdown(textView, getFile().readText())
        else textView.text = getFile().readText()

        // Whitespace-only text counts as empty and shows the contentless layout.
        val isTextPresent = !textView.text.trim().isEmpty()
        contentWrapper.visibility = if (isTextPresent) View.VISIBLE else View.GONE
        v.findViewById<LinearLayout>(R.id.contentless).visibility =
            if (isTextPresent) View.GONE else View.VISIBLE

        val fab = v.findViewById<ImageButton>(R.id.btn_switch_to_edit)
        fab.setOnClickListener {
            // Taps do nothing when the host is any other activity.
            if (activity is TextEditorActivity) (activity as TextEditorActivity).toggleEditor()
        }

        // Kept so onDestroyView can take it off the window's observer again.
        scrollListener = object:ViewTreeObserver.OnScrollChangedListener {
            // Example: scrolling from 0 to 120 reports -120, then back to 40 reports 80.
            var prevScroll = 0

            override fun onScrollChanged() {
                val scroll = contentWrapper.scrollY

                // Report the scroll delta since the previous event to the host activity
                (activity as CustomizedActivity?)?.handleScrollY(prevScroll -scroll)

                prevScroll = scroll
            }
        }
        contentWrapper.viewTreeObserver.addOnScrollChangedListener(scrollListener)

        return v
    }

    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    override fun onDestroyView() {
        view?.viewTreeObserver?.removeOnScrollChangedListener(scrollListener)
        super.onDestroyView()
    }
}
