/*
 * Refreshes every WidgetProvider widget on any broadcast it receives; it does not look at the
 * intent's action.
 */
package com.pridavio.gitdesktop.homescreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetUpdaterReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        WidgetProvider.invalidateWidgets(ctx)
    }
}
