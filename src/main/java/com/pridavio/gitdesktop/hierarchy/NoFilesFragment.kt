/*
 * Placeholder for an empty directory: its buttons ask the hosting HierarchyActivity to create a
 * file or folder, and its ".." row asks it to go up a level. Whether that row shows is kept in
 * canGoUp. setGoUp therefore works both before the view exists, when onCreateView applies the
 * stored value, and afterwards, when it updates the row directly.
 */
package com.pridavio.gitdesktop.hierarchy

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.pridavio.gitdesktop.R

/**
 * Placeholder shown for a directory without files, with shortcuts to create a file or folder
 * and an optional entry to go up one level.
 */
class NoFilesFragment : Fragment() {

    /**
     * Defaults to showing the up row.
     */
    private var canGoUp: Boolean = true

    fun setGoUp(goUp: Boolean) {
        canGoUp = goUp

        view?.findViewById<LinearLayout>(R.id.item_root)?.run {
            visibility = if (goUp) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_no_files, container, false)

        root.findViewById<ImageButton>(R.id.hint_btn_file).setOnClickListener {
            (activity as HierarchyActivity?)?.newFile()
        }
        root.findViewById<ImageButton>(R.id.hint_btn_folder).setOnClickListener {
            (activity as HierarchyActivity?)?.newFolder()
        }
        root.findViewById<LinearLayout>(R.id.item_root).setOnClickListener {
            (activity as HierarchyActivity?)?.hierarchyOperations?.goUp()
        }

        // The row is labelled ".." and its changed_ago and image views are hidden.
        root.findViewById<TextView>(R.id.text).text = ".."

        root.findViewById<View>(R.id.changed_ago).visibility = View.GONE
        root.findViewById<View>(R.id.image).visibility = View.GONE

        // Applies a setGoUp call made before the view was created.
        root.findViewById<LinearLayout>(R.id.item_root)?.run {
            visibility = if (canGoUp) View.VISIBLE else View.GONE
        }

        return root
    }
}
