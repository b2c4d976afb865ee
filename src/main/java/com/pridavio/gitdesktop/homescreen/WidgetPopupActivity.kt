/*
 * Shows one section of a text file as rendered Markdown in a popup. The section starts at the
 * first occurrence of the "para" extra and runs until the next single-'#' heading. onCreate reads
 * the "file" and "para" extras, cuts the text with getCroppedText and renders it with task-list
 * and strikethrough support. The button opens the whole file in TextEditorActivity and closes the
 * popup.
 */
package com.pridavio.gitdesktop.homescreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.pridavio.gitdesktop.R
import com.pridavio.gitdesktop.viewers.TextEditorActivity
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tasklist.TaskListPlugin
import java.io.File
import java.util.regex.Pattern

class WidgetPopupActivity : Activity() {

    private lateinit var markwon: Markwon

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_popup)

        markwon = Markwon.builder(this)
                .usePlugin(TaskListPlugin.create(this))
                .usePlugin(StrikethroughPlugin.create())
                .build()

        val tv = findViewById<TextView>(R.id.textView)

        // Both extras must be present; if either one is missing, the `!!` throws and the activity
        // fails while starting.
        val file = getFile()!!
        val para = getPara()!!

        markwon.setMarkdown(tv, getCroppedText(file, para))

        val ib = findViewById<ImageButton>(R.id.imageButton)
        ib.setOnClickListener {
            val i = Intent(this, TextEditorActivity::class.java)
            i.putExtra("file", file.absolutePath)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            startActivity(i)
            finish()
        }
    }

    private fun getFile(): File? {
        val s = intent?.getStringExtra("file") ?: return null
        return File(s)
    }

    private fun getPara(): String? {
        return intent?.getStringExtra("para")
    }

    private fun getCroppedText(file: File, para: String): String {
        var text = file.readText()

        val ind = text.indexOf(para)
        // If para is no longer in the file, the whole file is shown uncut.
        if (ind >= 0) {
            text = text.substring(ind)
        } else {
            return text
        }

        // This matches a line whose first non-blank character is a single '#'. "## Sub" does not
        // match, so subheadings stay inside the section.
        val pat = Pattern.compile("^\\s*#[^#].*", Pattern.MULTILINE)

        // The search starts after para, so the heading at index 0 does not end its own section.
        // For example, with text "# A\nx\n# B\ny" and para "# A", the match is found at "# B" and
        // the result is "# A\nx\n".
        val match = pat.matcher(text).region(para.length, text.length)
        if (match.find()) {
            text = text.substring(0, match.start())
        }

        return text
    }

}
