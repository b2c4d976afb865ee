package com.pridavio.gitdesktop

import android.content.Context
import android.os.Handler

class ShellHelper {
    companion object StaticMethods {
        /** Starts the given command in a shell and returns its process without waiting */
        fun exec(command: String): Process {
            // With -e the shell stops at the first failing command, so a chained script does not
            // go on after an error.
            return Runtime.getRuntime().exec(arrayOf("/system/bin/sh", "-e", "-c", command))
        }

        /** Runs the command on a background thread, then posts [after] to the main thread */
        fun execAsync(command: String, ctx: Context, after: Runnable) {
            object : Thread() {
                override fun run() {
                    try {
                        val proc = exec(command)
                        // Both pipes are drained, so a command with much output cannot block on
                        // a full pipe.
                        Thread { proc.errorStream.readBytes() }.start()
                        proc.inputStream.readBytes()
                        proc.waitFor()
                    } finally {
                        // Posted in finally, so the callback runs even when exec or waitFor
                        // throws; the exit code is ignored.
                        Handler(ctx.mainLooper).post(after)
                    }
                }
            }.start()
        }
    }
}
