/*
 * Backs a file-browser list. setItems sorts a folder listing in place with directories first, can
 * put a parent entry on top, and getView draws each row with its name, relative change time, type
 * icon and check mark. The selected list is held by reference, so tapping a row's mark changes the
 * caller's own list before onSelectionChanged is told the new state. Rows come only from the
 * arrays set by setItems.
 */
package com.pridavio.gitdesktop.hierarchy

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pridavio.gitdesktop.R
import java.io.File

/**
 * List adapter showing files with a per-item selection mark
 */
abstract class FileAdapter(context: Context) : ArrayAdapter<File>(context, R.layout.item_hierarchy) {

    /**
     * Parent-folder entry shown as "..", or null when there is none. It sits at index 0 and can't
     * be selected.
     */
    private var uproot: File? = null
    private var files: Array<File> = emptyArray()
    private var selected: MutableList<File> = mutableListOf()

    /**
     * Replaces the whole listing and redraws. The given items array is reordered itself, and
     * selected keeps the caller's list object rather than a copy.
     */
    fun setItems(root: File?, items: Array<File>, selected: MutableList<File>) {
        this.uproot = root
        this.selected = selected
        this.files = items

        // Directories first, then files; each group in natural order
        files.sortWith { o1: File?, o2: File? ->
            if (o1 == null && o2 == null) {
                // Nulls sort before any file. Example: b.txt, c/, a/ sort to a/, c/, b.txt, and
                // each group is ordered by File.compareTo on the path.
                return@sortWith 0
            } else if (o1 == null) {
                return@sortWith -1
            } else if (o2 == null) {
                return@sortWith 1
            } else if (o1.isDirectory && o2.isDirectory) {
                return@sortWith o1.compareTo(o2)
            } else if (!o1.isDirectory && o2.isDirectory) {
                return@sortWith 1
            } else if (o1.isDirectory) {
                return@sortWith -1
            }
            o1.compareTo(o2)
        }

        // This is added after sorting so the parent entry always stays first.
        if (uproot != null) files = arrayOf(uproot!!) + files
        notifyDataSetChanged()
    }

    /**
     * Count and items come from files and not from the ArrayAdapter's own storage, so rows follow
     * setItems alone.
     */
    override fun getCount(): Int {
        return files.size
    }

    override fun getItem(position: Int): File {
        return files[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView

        val file = getItem(position)
        // A recycled row may be passed in, so every field below is rewritten and nothing from the
        // previous file remains.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_hierarchy, parent, false)
        }

        val isSelected = selected.contains(file)
        view!!.setBackgroundResource(if (isSelected) R.color.orange_transparent else android.R.color.transparent)

        var name = ""
        var time = ""

        // The parent entry shows ".." with no time. Other entries get a trailing slash for folders
        // and an abbreviated relative time at minute resolution.
        if (file == uproot) {
            name = ".."
        } else {
            name = file.name + if (file.isDirectory) "/" else ""
            time += DateUtils.getRelativeTimeSpanString(
                file.lastModified(),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
            )
        }

        view.findViewById<TextView>(R.id.text).text = name
        view.findViewById<TextView>(R.id.changed_ago).text = time
        view.findViewById<ImageView>(R.id.image).run {
            visibility = if (file == uproot) View.INVISIBLE else View.VISIBLE
            setImageResource(
                if (file.isDirectory) R.drawable.ic_folder
                else filetypeIcon(file.name)
            )
        }

        view.findViewById<ImageView>(R.id.selection_mark).run {
            setImageResource(if (selected.contains(file)) R.drawable.ic_done else android.R.color.transparent)

            // The parent row gets no listener and is not clickable, so it is never selected from
            // here.
            if (file == uproot) {
                setOnClickListener(null)
                isClickable = false
            } else {
                // Toggles the file in the shared list and redraws all rows so the background and
                // mark update. It then reports the opposite of the state read before the change.
                setOnClickListener {
                    val wasSelected = selected.contains(file)
                    if (wasSelected) {
                        selected.remove(file)
                    } else {
                        selected.add(file)
                    }
                    notifyDataSetChanged()
                    onSelectionChanged(file, !wasSelected)
                }
                isClickable = true
            }
        }

        return view
    }

    abstract fun onSelectionChanged(file: File, isSelected: Boolean)

    /**
     * Only the text after the last dot counts, and the match is case-sensitive. For example,
     * notes.md gets the markdown icon, while PHOTO.JPG or a name with no dot gets the question
     * icon.
     */
    private fun filetypeIcon(name: String): Int {
        val extIndex = name.lastIndexOf(".")
        val ext = if (extIndex >= 0) name.substring(extIndex + 1) else ""
        return when (ext) {
            "gif", "png", "jpg", "jpeg", "svg" -> R.drawable.ic_image
            "md" -> R.drawable.ic_markdown
            "txt", "doc", "docx", "odt" -> R.drawable.ic_file
            else -> R.drawable.ic_question
        }
    }

    /**
     * Compares canonical paths, so a path written with .. or through a symlink still matches the
     * parent entry. Returns false when there is none.
     */
    fun isUproot(file: File): Boolean {
        if (uproot == null) return false
        return file.canonicalPath == uproot!!.canonicalPath
    }
}
