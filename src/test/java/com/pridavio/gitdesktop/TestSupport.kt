package com.pridavio.gitdesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import android.view.ViewGroup
import java.io.File
import java.nio.file.Files
import org.eclipse.jgit.api.Git
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess

val app get() = RuntimeEnvironment.getApplication()
val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, while workers go on in their own threads */
fun waitUntil(done: () -> Boolean) {
    // A 30 s ceiling, so a stuck worker fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // Gives worker threads time to run between idles.
        Thread.sleep(20)
    }
}

/** Starts [intent]'s activity; one that finishes at once is destroyed, as Android does */
@Suppress("UNCHECKED_CAST")
fun start(intent: Intent): Activity {
    val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    // A finishing activity would otherwise stay resumed under Robolectric.
    if (controller.get().isFinishing) controller.pause().stop().destroy()
    return controller.get()
}

/** Starts the manifest's launcher activity as Android does */
fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

/** The launcher after setup, with a first sync done */
fun fileList(): com.pridavio.gitdesktop.hierarchy.HierarchyActivity {
    // INIT_DONE skips setup. SYNC_TIME_STAT shows up as "Last sync: Now".
    prefs.edit().putBoolean("INIT_DONE", true).putString("SYNC_TIME_STAT", "Now").commit()
    return launch() as com.pridavio.gitdesktop.hierarchy.HierarchyActivity
}

/** Starts what [from] started last */
fun next(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)

/** Runs the GitOpsService start that was asked for last, as the system would, until its worker ends */
fun runService() {
    val intent = shadowOf(app).nextStartedService
    Robolectric.buildService(GitOpsService::class.java, intent).create().startCommand(0, 1)
    // The service's end is recognised by its own process kill. The flag is cleared so the next run
    // can wait for it again.
    waitUntil { ShadowProcess.wasKilled(Process.myPid()) }
    ShadowProcess.clearKilledProcesses()
}

/** Taps the [index]th button of the bottom bar's [group] */
fun Activity.button(group: Int, index: Int) {
    // index counts the group's child views, hidden ones included.
    findViewById<ViewGroup>(group).getChildAt(index).performClick()
    idle()
}

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun AlertDialog.click(which: Int) {
    getButton(which).performClick()
    idle()
}

/** A bare repository on this machine holding [files] in one commit */
fun bareRemote(vararg files: Pair<String, String>): File {
    val bare = Files.createTempDirectory("remote").toFile()
    Git.init().setBare(true).setDirectory(bare).call()
    push(bare, *files)
    return bare
}

/** Someone else's commit of [files], pushed to [remote] */
fun push(remote: File, vararg files: Pair<String, String>) {
    val work = Files.createTempDirectory("work").toFile()
    // Cloning from the bare repo makes it origin, so the plain push goes back to it.
    val git = Git.cloneRepository().setURI(remote.path).setDirectory(work).call()
    for ((name, text) in files) File(work, name).writeText(text)
    git.add().addFilepattern(".").call()
    git.commit().setMessage("Change").call()
    git.push().call()
    git.close()
}
