package com.pridavio.gitdesktop

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Process

/** Service that prepares *GitOps*' workers and handles them */
class GitOpsService : Service() {

    companion object {
        /**
         * Start failures are swallowed; the request is dropped without notice.
         */
        fun sync(ctx: Context) {
            val action = Intent(ctx, GitOpsService::class.java)
            action.action = GitOps.ACTION_SYNC
            try {
                ctx.startService(action)
            } catch (e: Exception) {

            }
        }

        fun commit(ctx: Context, message: String) {
            val action = Intent(ctx, GitOpsService::class.java)
            action.action = GitOps.ACTION_COMMIT
            action.putExtra("message", message)
            try {
                ctx.startService(action)
            } catch (e: Exception) {

            }
        }
    }


    val startIdGuard = Any()
    var latestStartId = -1
    var runningWorkers = 0

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Records the newest start and counts the running workers, so only the last worker to
        // end may end the process.
        synchronized(startIdGuard) {
            latestStartId = startId
            runningWorkers++
        }

        val work = when (intent.action) {
            GitOps.ACTION_SYNC -> GitOps.Sync()
            // A commit request without a "message" extra fails here, as does an unknown action at
            // work!!.
            GitOps.ACTION_COMMIT -> GitOps.Commit(intent.getStringExtra("message")!!)
            else -> null
        }

        object : GitOps.RepoWorkerThread(this@GitOpsService, work!!) {
            override fun run() {
                // Exceptions escaping the worker are ignored so the sync time and finish broadcast
                // still happen.
                try {
                    super.run()
                } catch (e: Exception) {
                }

                GitOps.updateLastSyncTime(this@GitOpsService)

                Handler(mainLooper).post {
                    val intent = Intent()
                    intent.action = GitOps.BROADCAST_FINISHED
                    sendBroadcast(intent)
                }
                // Gives the posted broadcasts time to be delivered before the process may be
                // killed.
                Thread.sleep(1000)

                synchronized(startIdGuard) {
                    // The process is killed only if no other worker is still running; otherwise
                    // the last one to end will do it.
                    if (--this@GitOpsService.runningWorkers == 0) {
                        // Time to die, my lovely...
                        Process.killProcess(Process.myPid())
                    }
                }
            }
        }.apply { isDaemon = true }.start()

        // A killed process is not restarted with a pending intent.
        return START_NOT_STICKY
    }

}
