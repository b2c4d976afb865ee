/*
 * Handles the alarm broadcast from SyncHelper: it starts a sync, then sets the next alarm so that
 * syncing repeats.
 */
package com.pridavio.gitdesktop.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pridavio.gitdesktop.GitOpsService

class SyncReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        GitOpsService.sync(context!!)
        SyncHelper.scheduleSync(context)
    }

}
