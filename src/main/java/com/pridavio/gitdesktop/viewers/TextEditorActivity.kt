/*
 * Hosts one text file, named by the path in the launching intent, in either an editing fragment or
 * a read-only viewer fragment, chosen by the EDIT_MODE flag in the default shared preferences. The
 * editing fragment reports each edit through onTextChanged, which refreshes the starred title and
 * the bottom buttons. Saving writes the fragment's text to the file, clears its changed flag and
 * broadcasts the file's path. A save runs before every fragment swap, on the home button, and on
 * confirmation when going back. Only a TextEditorFragment in the container ever counts as having
 * unsaved text.
 */
package com.pridavio.gitdesktop.viewers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.pridavio.gitdesktop.CustomizedActivity
import com.pridavio.gitdesktop.R
import com.pridavio.gitdesktop.hierarchy.HierarchyActivity
import java.io.File

class TextEditorActivity : CustomizedActivity(), ITextEditHost {

    companion object {
        /**
         * Stores the canonical path under the "file" extra, which getFile reads back and
         * canonicalizes again.
         */
        fun getIntent(ctx: Context, file: File): Intent {
            val intent = Intent(ctx, TextEditorActivity::class.java)
            intent.putExtra("file", file.canonicalPath)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHeaderColor(resources.getColor(R.color.teal))

        setHomeButton(true) {
            // Unsaved edits are saved before leaving, as the editor/viewer toggle does.
            saveFile()
            startActivity(Intent(this, HierarchyActivity::class.java))
            finish()
        }

        val file = getFile()
        // Without a "file" extra only a toast is shown: no fragment is added and the title is not
        // set.
        if (file == null) {
            Toast.makeText(this, "No file specified", Toast.LENGTH_SHORT).show()
        } else {
            replaceFragment(file)
            updateTitle()
        }
    }

    private fun replaceFragment(file: File) {
        // Writes the outgoing fragment's edits before it is replaced, so the new fragment, which
        // reads the file from disk, shows them.
        saveFile()

        val fragment =
            if (isEditor) TextEditorFragment.instance(file)
            else TextViewerFragment.instance(file)

        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onBackPressed() {
        // Asks only when an editing fragment holds changes. "Back" just closes the dialog and
        // stays, and "No" leaves without writing.
        if (fragment?.isTextChanged == true) {
            AlertDialog.Builder(this)
                .setMessage("Save changes?")
                .setNeutralButton("Back", null)
                .setNegativeButton("No") { dialog, which ->
                    super.onBackPressed()
                }
                .setPositiveButton("Yes") { dialog, which ->
                    saveFile()
                    super.onBackPressed()
                }
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onTextChanged() {
        updateTitle()
        refreshBottomButtons()
    }

    private fun getFile(): File? {
        return intent?.getStringExtra("file")?.let { File(it).canonicalFile }
    }

    /**
     * Null while the viewer fragment is shown, or before the first transaction has committed,
     * because the cast accepts only TextEditorFragment.
     */
    private val fragment: TextEditorFragment?
        get() {
            return fragmentManager.findFragmentById(R.id.container) as? TextEditorFragment
        }

    private fun updateTitle() {
        // For example, "readme.md*" while edits are unsaved and "readme.md" after a save.
        val star = if (fragment?.isTextChanged == true) "*" else ""
        findViewById<TextView>(R.id.header_title).text = "${getFile()?.name}$star"
        findViewById<TextView>(R.id.header_subtitle).visibility = View.GONE
        findViewById<ImageButton>(R.id.btn_home).visibility = View.GONE
        findViewById<ImageButton>(R.id.btn_log).visibility = View.GONE
    }

    fun saveFile() {
        // With no changes this only refreshes the buttons. When unsaved() is true the fragment is
        // non-null, so the two !! calls hold.
        val fragment = fragment
        if (unsaved()) {
            getFile()?.writeText(fragment!!.getText())
            fragment!!.markSaved()

            updateTitle()
            Toast.makeText(this, "Saved!", Toast.LENGTH_SHORT).show()

            // Announces the write with the file's absolute path under "data" and the FILE_CHANGED
            // action.
            sendBroadcast(
                Intent().apply {
                    action = "com.pridavio.gitdesktop.FILE_CHANGED"
                    putExtra("data", getFile()!!.absolutePath)
                }
            )
        }
        refreshBottomButtons()
    }

    fun toggleEditor() {
        // Flips the stored flag first, so replaceFragment reads the new isEditor and builds the
        // other fragment. The flag lives in shared preferences, so the next file opened starts in
        // the same mode.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
            "EDIT_MODE", !isEditor
        ).apply()

        invalidateOptionsMenu()
        replaceFragment(getFile()!!)

        refreshBottomButtons()
    }

    private fun unsaved(): Boolean {
        return fragment?.isTextChanged ?: false
    }

    private val isEditor: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("EDIT_MODE", true)

    /**
     * getGroup and the labels read isEditor and unsaved() at each call. This is why onTextChanged,
     * saveFile and toggleEditor each call refreshBottomButtons after the state changes.
     */
    override fun getBottomButtons(): Array<Btn> {
        return arrayOf(
            object : Btn() {
                override fun getLabelRes(): Int {
                    return R.string.btn_save
                }

                override fun getIconRes(): Int {
                    return R.drawable.baseline_save_black_36
                }

                override fun click(): (View) -> Unit {
                    return { saveFile() }
                }

                override fun getGroup(): String {
                    // Save sits in the default group only while editing with unsaved text. In
                    // viewer mode, or right after a save, it goes to GROUP_NEVER.
                    return if (isEditor && unsaved()) GROUP_DEFAULT else GROUP_NEVER
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int {
                    // Names the mode the click switches to: btn_to_viewer while editing,
                    // btn_to_editor while viewing.
                    return if (isEditor) R.string.btn_to_viewer else R.string.btn_to_editor
                }

                override fun getIconRes(): Int {
                    return if (isEditor) R.drawable.baseline_edit_note_black_36 else R.drawable.ic_preview_b
                }

                override fun click(): (View) -> Unit {
                    return { toggleEditor() }
                }

                override fun getGroup(): String {
                    return GROUP_DEFAULT
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int {
                    return R.string.btn_del_history
                }

                override fun getIconRes(): Int {
                    return R.drawable.baseline_subject_black_36
                }

                override fun click(): (View) -> Unit {
                    return { startActivity(FileHistoryActivity.getIntent(this@TextEditorActivity, getFile()!!)) }
                }

                override fun getGroup(): String {
                    return GROUP_ALWAYS
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int {
                    return R.string.btn_blame
                }

                override fun getIconRes(): Int {
                    return R.drawable.ic_history
                }

                override fun click(): (View) -> Unit {
                    return { startActivity(BlameActivity.getIntent(this@TextEditorActivity, getFile()!!)) }
                }

                override fun getGroup(): String {
                    return GROUP_ALWAYS
                }
            }
        )
    }
}
