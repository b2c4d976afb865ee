/*
 * Runs git work on a repository kept in the app's files directory on a background thread, and
 * reports progress to the rest of the app through broadcasts. A RepoWorkerThread reads identity
 * and remote settings from the default shared preferences, then clones the remote or opens or
 * creates a local repository. It then hands itself to a RepoWork subclass, whose run drives the
 * thread's pull, commit and autoCommit helpers. Only one worker runs its body at a time, because
 * run holds a lock shared by all instances. Failures are turned into status or SyncFail error
 * broadcasts instead of being thrown, and a finished broadcast always closes the run.
 */
package com.pridavio.gitdesktop

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.InvalidRemoteException
import org.eclipse.jgit.api.errors.JGitInternalException
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.api.errors.WrongRepositoryStateException
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

/** Static-heavy class with important operations on repository */
class GitOps {

    /**
     * ACTION_ values name the work a caller asks for, and BROADCAST_ values name what the worker
     * sends back. Status broadcasts carry a "message" extra, and error broadcasts carry an "error"
     * SyncFail extra.
     */
    companion object {
        const val ACTION_SYNC = "com.pridavio.gitdesktop.ACTION_SYNC"
        const val ACTION_COMMIT = "com.pridavio.gitdesktop.ACTION_COMMIT"

        const val BROADCAST_ERROR = "com.pridavio.gitdesktop.GIT_ERROR"
        const val BROADCAST_CONFLICT = "com.pridavio.gitdesktop.GIT_CONFLICT"
        const val BROADCAST_STATUS = "com.pridavio.gitdesktop.GIT_STATUS"
        const val BROADCAST_FINISHED = "com.pridavio.gitdesktop.GIT_FINISHED"
        const val BROADCAST_PULLED = "com.pridavio.gitdesktop.GIT_PULLED"

        fun forceDeleteIndexLock(ctx: Context) {
            // Builds the same filesDir/.git path that RepoWorkerThread.run checks, so deleting the
            // lock here lets the next run start instead of failing with LOCKED_INDEX; nothing
            // happens when no lock exists.
            val repo = ctx.filesDir?.canonicalPath + File.separator + ".git"
            val locker = File("$repo/index.lock")
            if (locker.exists()) locker.delete()
        }

        /** Writes current datetime to preferences */
        fun updateLastSyncTime(ctx: Context) {
            // Posted to the main looper, so the time is written later on the main thread rather
            // than in the calling worker thread.
            Handler(ctx.mainLooper).post {
                // Uses the default locale's date-time style, so the stored string is meant for
                // display, not for parsing back.
                val time = SimpleDateFormat.getDateTimeInstance().format(Date())
                PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putString("SYNC_TIME_STAT", time)
                    .commit()
            }
        }
    }

    /**
     * Reasons sent as the "error" extra of BROADCAST_ERROR; each one is raised by at least one
     * catch branch in RepoWorkerThread.run.
     */
    enum class SyncFail {
        LOCKED_INDEX, UNAUTHORIZED, NETWORK_ERROR, INVALID_REMOTE, TRANSPORT_ERROR
    }


    /** Thread that runs repo work and broadcasts when it is finished */
    open class RepoWorkerThread(val ctx: Context, private val work: RepoWork) : Thread() {

        companion object {
            /** Guard object that prevents overlapping git's thread */
            private val syncGuard = Any()
        }

        /**
         * Used to post every broadcast except the final finished one onto the main thread.
         */
        val handler = Handler(ctx.mainLooper)

        /**
         * ident, auth and git are set only inside run before the work starts, so the helpers below
         * must be called from within work.run, or the lateinit fields throw.
         */
        lateinit var ident: PersonIdent
        /**
         * A null value marks a local-only repository: pull skips the remote and Sync skips the
         * push.
         */
        var auth: UsernamePasswordCredentialsProvider? = null
        lateinit var git: Git

        override fun run() {
            // Taken before entering the lock, so the printed value is the time spent waiting
            // behind another worker.
            val awaitStart = System.currentTimeMillis()
            synchronized(syncGuard) {
                // Sync started here
                println("Awaited guard: ${System.currentTimeMillis() - awaitStart} ms")
                val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
                val gitUser = prefs.getString("GIT_USER", null)
                val gitMail = prefs.getString("GIT_MAIL", null)

                // Decides both whether credentials are built and whether a missing repository is
                // cloned instead of created.
                val setupNetwork = prefs.getBoolean("REPO_REMOTE", false)
                val repoUrl = prefs.getString("REPO_URL", null)
                val repoUser = prefs.getString("REPO_USER", null)
                val repoPwd = prefs.getString("REPO_PWD", null)

                try {
                    onStatusMessage("Setting up repo")

                    val basePath = ctx.filesDir?.canonicalPath
                    val repo = "$basePath${File.separator}.git"

                    // Check if file is locked
                    val lock = "$repo/index.lock"
                    // A leftover index.lock makes the worker broadcast LOCKED_INDEX and stop. The
                    // RuntimeException then reaches the outer generic catch, which also posts its
                    // text as a status, and finally still sends the finished broadcast.
                    if (File(lock).exists()) {
                        onCriticalError(SyncFail.LOCKED_INDEX)
                        throw RuntimeException("Git index locked")
                    }

                    ident = PersonIdent(gitUser, gitMail)
                    auth = if (setupNetwork) {
                        UsernamePasswordCredentialsProvider(repoUser, repoPwd)
                    } else {
                        null
                    }

                    // Setup git object
                    if (!File(repo).exists() && setupNetwork) {
                        // Setup as clone of remote repository
                        git = Git.cloneRepository().setURI(repoUrl)
                            .setDirectory(File(basePath!!)).setCredentialsProvider(auth).call()
                    } else {
                        // Init git
                        val repository = FileRepositoryBuilder().setGitDir(File(repo))
                            .findGitDir().build()

                        // create() is tried on every run. An IllegalStateException whose message
                        // starts with "Repository already exists" means the existing repository is
                        // reused; any other exception is rethrown to the outer handlers.
                        try {
                            repository.create()
                        } catch (e: IllegalStateException) {
                            val alreadyExists = e.message?.startsWith("Repository already exists")
                            if (alreadyExists != true) throw e
                        }

                        git = Git(repository)
                    }

                    // Do actual work
                    try {
                        // The work needs this reference before it runs, since its run calls back
                        // into this thread's helpers and fields.
                        work.thread = this
                        work.run()

                    } catch (e: CheckoutConflictException) {
                        // A checkout conflict is reported only as a status, and the worker still
                        // goes on to close git and report done.
                        onStatusMessage("Checkout conflict, doing my best")
                    } catch (e: InvalidRemoteException) {
                        onCriticalError(SyncFail.INVALID_REMOTE)
                    } catch (e: TransportException) {
                        e.printStackTrace()

                        // Authorization failure is recognized only by "not authorized" in the
                        // lowercased message; any other transport failure from the work becomes
                        // TRANSPORT_ERROR.
                        val message = e.message.toString().lowercase()
                        if (message.contains("not authorized")) {
                            onCriticalError(SyncFail.UNAUTHORIZED)
                        } else {
                            onCriticalError(SyncFail.TRANSPORT_ERROR)
                        }
                    } catch (e: Exception) {
                        // Any other exception from the work becomes a status message rather than a
                        // SyncFail error, and the finalize steps still run.
                        e.printStackTrace()
                        onStatusMessage(e.message.toString())
                    }

                    onStatusMessage("Finalizing")
                    // Reached only when setup succeeded, because setup failures jump straight to
                    // the outer handlers.
                    git.close()
                    onStatusMessage("Sync done")

                } catch (e: WrongRepositoryStateException) {
                    // The outer handlers cover setup failures such as clone or create. A
                    // WrongRepositoryStateException mentioning MERGING is shown as a status; any
                    // other is only printed.
                    e.message!!.contains("MERGING").let {
                        if (it) onStatusMessage("Repo merging error")
                        else e.printStackTrace()
                    }
                } catch (e: InvalidRemoteException) {
                    onCriticalError(SyncFail.INVALID_REMOTE)
                } catch (e: TransportException) {
                    e.printStackTrace()

                    onStatusMessage("Transport error")
                    // A message containing "cannot open git-receive-pack" is reported as
                    // NETWORK_ERROR, and other setup transport failures as TRANSPORT_ERROR.
                    if ("${e.message}".contains("cannot open git-receive-pack")) {
                        onCriticalError(SyncFail.NETWORK_ERROR)
                    } else {
                        onCriticalError(SyncFail.TRANSPORT_ERROR)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    onStatusMessage(e.message.toString())
                } finally {
                    // Sent straight from this thread, not through the handler, whether run
                    // succeeded or failed.
                    val intent = Intent()
                    intent.action = BROADCAST_FINISHED
                    ctx.sendBroadcast(intent)
                }
            }
        }

        /** Pull changes from remote; no-op for local repo */
        @Throws(GitAPIException::class)
        fun pull() {
            // Pulls only when credentials exist. A failing pull throws before the broadcast is
            // posted, so BROADCAST_PULLED means the pull succeeded or was skipped.
            if (auth != null) {
                onStatusMessage("Pulling")
                git.pull().setCredentialsProvider(auth).call()
            }

            handler.post {
                val intent = Intent()
                intent.action = BROADCAST_PULLED
                ctx.sendBroadcast(intent)
            }
        }

        @Throws(GitAPIException::class)
        fun commit(message: String) {
            // Commit changes
            onStatusMessage("Commit")
            try {
                // The first add stages new and changed files; a JGitInternalException here is
                // printed and skipped so the commit still goes ahead.
                git.add().addFilepattern(".").call()
            } catch (e: JGitInternalException) {
                e.printStackTrace()
            }
            // With setUpdate(true), add also stages deletions of tracked files, which the first
            // add leaves out, so removed files reach the commit.
            git.add().setUpdate(true).addFilepattern(".").call()
            git.commit().setMessage(message).setAuthor(ident).call()
        }

        @Throws(GitAPIException::class)
        fun autoCommit() {
            // Commits only when the status is not clean. The message is the current time as
            // yyyy.MM.dd HH:mm, then a space and Build.MODEL.
            if (!git.status().call().isClean) {
                val now = SimpleDateFormat("yyyy.MM.dd HH:mm")
                    .format(Date(System.currentTimeMillis()))
                commit("$now ${Build.MODEL}")
            }
        }

        /** Broadcasts status message to listeners */
        open fun onStatusMessage(message: String) {
            println("GitOps status: $message")
            // Printed at once but broadcast later on the main thread; open, so a subclass can
            // change how status is reported.
            handler.post {
                val intent = Intent()
                intent.action = BROADCAST_STATUS
                intent.putExtra("message", message)
                ctx.sendBroadcast(intent)
            }
        }

        /** Broadcasts critical sync error to listeners */
        open fun onCriticalError(error: SyncFail) {
            println("GitOps error: $error")
            handler.post {
                val intent = Intent()
                intent.action = BROADCAST_ERROR
                // The enum is passed as a Serializable extra, so listeners read it back as a
                // SyncFail.
                intent.putExtra("error", error)
                ctx.sendBroadcast(intent)
            }
        }
    }


    /**
     * A unit of work run by RepoWorkerThread inside its lock; thread is assigned just before run,
     * so run only works when called by a worker.
     */
    abstract class RepoWork {
        lateinit var thread: RepoWorkerThread

        @Throws(IOException::class, GitAPIException::class)
        abstract fun run()
    }


    /**
     * Pulls first, so the automatic commit is made on top of remote changes, then pushes only when
     * credentials exist.
     */
    class Sync : RepoWork() {
        @Throws(GitAPIException::class)
        override fun run() {
            thread.pull()
            thread.autoCommit()
            if (thread.auth != null) {
                thread.onStatusMessage("Push")
                thread.git.push().setCredentialsProvider(thread.auth).call()
            }
        }
    }

    /**
     * Unlike Sync, this stages and commits right away without checking status and never touches
     * the remote.
     */
    class Commit(private val message: String) : RepoWork() {
        @Throws(GitAPIException::class)
        override fun run() {
            thread.commit(message)
        }
    }
}
