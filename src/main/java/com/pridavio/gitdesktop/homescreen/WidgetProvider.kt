/*
 * Builds each home-screen widget from a file path stored per widget id in the default shared
 * preferences. Each widget gets a title button that opens the file in TextEditorActivity. It also
 * gets a list backed by WidgetUpdaterService, and each row opens WidgetPopupActivity. The
 * companion stores and reads each widget's path. invalidateWidgets rebuilds every widget of this
 * provider by calling onUpdate directly.
 */
package com.pridavio.gitdesktop.homescreen

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.RemoteViews
import com.pridavio.gitdesktop.Bugs
import com.pridavio.gitdesktop.R
import com.pridavio.gitdesktop.viewers.TextEditorActivity
import java.io.File

class WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, widgetIds: IntArray) {
        for (widget in widgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget)

            val file = getWidgetFile(context, widget)
            // A widget with no stored path gets no updateAppWidget call and keeps its current
            // views.
            if (file != null) {
                val editIntent = Intent(context, TextEditorActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    // Intent equality ignores extras but compares the action. A timestamp action
                    // keeps this intent from matching an existing PendingIntent that also uses
                    // request code 0.
                    action = "" + System.currentTimeMillis()
                    putExtra("file", file.absolutePath)
                }
                views.setOnClickPendingIntent(android.R.id.button1, PendingIntent.getActivity(context, 0, editIntent, Bugs.piMutable()))
                views.setTextViewText(android.R.id.button1, file.name)

                val popupIntent = Intent(context, WidgetPopupActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    action = "" + System.currentTimeMillis()
                    putExtra("file", file.absolutePath)
                }
                // This is a template. At click time the row's fill-in intent from getViewAt, which
                // carries "para", is merged into it.
                val popupTemplate = PendingIntent.getActivity(context, 0, popupIntent, Bugs.piMutable() or PendingIntent.FLAG_UPDATE_CURRENT)

                val intent = Intent(context, WidgetUpdaterService::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                // Putting the intent's own URI into its data makes the intents for different
                // widget ids unequal. Each widget therefore gets its own TaskListViewsFactory
                // instead of sharing one.
                intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
                views.setRemoteAdapter(R.id.task_list_widget_lv, intent)

                views.setPendingIntentTemplate(R.id.task_list_widget_lv, popupTemplate)

                widgetManager.updateAppWidget(widget, views)
            }
        }
    }

    companion object {
        /**
         * The key is built from the id; widget 7 uses "WIDGET_7_FILE". getWidgetFile reads that
         * same key.
         */
        fun setWidgetFile(ctx: Context, widget: Int, file: File) {
            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
            sp.edit().putString("WIDGET_${widget}_FILE", file.absolutePath).apply()
        }

        fun getWidgetFile(ctx: Context, widget: Int): File? {
            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
            val path = sp.getString("WIDGET_${widget}_FILE", null) ?: return null
            return File(path)
        }

        fun invalidateWidgets(ctx: Context) {
            val ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, WidgetProvider::class.java))
            // This calls onUpdate on a new instance directly, with no broadcast, for every id the
            // manager reports for this provider.
            WidgetProvider().onUpdate(ctx, AppWidgetManager.getInstance(ctx), ids)
        }
    }
}
