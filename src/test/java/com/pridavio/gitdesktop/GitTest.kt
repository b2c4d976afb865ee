/*
 * Drives the Git features end to end under Robolectric, against real JGit repositories in the
 * app's files directory, a temporary bare remote or a local HTTP server. open() stores the
 * identity and remote settings and starts the file list, so it must run before any helper that
 * reads list. gitMenu taps the first group_always button and picks an item from its dialog. sync
 * and manualCommit then pass the service start that choice asked for to runService, which returns
 * once the worker has ended. Results are read back from the remote's log, the working tree, the
 * header status, the preferences and the dialogs.
 */
package com.pridavio.gitdesktop

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.pridavio.gitdesktop.hierarchy.HierarchyActivity
import com.pridavio.gitdesktop.hierarchy.HierarchyFragment
import com.pridavio.gitdesktop.viewers.FileHistoryActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GitTest {

    private lateinit var list: HierarchyActivity

    /**
     * commit() returns only after the values are stored, so the activity launched next reads them.
     * A null url stores REPO_REMOTE false and leaves the repository local.
     */
    private fun open(url: String? = null): HierarchyActivity {
        prefs.edit().putString("GIT_USER", "Ann").putString("GIT_MAIL", "ann@example.org")
            .putBoolean("REPO_REMOTE", url != null).putString("REPO_URL", url)
            .putString("REPO_USER", "").putString("REPO_PWD", "").commit()
        list = fileList()
        idle()
        return list
    }

    /**
     * item indexes the dialog opened by the first group_always button. As these tests use it, 0
     * syncs, 1 commits by hand, 2 is unimplemented, 3 edits the identity, 4 the credentials and 5
     * the upstream url.
     */
    private fun gitMenu(item: Int) {
        list.button(R.id.group_always, 0)
        shadowOf(dialog()).clickOnItem(item)
        idle()
    }

    /**
     * Item 0 asks for a service start, which runService runs until its worker ends, so the next
     * assertion sees the finished sync.
     */
    private fun sync() {
        gitMenu(0)
        runService()
    }

    /**
     * The dialog's custom view is either one EditText or a LinearLayout of EditTexts, and any
     * other view fails the cast. The result keeps layout order, so index 0 is the top field.
     */
    private fun fields(): List<EditText> = shadowOf(dialog()).view.let { v ->
        if (v is EditText) listOf(v) else (0 until (v as LinearLayout).childCount).map { v.getChildAt(it) as EditText }
    }

    private fun manualCommit(message: String) {
        gitMenu(1)
        fields()[0].setText(message)
        dialog().click(BUTTON_POSITIVE)
        runService()
    }

    /**
     * The title is awaited before the message is read, since the log is filled in off the main
     * thread.
     */
    private fun history(): CharSequence {
        list.button(R.id.group_always, 1)
        waitForDialog("Last 10 commits")
        return shadowOf(dialog()).message
    }

    /**
     * getLatestAlertDialog is null until a dialog exists, hence the safe call. waitUntil gives up
     * after 30 seconds.
     */
    private fun waitForDialog(title: String) = waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == title }

    private val status get() = list.findViewById<TextView>(R.id.header_subtitle).text.toString()
    /**
     * Names come in the adapter's order. The cast fails if the container holds any fragment other
     * than HierarchyFragment.
     */
    private fun names() = (list.fragmentManager.findFragmentById(R.id.container) as HierarchyFragment).listAdapter
        .let { a -> (0 until a.count).map { (a.getItem(it) as File).name } }

    @Test
    fun syncClonesCommitsPushesAndPulls() {
        // The remote holds one commit with a.md and the files directory is empty, so the first
        // sync has to clone.
        val remote = bareRemote("a.md" to "# A")
        open(remote.path)
        sync()
        assertEquals(listOf("a.md"), names())
        assertTrue(Regex("\\d\\d:\\d\\d Sync done").matches(status))

        // An untracked file: the next sync commits and pushes it. The message starts with a
        // yyyy.MM.dd HH:mm stamp and the author comes from GIT_USER.
        File(app.filesDir, "b.md").writeText("# B")
        sync()
        val pushed = Git.open(remote).let { it.log().call().first() }
        assertTrue(Regex("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d .+").matches(pushed.fullMessage))
        assertEquals("Ann", pushed.authorIdent.name)

        // A commit made elsewhere reaches the files directory only through the third sync's pull.
        push(remote, "c.md" to "# C")
        sync()
        assertEquals(listOf("a.md", "b.md", "c.md"), names())
    }

    @Test
    fun manualCommitTakesTheMessageAndDeletions() {
        File(app.filesDir, "a.txt").writeText("a")
        open()
        manualCommit("First")
        // The second commit must record a deletion as well as a new file, or the status would not
        // be clean afterwards.
        File(app.filesDir, "a.txt").delete()
        File(app.filesDir, "b.txt").writeText("b")
        manualCommit("Second")

        Git.open(app.filesDir).let { git ->
            assertEquals(listOf("Second", "First"), git.log().call().map { it.fullMessage })
            assertTrue(git.status().call().isClean)
            assertFalse(File(app.filesDir, "a.txt").exists())
        }

        // The history dialog lists the messages newest first, each ending in a newline.
        assertEquals("Second\nFirst\n", history())
    }

    @Test
    fun historyOfAnEmptyRepository() {
        open()
        assertEquals("No commits yet", history())
    }

    @Test
    fun settingsChangeIdentCredentialsAndUpstream() {
        open()
        gitMenu(3)
        // Fields holding only blanks fall back to root and root@localhost.
        fields().forEach { it.setText(" ") }
        dialog().click(BUTTON_POSITIVE)
        assertEquals("root", prefs.getString("GIT_USER", null))
        assertEquals("root@localhost", prefs.getString("GIT_MAIL", null))

        gitMenu(4)
        fields()[0].setText("bob")
        fields()[1].setText("secret")
        dialog().click(BUTTON_POSITIVE)
        assertEquals("secret", prefs.getString("REPO_PWD", null))

        gitMenu(5)
        // The url field is filled from the repository config off the main thread, so the test
        // waits for the dialog. The field is empty while no remote is set.
        waitForDialog("Upstream url")
        assertEquals("", fields()[0].text.toString())
        fields()[0].setText("https://example.org/notes.git")
        dialog().click(BUTTON_POSITIVE)
        // The new url reaches .git/config in the background, so the test polls the file before
        // reopening the dialog.
        waitUntil { File(app.filesDir, ".git/config").readText().contains("https://example.org/notes.git") }
        gitMenu(5)
        waitForDialog("Upstream url")
        assertEquals("https://example.org/notes.git", fields()[0].text.toString())

        gitMenu(2)
        assertEquals("Unimplemented yet", shadowOf(dialog()).message)
    }

    @Test
    fun lockedIndexCanBeForceUnlocked() {
        open()
        sync()
        // The first sync made the repository. An empty index.lock now makes the next sync stop and
        // offer to delete the lock.
        val lock = File(app.filesDir, ".git/index.lock").apply { writeText("") }
        sync()
        assertEquals(".git/index is locked. Do you want to force unlock it?", shadowOf(dialog()).message)
        dialog().click(BUTTON_POSITIVE)
        assertFalse(lock.exists())
        assertTrue(status.endsWith("Unlocked. You may now try again"))
    }

    @Test
    fun missingRemoteAsksForAnotherUrl() {
        // This path does not exist, so cloning from it fails.
        open(File(app.cacheDir, "nowhere").path)
        sync()
        assertEquals("Invalid remote URL", shadowOf(dialog()).title)
        dialog().click(BUTTON_POSITIVE)
        waitForDialog("Upstream url")
    }

    @Test
    fun refusedCredentialsAndBrokenTransportShowTheirDialogs() {
        // Port 0 lets the system pick a free port. Every request gets a 401 with a Basic
        // challenge, and the length -1 sends no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            it.responseHeaders.add("WWW-Authenticate", "Basic realm=\"notes\"")
            it.sendResponseHeaders(401, -1)
            it.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/notes.git"
            open(url)
            // The first sync tries to clone over HTTP and reports the 401 as a transport error.
            sync()
            assertEquals("Transport error", shadowOf(dialog()).title)

            // An existing clone whose server now refuses the credentials
            Git.open(app.filesDir).let { git ->
                git.repository.config.apply {
                    // These keys point origin at the server and make master track origin's master.
                    setString("remote", "origin", "url", url)
                    setString("branch", "master", "remote", "origin")
                    setString("branch", "master", "merge", "refs/heads/master")
                }.save()
            }
            sync()
            // The same refusal, met by a repository that already has its remote, shows a different
            // dialog.
            assertEquals("Error: not authorized", shadowOf(dialog()).title)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun timedSyncArmsTheNextTwentyMinuteSlotAndRearms() {
        open()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Opening the file list arms exactly one wakeup alarm.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        // The trigger falls on the next minute that is a multiple of 20, with zero seconds: opened
        // at 10:07:30, the alarm fires at 10:20:00. The trigger is never more than 20 minutes
        // ahead.
        assertEquals(0, at[Calendar.MINUTE] % 20)
        assertEquals(0, at[Calendar.SECOND])
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 0..20 * 60_000)

        // Clearing earlier starts makes nextStartedService the one the alarm caused.
        shadowOf(app).clearStartedServices()
        alarms.fireAlarm(alarm)
        idle()
        assertEquals(GitOps.ACTION_SYNC, shadowOf(app).nextStartedService.action)
        // An alarm is still scheduled after the one that fired.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun fileHistoryListsDeletedLinesPerDay() {
        open()
        val file = File(app.filesDir, "todo.md")
        // Four versions are committed on days 0, 1, 2 and 2 after a fixed base time, each a minute
        // later than the one before, so the two day-2 commits keep their order.
        Git.init().setDirectory(app.filesDir).call().let { git ->
            val versions = listOf("shopping list item\ncall mom\nbuy milk\n", "shopping list items\nbuy milk\n",
                "shopping list items\nbuy milk\nwater plants\n", "shopping list items\n")
            for ((i, day) in listOf(0, 1, 2, 2).withIndex()) {
                file.writeText(versions[i])
                git.add().addFilepattern(".").call()
                val at = PersonIdent("Ann", "ann@example.org", Date(1_700_049_600_000L + day * 86_400_000L + i * 60_000L), TimeZone.getDefault())
                git.commit().setMessage("v$i").setCommitter(at).setAuthor(at).call()
            }
        }
        val history = start(FileHistoryActivity.getIntent(app, file)) as FileHistoryActivity
        waitUntil { history.findViewById<View>(R.id.contentful).visibility == View.VISIBLE }
        val entries = (0 until history.adapter.count).map { history.adapter.getItem(it)!! }
        // There is one entry per day that removed lines, newest first: day 2 dropped buy milk and
        // day 1 dropped call mom. water plants, added and dropped within day 2, is absent, and the
        // item to items edit is not a deletion.
        assertEquals(listOf(listOf("buy milk"), listOf("call mom")), entries.map { it.deleted })

        // A leftover index lock makes a newly opened history screen end its text with Git index
        // locked.
        File(app.filesDir, ".git/index.lock").writeText("")
        val locked = start(FileHistoryActivity.getIntent(app, file))
        waitUntil { locked.findViewById<TextView>(R.id.text).text.endsWith("Git index locked") }
    }

    @Test
    fun levenshteinDistances() {
        // kitten to sitting takes three edits: k to s, e to i and an added g. The argument order
        // does not change the result.
        assertEquals(3, Levenshtein.distance("kitten", "sitting"))
        assertEquals(3, Levenshtein.distance("sitting", "kitten"))
        assertEquals(4, Levenshtein.distance("", "abcd"))
        // 3/7 is the distance over the longer length, 7. Two empty strings give 0 rather than 0/0.
        assertEquals(3f / 7, Levenshtein.normalizedDistance("kitten", "sitting"))
        assertEquals(0f, Levenshtein.normalizedDistance("", ""))
    }

    @Test
    fun parsedChangesSplitsDeletedFromChanged() {
        // The header and context lines carry no change. The removed shopping list item pairs with
        // the added shopping list items as a change. call mom and new line have no partner. The
        // removed blank line is dropped.
        val diff = "--- a/x\n+++ b/x\n@@ -1,3 +1,2 @@\n same\n-shopping list item\n-call mom\n- \n+shopping list items\n+new line\n"
        val changes = FileHistoryActivity.ParsedChanges(diff, "abc", "Today")
        assertEquals(listOf("call mom"), changes.deleted)
        assertEquals(listOf("shopping list item"), changes.changed)
        assertEquals(listOf("new line"), changes.added)
    }
}
