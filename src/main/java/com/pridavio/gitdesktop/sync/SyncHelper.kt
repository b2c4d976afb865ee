/*
 * Schedules one wake-up alarm that broadcasts to SyncReceiver at the next 20-minute mark; the
 * receiver calls this again after each sync, which keeps the alarms repeating.
 */
package com.pridavio.gitdesktop.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.pridavio.gitdesktop.Bugs
import java.util.Calendar
import kotlin.math.floor

object SyncHelper {

    private const val SYNC_INTERVAL_MINUTES = 20

    /**
     * Enqueues repo sync at the closest round time.
     */
    fun scheduleSync(context: Context) {
        val calendar = Calendar.getInstance()

        // Rounds the minute down to a multiple of the interval, then adds one interval: at 10:47
        // the minute becomes 40 and the alarm lands at 11:00.
        val round = (calendar[Calendar.MINUTE] / SYNC_INTERVAL_MINUTES.toFloat()).let {
            floor(it) * SYNC_INTERVAL_MINUTES
        }
        calendar[Calendar.MINUTE] = round.toInt()
        calendar.add(Calendar.MINUTE, SYNC_INTERVAL_MINUTES)
        calendar[Calendar.SECOND] = 0

        val syncIntent = Intent(context, SyncReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, syncIntent, Bugs.piImmutable())

        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Clears any alarm already set with this PendingIntent before setting the new one.
        mgr.cancel(pendingIntent)
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
    }
}
