/*
 * Covers the first start. With no setup stored, the launcher finishes at once and hands over to
 * SetupActivity. Its button stores the identity and remote settings, arms the sync alarm and opens
 * the file list, and the service start that follows creates or clones the repository. The help
 * views and the manual screen are checked too: each help view opens ManualActivity with an anchor,
 * which the WebView jumps to once the page has loaded.
 */
package com.pridavio.gitdesktop

import android.app.AlarmManager
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.pridavio.gitdesktop.hierarchy.HierarchyActivity
import com.pridavio.gitdesktop.hierarchy.HierarchyFragment
import com.pridavio.gitdesktop.hierarchy.SyncInProgressFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    private fun setupScreen(): SetupActivity {
        // Without stored setup, the launcher finishes immediately, and the activity it started is
        // the setup screen.
        val launcher = launch()
        assertTrue(launcher.isFinishing)
        return next(launcher) as SetupActivity
    }

    @Test
    fun setupWithDefaultsStoresRootIdentityAndStartsLocalRepo() {
        val setup = setupScreen()
        // The remote fields stay hidden until their checkbox is ticked.
        assertEquals(View.GONE, setup.findViewById<View>(R.id.layout_remote).visibility)
        setup.findViewById<Button>(R.id.button).performClick()

        // Untouched identity fields are stored as root and root@localhost.
        assertEquals("root", prefs.getString("GIT_USER", null))
        assertEquals("root@localhost", prefs.getString("GIT_MAIL", null))
        assertFalse(prefs.getBoolean("REPO_REMOTE", true))
        assertTrue(setup.isFinishing)
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertEquals(1, shadowOf(alarms).scheduledAlarms.size)

        val list = next(setup) as HierarchyActivity
        // The service start asked for by setup creates a local repository, shown by its .git/HEAD.
        runService()
        assertTrue(File(app.filesDir, ".git/HEAD").exists())
        // A second start goes straight to the file list.
        assertFalse(launch().isFinishing)
        list.finish()
    }

    @Test
    fun setupWithIdentityAndRemoteClonesTheRemote() {
        val remote = bareRemote("notes.md" to "# Notes")
        val setup = setupScreen()
        setup.findViewById<CheckBox>(R.id.checkbox_credentials).performClick()
        setup.findViewById<EditText>(R.id.git_user).setText("Ann")
        setup.findViewById<EditText>(R.id.git_email).setText("ann@example.org")
        // performClick toggles the checkbox, and ticking the remote box reveals layout_remote.
        setup.findViewById<CheckBox>(R.id.checkbox_remote).performClick()
        assertEquals(View.VISIBLE, setup.findViewById<View>(R.id.layout_remote).visibility)
        setup.findViewById<EditText>(R.id.repo).setText(remote.path)
        setup.findViewById<Button>(R.id.button).performClick()
        assertEquals("Ann", prefs.getString("GIT_USER", null))

        val list = next(setup) as HierarchyActivity
        // Until the clone has run, the list screen shows the progress fragment. Afterwards
        // HierarchyFragment lists the cloned file.
        assertTrue(list.fragmentManager.findFragmentById(R.id.container) is SyncInProgressFragment)
        runService()
        val fragment = list.fragmentManager.findFragmentById(R.id.container) as HierarchyFragment
        assertEquals(File(app.filesDir, "notes.md"), fragment.listAdapter.getItem(0))
    }

    @Test
    fun helpButtonsOpenTheManualAtTheirAnchors() {
        val setup = setupScreen()
        // Each help view maps to the anchor its intent must carry. The manual asset must contain
        // an element with that id.
        val anchors = mapOf(R.id.users_manual to "Setup_screen", R.id.git_help to "What_is_git_name_and_email?",
            R.id.repo_help to "How_do_I_create_an_account?")
        val manual = app.assets.open("users_manual.html").reader().readText()
        for ((id, anchor) in anchors) {
            setup.findViewById<View>(id).performClick()
            val intent = shadowOf(setup).nextStartedActivity
            assertEquals(ManualActivity::class.java.name, intent.component!!.className)
            assertEquals(anchor, intent.getStringExtra("fragment"))
            assertTrue(manual.contains("id=\"$anchor\""))
        }
    }

    @Test
    fun manualLoadsTheAssetJumpsToItsAnchorAndSendsWebLinksOut() {
        val list = fileList()
        // The third group_always button opens the manual without an anchor.
        list.button(R.id.group_always, 2)
        val plain = shadowOf(list).nextStartedActivity
        assertEquals(ManualActivity::class.java.name, plain.component!!.className)
        assertNull(plain.getStringExtra("fragment"))

        val manual = start(Intent(app, ManualActivity::class.java).putExtra("fragment", "Setup_screen"))
        val view = manual.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val web = shadowOf(view)
        assertEquals("file:///android_asset/users_manual.html", web.lastLoadedUrl)
        // The screen sets the location to the anchor only once the page has finished loading.
        web.webViewClient.onPageFinished(view, web.lastLoadedUrl)
        assertEquals("window.location.href = \"#Setup_screen\";", web.lastEvaluatedJavascript)

        // A web link returns true and goes out as an ACTION_VIEW intent. A link into the asset
        // returns false and stays in the WebView.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, "https://example.org/help"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(view, "file:///android_asset/users_manual.html#Git"))
    }
}
