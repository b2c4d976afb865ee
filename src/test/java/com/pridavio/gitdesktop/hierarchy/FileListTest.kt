/*
 * Exercises the file browser: walking folders, the header and footer sliding on scroll, creating,
 * selecting, copying, moving, renaming and deleting. open() builds the given paths in the files
 * directory and then starts the file list. The helpers find rows by the name they show and answer
 * the dialogs that actions open. Copy, move and delete finish off the main thread, so those tests
 * poll the files with waitUntil before asserting.
 */
package com.pridavio.gitdesktop.hierarchy

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.pridavio.gitdesktop.R
import com.pridavio.gitdesktop.app
import com.pridavio.gitdesktop.button
import com.pridavio.gitdesktop.click
import com.pridavio.gitdesktop.dialog
import com.pridavio.gitdesktop.fileList
import com.pridavio.gitdesktop.idle
import com.pridavio.gitdesktop.viewers.TextEditorActivity
import com.pridavio.gitdesktop.waitUntil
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
class FileListTest {

    private lateinit var list: HierarchyActivity

    private fun open(vararg paths: String) {
        // A path ending in / becomes a folder. Any other path becomes a file whose text is its own
        // path, which the copy test reads back.
        for (path in paths) File(app.filesDir, path).run {
            if (path.endsWith("/")) mkdirs() else { parentFile!!.mkdirs(); writeText(path) }
        }
        list = fileList()
        idle()
    }

    private fun file(path: String) = File(app.filesDir, path)
    private val fragment get() = list.fragmentManager.findFragmentById(R.id.container)
    private val listView get() = (fragment as HierarchyFragment).listView
    /**
     * These casts fail while the container holds NoFilesFragment.
     */
    private val adapter get() = (fragment as HierarchyFragment).listAdapter as FileAdapter

    /**
     * The row that leads up is shown as .., so expectations read like the screen.
     */
    private fun names() = (0 until adapter.count).map { adapter.getItem(it).let { f -> if (adapter.isUproot(f)) ".." else f.name } }
    private fun text(id: Int) = list.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = list.findViewById<View>(id).visibility == View.VISIBLE

    private fun tap(name: String) {
        // Item positions count the list's header views, which names() leaves out: with one header,
        // the second name is at position 2.
        listView.performItemClick(row(name), names().indexOf(name) + listView.headerViewsCount, 0)
        idle()
    }

    private fun row(name: String): View {
        idle()
        // Only rows on screen are searched, after an idle so the layout is current. A trailing /
        // on a row's text is ignored, and first throws when no row matches.
        return (0 until listView.childCount).map { listView.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text)?.text?.trimEnd('/')?.toString() == name }
    }

    private fun mark(name: String) {
        // This taps the row's selection mark rather than the row itself.
        row(name).findViewById<View>(R.id.selection_mark).performClick()
        idle()
    }

    private fun answer(text: String) {
        val d = dialog()
        (shadowOf(d).view as EditText).setText(text)
        d.click(BUTTON_POSITIVE)
    }

    private fun menu(name: String, action: String) {
        // A long press opens a dialog of MenuItems, and the action is picked by its title.
        row(name).performLongClick()
        idle()
        val items = dialog().listView.adapter
        shadowOf(dialog()).clickOnItem((0 until items.count).first { (items.getItem(it) as MenuItem).title == action })
        idle()
    }

    private fun chooseFolder(name: String) {
        val d = dialog()
        val folders = shadowOf(d).view as ListView
        // Clicking an item chooses the folder, and the positive button confirms it.
        folders.performItemClick(null, (0 until folders.count).first { folders.adapter.getItem(it) == name }, 0)
        d.click(BUTTON_POSITIVE)
    }

    @Test
    fun browsesFoldersUpBackAndHome() {
        open("notes/deep/", "b.txt", "a.md", ".hidden")
        // .hidden is not listed. Folders come before files, and each group is in name order.
        assertEquals(listOf("notes", "a.md", "b.txt"), names())
        assertEquals("[Root]/", text(R.id.header_title))
        assertEquals("Last sync: Now", text(R.id.header_subtitle))

        tap("notes")
        assertEquals("[Root]/notes", text(R.id.header_title))
        assertEquals(listOf("..", "deep"), names())
        tap("deep")
        assertEquals("[Root]/notes/deep", text(R.id.header_title))
        // An empty folder shows NoFilesFragment, whose item_root goes one level up.
        assertTrue(fragment is NoFilesFragment)
        fragment.view!!.findViewById<View>(R.id.item_root).performClick()
        idle()
        assertEquals("[Root]/notes", text(R.id.header_title))
        tap("..")
        assertEquals("[Root]/", text(R.id.header_title))

        tap("notes")
        // Back goes up one level, and btn_home returns to the root.
        list.onBackPressed()
        assertEquals("[Root]/", text(R.id.header_title))
        tap("notes")
        list.findViewById<View>(R.id.btn_home).performClick()
        idle()
        assertEquals(listOf("notes", "a.md", "b.txt"), names())

        // A pull removes the shown folder: the list reloads empty, and select all finds nothing
        tap("notes")
        file("notes").deleteRecursively()
        // GIT_PULLED is the broadcast that makes the shown folder reload.
        app.sendBroadcast(Intent("com.pridavio.gitdesktop.GIT_PULLED"))
        idle()
        assertTrue(fragment is NoFilesFragment)
        // Select all in an empty folder leaves the selection bar hidden.
        list.button(R.id.group_default, 0)
        assertFalse(visible(R.id.group_selection))
    }

    @Test
    fun scrollingSlidesHeaderAndFooterAway() {
        // Forty files are more than the screen holds, so the list can scroll.
        open(*Array(40) { "file$it.txt" })
        idle()
        listView.scrollListBy(200)
        idle()
        // Scrolling down slides the header up and the footer down. Scrolling back brings the
        // header to 0.
        assertTrue(list.findViewById<View>(R.id.header_block).translationY < 0)
        assertTrue(list.findViewById<View>(R.id.footer_block).translationY > 0)
        listView.scrollListBy(-200)
        idle()
        assertEquals(0f, list.findViewById<View>(R.id.header_block).translationY)
    }

    @Test
    fun createsFilesAndFoldersAndRefusesExistingNames() {
        open("a.txt")
        // The second default button creates a file and opens it in the editor. An existing name is
        // refused with a toast.
        list.button(R.id.group_default, 1)
        answer("notes.md")
        assertTrue(file("notes.md").exists())
        assertEquals(TextEditorActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        list.button(R.id.group_default, 1)
        answer("a.txt")
        assertEquals("Unable to create file!", ShadowToast.getTextOfLatestToast())

        // The third default button creates a folder, with the same refusal for an existing name.
        list.button(R.id.group_default, 2)
        answer("box")
        assertTrue(file("box").isDirectory)
        assertTrue("box" in names())
        list.button(R.id.group_default, 2)
        answer("box")
        assertEquals("Unable to create folder!", ShadowToast.getTextOfLatestToast())

        // The empty folder's own shortcuts
        tap("box")
        // The empty folder's own button creates the new folder inside it.
        fragment.view!!.findViewById<View>(R.id.hint_btn_folder).performClick()
        answer("inner")
        assertTrue(file("box/inner").isDirectory)
    }

    @Test
    fun selectsByMarkTapAllAndNone() {
        open("a.txt", "b.txt")
        // Marking a row swaps the default bar for the selection bar. The label names a single file
        // and counts two or more.
        mark("a.txt")
        assertTrue(visible(R.id.group_selection))
        assertFalse(visible(R.id.group_default))
        assertEquals("a.txt selected", text(R.id.sel_label))
        // While a selection exists, tapping a row adds it to the selection instead of opening it.
        tap("b.txt")
        assertEquals("2 files selected", text(R.id.sel_label))
        // The first selection button clears the selection. Select all then takes every file.
        list.button(R.id.group_selection, 0)
        assertTrue(visible(R.id.group_default))
        assertFalse(visible(R.id.sel_container))
        list.button(R.id.group_default, 0)
        assertEquals("2 files selected", text(R.id.sel_label))
    }

    @Test
    fun copiesAndMovesTheSelectionIntoAChosenFolder() {
        open("a.txt", "b.txt", "copies/", "moved/c.txt")
        mark("a.txt")
        mark("moved")
        // Copy keeps the originals and copies a folder with its contents.
        list.button(R.id.group_selection, 1)
        chooseFolder("copies")
        waitUntil { !visible(R.id.group_selection) }
        assertTrue(file("copies/a.txt").exists() && file("a.txt").exists())
        assertEquals("moved/c.txt", file("copies/moved/c.txt").readText())

        mark("a.txt")
        mark("b.txt")
        // Move removes the files from where they were.
        list.button(R.id.group_selection, 2)
        chooseFolder("moved")
        waitUntil { file("moved/b.txt").exists() }
        assertFalse(file("a.txt").exists() || file("b.txt").exists())
        assertEquals(listOf("copies", "moved"), names())
    }

    @Test
    fun deletesTheSelectionAfterConfirmation() {
        open("a.txt", "b.txt", "dir/c.txt")
        mark("a.txt")
        mark("dir")
        // Delete asks first, and a folder goes with its contents.
        list.button(R.id.group_selection, 3)
        dialog().click(BUTTON_POSITIVE)
        waitUntil { !file("dir").exists() }
        assertFalse(file("a.txt").exists())
        assertEquals(listOf("b.txt"), names())
    }

    @Test
    fun longPressMenuRenamesDeletesCopiesAndMoves() {
        open("a.txt", "b.txt", "dir/")
        // The top padding row has no file and no menu
        listView.getChildAt(0).performLongClick()
        menu("a.txt", "Rename")
        // An empty name and a name with a slash are refused with toasts.
        answer("")
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast())
        menu("a.txt", "Rename")
        answer("x/y")
        assertEquals("No slashes please", ShadowToast.getTextOfLatestToast())
        menu("a.txt", "Rename")
        answer("c.txt")
        // The renamed file now sorts after b.txt.
        assertEquals(listOf("dir", "b.txt", "c.txt"), names())

        menu("c.txt", "Copy")
        chooseFolder("dir")
        waitUntil { file("dir/c.txt").exists() }
        menu("b.txt", "Move")
        chooseFolder("dir")
        waitUntil { !file("b.txt").exists() }
        menu("c.txt", "Delete")
        // Delete from the menu also asks first, naming the file.
        assertEquals("Delete file c.txt?", shadowOf(dialog()).message)
        dialog().click(BUTTON_POSITIVE)
        waitUntil { !file("c.txt").exists() }
        assertEquals(listOf("dir"), names())
        assertTrue(file("dir/b.txt").exists())
    }
}
