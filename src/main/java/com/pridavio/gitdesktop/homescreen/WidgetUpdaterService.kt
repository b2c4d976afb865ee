/*
 * Supplies the rows of a widget's list. Each factory is tied to one widget id and scans that
 * widget's file for single-'#' headings. A row shows the heading without its '#'. On click, the
 * row passes the trimmed raw heading as "para", which WidgetPopupActivity then searches for in the
 * file.
 */
package com.pridavio.gitdesktop.homescreen

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.pridavio.gitdesktop.R
import java.util.regex.Pattern

class WidgetUpdaterService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return TaskListViewsFactory(this, intent)
    }

    class TaskListViewsFactory(val context: Context, val intent: Intent) : RemoteViewsFactory {
        /**
         * rawTitles and clearTitles are parallel lists, so index i in one refers to the same
         * heading in the other.
         */
        private val rawTitles = ArrayList<String>()
        private val clearTitles = ArrayList<String>()

        /**
         * The id comes from the extra that WidgetProvider puts on the adapter intent.
         */
        private val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        /**
         * A widget with no stored file, or whose file is gone, gets an empty list, since both
         * lists are cleared first.
         */
        override fun onCreate() = reload()
        override fun onDataSetChanged() = reload()
        override fun onDestroy() {}

        private fun reload() {
            rawTitles.clear()
            clearTitles.clear()

            val file = WidgetProvider.getWidgetFile(context, widgetId)?.takeIf { it.exists() } ?: return
            val text = file.readText()

            // This is the same heading rule as WidgetPopupActivity. For example, "  # Groceries "
            // gives the raw title "# Groceries" and the clear title "Groceries", and a "## Notes"
            // line is skipped.
            val pattern = Pattern.compile("^\\s*#[^#].*$", Pattern.MULTILINE)
            val matcher = pattern.matcher(text)
            while (matcher.find()) {
                val s = matcher.group()

                rawTitles.add(s.trim())
                clearTitles.add(s.trim().substring(1).trim())
            }
        }

        override fun getViewAt(position: Int): RemoteViews {
            val rv = RemoteViews(context.packageName, R.layout.widget_item)
            rv.setTextViewText(android.R.id.title, clearTitles[position])

            val fillInIntent = Intent()
            fillInIntent.putExtra("para", rawTitles[position])
            rv.setOnClickFillInIntent(R.id.widget_list_item, fillInIntent)

            return rv
        }

        override fun getCount() = clearTitles.size
        /**
         * Ids are just positions, so they are stable only while the file's headings keep their
         * order.
         */
        override fun getItemId(position: Int) = position.toLong()
        override fun getLoadingView() = null
        override fun getViewTypeCount() = 1
        override fun hasStableIds() = true
    }
}
