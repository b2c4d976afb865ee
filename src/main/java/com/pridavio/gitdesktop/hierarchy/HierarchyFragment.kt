/*
 * Shows a directory's files in a list and tracks which ones the user has selected, reporting each
 * selection change and file action to the hosting HierarchyActivity through ops(). The owner
 * pushes content with setItems. That content is kept in fields so the adapter built in onAttach
 * starts with it, and it is forwarded straight to the adapter once one exists. A blank header row
 * sits above the list, so list positions run one ahead of adapter indices, which onListItemClick
 * corrects for. The selection survives recreation as absolute paths saved under "SELECTED".
 */
package com.pridavio.gitdesktop.hierarchy

import android.app.ListFragment
import android.content.Context
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import com.pridavio.gitdesktop.CustomizedActivity
import com.pridavio.gitdesktop.R
import java.io.File

/**
 * List of files in a directory, with selection and per-file context actions.
 */
class HierarchyFragment : ListFragment() {

    /**
     * Null while no activity is attached, in which case every callback below is silently skipped.
     */
    fun ops(): HierarchyActivity.HierarchyOperations? = (activity as HierarchyActivity?)?.hierarchyOperations

    /**
     * When true, taps toggle selection instead of opening the file.
     */
    private var isSelectionMode: Boolean = false

    fun setSelectionMode(selectionMode: Boolean) {
        isSelectionMode = selectionMode
    }

    /**
     * This same list object is returned by getSelectedFiles and getSelected, so callers see later
     * changes to it.
     */
    private val selectedFiles: ArrayList<File> = ArrayList()

    fun getSelectedFiles(): ArrayList<File> = selectedFiles

    private var uproot: File? = null
    private var files: Array<File> = arrayOf()
    private var selected: MutableList<File> = arrayListOf()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        registerForContextMenu(listView)

        if (savedInstanceState != null) {
            // Rebuilt from the absolute paths written by onSaveInstanceState; the !! assumes that
            // key is present in any saved bundle.
            val paths = savedInstanceState.getStringArrayList("SELECTED")!!
            selectedFiles.clear()
            for (path in paths) {
                selectedFiles.add(File(path))
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Selection changes reported by the adapter edit the same list that taps in selection mode
        // edit, then notify the activity with it.
        val adapter = object : FileAdapter(context) {
            override fun onSelectionChanged(file: File, isSelected: Boolean) {
                if (isSelected)
                    selectedFiles.add(file)
                else
                    selectedFiles.remove(file)

                ops()?.onSelectionChange(selectedFiles)
            }
        }
        // Uses whatever setItems stored before attach, so content set early is not lost.
        adapter.setItems(uproot, files, selected)
        listAdapter = adapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.setOnScrollListener(ListScrollDistanceCalculator(object :
            ListScrollDistanceCalculator.Listener {
            // Only the per-event delta is passed on; the running total is ignored.
            override fun onScrollDistanceChanged(delta: Int, total: Int) {
                val activity = activity as CustomizedActivity?
                activity?.handleScrollY(delta)
            }
        }))

        // Empty spacer as tall as R.dimen.header_height pushes the first real row down; as a
        // header view it yields null from getItemAtPosition.
        val padView = View(view.context)
        val padHeight = view.context.resources.getDimension(R.dimen.header_height).toInt()
        padView.layoutParams = AbsListView.LayoutParams(0, padHeight)
        listView.addHeaderView(padView)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        val paths = ArrayList<String>()
        for (file in selectedFiles) paths.add(file.absolutePath)
        outState!!.putStringArrayList("SELECTED", paths)
    }

    private enum class Actions {
        RENAME, DELETE, MOVE, COPY
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (v.id == android.R.id.list) {
            val info = menuInfo as AdapterView.AdapterContextMenuInfo
            val file = (v as ListView).getItemAtPosition(info.position) as File?

            val adapter = listAdapter as FileAdapter
            // The top padding row (no file) and the up-root entry get no file actions and fall
            // back to the default menu.
            if (file == null || adapter.isUproot(file)) {
                super.onCreateContextMenu(menu, v, menuInfo)
            } else {
                menu.setHeaderTitle(file.name)

                // The group id carries the list position for onContextItemSelected and the item id
                // is the Actions ordinal; orders 0, 20, 21 and 22 put Rename first, then Delete,
                // Move and Copy.
                menu.add(info.position, Actions.RENAME.ordinal, 0, "Rename")
                menu.add(info.position, Actions.DELETE.ordinal, 20, "Delete")
                menu.add(info.position, Actions.MOVE.ordinal, 21, "Move")
                menu.add(info.position, Actions.COPY.ordinal, 22, "Copy")
            }
        } else super.onCreateContextMenu(menu, v, menuInfo)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
        // Falls back to the default handling when the pressed row's view can no longer be found in
        // the list.
        if (listView.getPositionForView(info.targetView) == ListView.INVALID_POSITION) return super.onContextItemSelected(
            item
        )

        // The group id holds the list position the menu was opened for
        val file = listView.getItemAtPosition(item.groupId) as File

        if (item.itemId == Actions.RENAME.ordinal) {
            ops()?.fileRename(file)
        } else if (item.itemId == Actions.DELETE.ordinal) {
            ops()?.fileDelete(file)
        } else if (item.itemId == Actions.MOVE.ordinal) {
            // Move and Copy replace the whole selection with this one file and report it before
            // starting the bulk operation, so any earlier selection is discarded.
            selectedFiles.clear()
            selectedFiles.add(file)
            ops()?.onSelectionChange(selectedFiles)
            ops()?.bulkMove()
        } else if (item.itemId == Actions.COPY.ordinal) {
            selectedFiles.clear()
            selectedFiles.add(file)
            ops()?.onSelectionChange(selectedFiles)
            ops()?.bulkCopy()
        }

        // Claims the event for every item id, whether or not an action ran.
        return true
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Subtracting the header count turns a list position into an adapter index; with the
        // single spacer, position 1 is adapter item 0 and position 0 is ignored.
        val padding = listView.headerViewsCount
        if (position < padding) return

        val adapter = listAdapter as FileAdapter
        val file = adapter.getItem(position - padding)
        if (isSelectionMode) {
            // Tapping the up-root entry in selection mode does nothing.
            if (adapter.isUproot(file)) return

            // Toggles, so a second tap on the same file removes it again.
            if (selectedFiles.contains(file)) {
                selectedFiles.remove(file)
            } else {
                selectedFiles.add(file)
            }

            ops()?.onSelectionChange(selectedFiles)
        } else {
            ops()?.onFileClick(file)
        }
    }

    fun getSelected(): List<File> {
        return selectedFiles
    }

    /**
     * The caller's selected list is kept by reference and handed to the adapter; it is a different
     * list from selectedFiles.
     */
    fun setItems(root: File?, items: Array<File>, selected: MutableList<File>) {
        uproot = root
        files = items
        this.selected = selected

        (listAdapter as FileAdapter?)?.setItems(root, items, selected)
    }
}
