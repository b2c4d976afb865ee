/*
 * Receives a file's canonical path in the "file" extra, which getIntent fills in. onCreate shows a
 * toast and stops when the extra is missing; otherwise it calls loadDiff, which only shows a
 * notice.
 */
package com.pridavio.gitdesktop.viewers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import java.io.File

class BlameActivity : Activity() {

    companion object {
        fun getIntent(ctx: Context, file: File): Intent {
            val intent = Intent(ctx, BlameActivity::class.java)
            intent.putExtra("file", file.canonicalPath)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getFile() == null) {
            Toast.makeText(this, "No file specified", Toast.LENGTH_SHORT).show()
            return
        }

        loadDiff()
    }

    private fun getFile(): File? {
        val path = intent?.getStringExtra("file") ?: return null
        return File(path)
    }

    /**
     * Strips the files directory from the canonical path, so <filesDir>/repo/a.txt gives
     * /repo/a.txt, keeping the leading separator.
     */
    private fun getReducedFilePath(): String? {
        return getFile()?.canonicalPath?.replace(filesDir.canonicalPath, "")
    }

    private fun loadDiff() {
        Toast.makeText(this, "Unimplemented yet", Toast.LENGTH_SHORT).show()
    }
}
