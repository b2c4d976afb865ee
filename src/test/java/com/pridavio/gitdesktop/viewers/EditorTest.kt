/*
 * These Robolectric tests open a file the way a user does: they write it into the app's files
 * directory, show the file list, tap the entry and follow the tapped activity into the text
 * editor. The tests then check the unsaved-changes star, saving and its broadcast, the back-press
 * prompt, the switch between Markdown viewing and editing, the empty-file placeholder and the
 * header buttons. The editor field is shared state that openEditor sets. Because content, title
 * and type read from that field, each test calls openEditor before using them.
 */
package com.pridavio.gitdesktop.viewers

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pridavio.gitdesktop.R
import com.pridavio.gitdesktop.app
import com.pridavio.gitdesktop.button
import com.pridavio.gitdesktop.click
import com.pridavio.gitdesktop.dialog
import com.pridavio.gitdesktop.fileList
import com.pridavio.gitdesktop.hierarchy.HierarchyActivity
import com.pridavio.gitdesktop.hierarchy.HierarchyFragment
import com.pridavio.gitdesktop.idle
import com.pridavio.gitdesktop.next
import com.pridavio.gitdesktop.prefs
import com.pridavio.gitdesktop.start
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /**
     * Each openEditor call replaces this, so helpers always act on the most recently opened
     * editor.
     */
    private lateinit var editor: TextEditorActivity

    /** Taps [name] in the file list, as a user opens a file */
    private fun tapInList(name: String, text: String): HierarchyActivity {
        // The file is written before the list is shown, so it exists when the list loads its
        // entries.
        File(app.filesDir, name).writeText(text)
        val list = fileList()
        // Lets the list finish loading before its adapter is searched; first throws if no entry
        // has that name.
        idle()
        val fragment = list.fragmentManager.findFragmentById(R.id.container) as HierarchyFragment
        val position = (0 until fragment.listAdapter.count).first { (fragment.listAdapter.getItem(it) as File).name == name }
        // performItemClick takes a list position, which counts header rows before adapter items;
        // with one header, adapter item 2 is position 3.
        fragment.listView.performItemClick(fragment.listView, position + fragment.listView.headerViewsCount, 0)
        return list
    }

    private fun openEditor(name: String, text: String) {
        // The cast makes the test fail unless tapping a text file opens TextEditorActivity.
        editor = next(tapInList(name, text)) as TextEditorActivity
        idle()
    }

    /**
     * These getters look the view up on every access, so after a fragment switch they see the
     * current fragment's views.
     */
    private val content get() = editor.findViewById<TextView>(R.id.text)
    private val title get() = editor.findViewById<TextView>(R.id.header_title).text.toString()

    private fun type(text: String) {
        (content as EditText).setText(text)
        idle()
    }

    @Test
    fun otherFilesGoToAnOutsideViewerThroughTheFileProvider() {
        // A PNG is not opened in the app, so the test inspects the intent that was started
        // instead.
        val list = tapInList("photo.png", "PNG bytes")
        val view = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.pridavio.gitdesktop.fileprovider/files/photo.png", view.data.toString())
        assertEquals("image/png", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading back through the content resolver checks that the provider URI resolves to the
        // file that was written.
        assertEquals("PNG bytes", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        // With activity checking on, the view intent no longer resolves, so the second tap reaches
        // the no-app toast.
        shadowOf(app).checkActivities(true)
        tapInList("photo.png", "PNG bytes")
        assertEquals("There's no app to open photo.png", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editsAndSavesWithAStarUntilSaved() {
        openEditor("notes.md", "# Title")
        assertEquals("# Title", content.text.toString())
        assertEquals("notes.md", title)
        type("# Changed")
        assertEquals("notes.md*", title)
        editor.button(R.id.group_default, 0)
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast())
        assertEquals("# Changed", File(app.filesDir, "notes.md").readText())
        assertEquals("notes.md", title)
        // Saving also broadcasts FILE_CHANGED with the absolute path under "data"; last picks the
        // newest such broadcast.
        assertEquals(File(app.filesDir, "notes.md").absolutePath,
            shadowOf(app).broadcastIntents.last { it.action == "com.pridavio.gitdesktop.FILE_CHANGED" }.getStringExtra("data"))
    }

    @Test
    fun backAsksToSaveOnlyWhenChanged() {
        openEditor("a.txt", "one")
        editor.onBackPressed()
        assertTrue(editor.isFinishing)

        // Each case opens a fresh file so that it starts with no unsaved changes.
        openEditor("b.txt", "one")
        type("two")
        editor.onBackPressed()
        assertEquals("Save changes?", shadowOf(dialog()).message)
        dialog().click(BUTTON_NEGATIVE)
        assertTrue(editor.isFinishing)
        // The negative button discards the edit, so the file on disk keeps its original text.
        assertEquals("one", File(app.filesDir, "b.txt").readText())

        openEditor("c.txt", "one")
        type("two")
        editor.onBackPressed()
        dialog().click(BUTTON_POSITIVE)
        assertEquals("two", File(app.filesDir, "c.txt").readText())
    }

    @Test
    fun viewerRendersMarkdownAndToggleSavesFirst() {
        openEditor("notes.md", "# Title\n\n~~old~~ text")
        type("# Title\n\n~~old~~ new")
        // This second button saves the typed text before switching to the viewer and storing
        // EDIT_MODE as false.
        editor.button(R.id.group_default, 1)
        assertEquals("# Title\n\n~~old~~ new", File(app.filesDir, "notes.md").readText())
        assertFalse(prefs.getBoolean("EDIT_MODE", true))
        assertTrue(editor.fragmentManager.findFragmentById(R.id.container) is TextViewerFragment)
        // The Markdown is rendered: the heading mark and the strikethrough tildes are gone from
        // the displayed text.
        assertEquals("Title\n\nold new", content.text.toString())
        assertEquals(editor.resources.getDimensionPixelSize(R.dimen.header_height), content.paddingTop)

        // The mode is remembered for the next file, where plain text stays as it is.
        openEditor("plain.txt", "# not a heading")
        // The viewer is still active, but a .txt file is shown as-is rather than rendered.
        assertEquals("# not a heading", content.text.toString())
        editor.button(R.id.group_default, 0)
        assertTrue(editor.fragmentManager.findFragmentById(R.id.container) is TextEditorFragment)
    }

    @Test
    fun emptyFileShowsThePlaceholderWithAWayBackToTheEditor() {
        // commit writes synchronously, so the preference is already in place when the editor
        // opens.
        prefs.edit().putBoolean("EDIT_MODE", false).commit()
        // Content that is only whitespace counts as empty.
        openEditor("empty.md", "  \n")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.contentless).visibility)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.contentful).visibility)
        editor.findViewById<View>(R.id.btn_switch_to_edit).performClick()
        idle()
        assertTrue(editor.fragmentManager.findFragmentById(R.id.container) is TextEditorFragment)
    }

    @Test
    fun headerAndHistoryButtonsLeadOn() {
        openEditor("a.txt", "one")
        editor.button(R.id.group_always, 0)
        assertEquals(FileHistoryActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        editor.button(R.id.group_always, 1)
        // The intent from the second button is launched, and the test expects the resulting screen
        // to show the toast.
        start(shadowOf(editor).nextStartedActivity)
        assertEquals("Unimplemented yet", ShadowToast.getTextOfLatestToast())
        type("two")
        // Home-up saves pending edits without asking, returns to the file list and finishes the
        // editor.
        editor.findViewById<View>(R.id.btn_home_up).performClick()
        assertEquals("two", File(app.filesDir, "a.txt").readText())
        assertEquals(HierarchyActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        assertTrue(editor.isFinishing)
    }
}
