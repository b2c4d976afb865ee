/*
 * Configuration screen for a new widget. It reads the widget id, sets a canceled result, then asks
 * the user to pick a file under filesDir. A pick stores the path, returns OK and refreshes all
 * widgets. A cancel just finishes with the canceled result.
 */
package com.pridavio.gitdesktop.homescreen

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import com.pridavio.gitdesktop.hierarchy.FileChooser

class WidgetSettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appWidgetId = intent?.extras?.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        WidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), intArrayOf(appWidgetId))

        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The result is preset to canceled, so leaving the picker any way other than a pick
        // reports canceled to the host.
        setResult(RESULT_CANCELED, result)
        FileChooser.pickFile(this, "Pick a file: ", filesDir, {
            WidgetProvider.setWidgetFile(this, appWidgetId, it)
            setResult(RESULT_OK, result)
            finish()
            WidgetProvider.invalidateWidgets(this)
        }, { finish() })
    }
}
