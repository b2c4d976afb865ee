/*
 * Shows a modal list dialog for browsing below the app's private files directory and returns the
 * chosen file or folder through callbacks. pickFile and pickFolder open the same dialog. They
 * differ only in whether files are listed and whether a Choose button is added. A local
 * currentDir, captured by the button and click lambdas, holds the folder being shown. Tapping a
 * directory rebuilds the list and title from it, and tapping a file reports that file and closes
 * the dialog.
 */
package com.pridavio.gitdesktop.hierarchy

import android.app.AlertDialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File

/**
 * Utility-class to simplify file/folder picking
 */
class FileChooser {

    companion object {

        /**
         * Pick file
         *
         * @param ctx Android context
         * @param title Dialog title
         * @param initialDir Initial directory path
         * @param success Method to call if user picked file
         * @param cancel Method to call if user cancelled picking process
         */
        fun pickFile(
            ctx: Context,
            title: String,
            initialDir: File,
            success: (File) -> Unit,
            cancel: () -> Unit
        ) {
            dialog(ctx, title, initialDir, false, success, cancel)
        }


        /**
         * Pick folder
         *
         * @param ctx Android context
         * @param title Dialog title
         * @param initialDir Initial directory path
         * @param success Method to call if user picked folder
         * @param cancel Method to call if user cancelled picking process
         */
        fun pickFolder(
            ctx: Context,
            title: String,
            initialDir: File,
            success: (File) -> Unit,
            cancel: () -> Unit
        ) {
            dialog(ctx, title, initialDir, true, success, cancel)
        }

        private fun dialog(
            ctx: Context, title: String, initialDir: File, dirsOnly: Boolean,
            success: (File) -> Unit, cancel: () -> Unit
        ) {
            // Browsing upward stops here. The ".." entry is offered only while the current folder
            // lies strictly inside this directory.
            val limitRoot = ctx.filesDir!!
            var currentDir = initialDir

            val listView = ListView(ctx)
            // Not cancelable, so back presses and outside taps don't close it. Cancel is the way
            // out without a choice.
            val alertDialog = AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(listView)
                .setCancelable(false)
                .setNegativeButton("Cancel") { _, _ -> cancel() }

            // Only folder mode gets Choose, which reports whatever folder is current when it is
            // pressed. File mode ends only when a file is tapped.
            if (dirsOnly) {
                alertDialog.setPositiveButton("Choose") { _, _ -> success(currentDir) }
            }

            // The shown instance is kept so the title can be updated as the user moves between
            // folders.
            val dialog = alertDialog.show()
            val adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1)
            listView.adapter = adapter

            if (canGoUp(currentDir, limitRoot)) adapter.add("..")
            adapter.addAll(if (dirsOnly) listFoldersNames(currentDir) else listFilesNames(currentDir))
            adapter.notifyDataSetChanged()
            dialog.setTitle(title + title(currentDir, limitRoot))

            // Entries are names relative to currentDir. ".." yields a path like base/sub/.., which
            // is a directory, and canGoUp and title resolve it through canonical paths.
            listView.setOnItemClickListener { _, _, position, _ ->
                val newFile = File(currentDir, adapter.getItem(position)!!)
                if (newFile.isDirectory) {
                    currentDir = newFile
                    adapter.clear()

                    if (canGoUp(currentDir, limitRoot)) adapter.add("..")
                    adapter.addAll(if (dirsOnly) listFoldersNames(currentDir) else listFilesNames(currentDir))
                    adapter.notifyDataSetChanged()
                    dialog.setTitle(title + title(currentDir, limitRoot))
                } else {
                    // Folder mode lists only directories, so a non-directory here is treated as an
                    // error and is not reported.
                    if (dirsOnly) throw RuntimeException("We got file in 'dirs only' mode somehow")

                    success(newFile)
                    dialog.dismiss()
                }
            }
        }

        /**
         * Strips the root prefix from the canonical path. Example: root /x/files and current
         * /x/files/repo give "/repo/", and the root itself gives "/".
         */
        private fun title(current: File, limit: File): String {
            return current.canonicalPath.substring(limit.canonicalPath.length) + "/"
        }

        /**
         * A prefix test on canonical path strings. It is true only below the root, and false at
         * the root itself or anywhere outside it.
         */
        private fun canGoUp(current: File, limit: File): Boolean {
            val shorter = limit.canonicalPath
            val longer = current.canonicalPath
            if (!longer.startsWith(shorter)) {
                return false
            } else {
                return longer != shorter
            }
        }

        /**
         * Skips names starting with a dot. Folders get a trailing slash and come before files, and
         * each group is sorted by name. If listFiles returns null, for example for an unreadable
         * directory, the !! throws.
         */
        private fun listFilesNames(dir: File): List<String> {
            val folders = mutableListOf<String>()
            for (i in dir.listFiles()!!) {
                if (i.isDirectory && !i.name.startsWith("."))
                    folders += i.name + "/"
            }

            val files = mutableListOf<String>()
            for (i in dir.listFiles()!!) {
                if (!i.isDirectory && !i.name.startsWith("."))
                    files += i.name
            }

            return folders.sorted() + files.sorted()
        }

        /**
         * Applies the same hidden-name filter but keeps directories only, without a trailing
         * slash.
         */
        private fun listFoldersNames(dir: File): List<String> {
            val folders = mutableListOf<String>()
            for (i in dir.listFiles()!!) {
                if (i.isDirectory && !i.name.startsWith("."))
                    folders += i.name
            }

            return folders.sorted()
        }
    }
}
