/*
 * Tests the home screen widget. Its configure activity stores a chosen file, and the widget then
 * shows the file name and one row per top-level heading. Tapping a row opens a popup with that
 * heading's section, and saving the file in the editor redraws the widget. rows() stands in for
 * the launcher: it binds the rows from the widget's service into the widget's ListView, and it is
 * called again after each change to read the current rows.
 */
package com.pridavio.gitdesktop.homescreen

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import com.pridavio.gitdesktop.R
import com.pridavio.gitdesktop.app
import com.pridavio.gitdesktop.button
import com.pridavio.gitdesktop.click
import com.pridavio.gitdesktop.dialog
import com.pridavio.gitdesktop.idle
import com.pridavio.gitdesktop.start
import com.pridavio.gitdesktop.viewers.TextEditorActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val file = File(app.filesDir, "todo.md")

    /** The home screen adds a widget and starts its configure activity */
    private fun configure(): Pair<Int, Activity> {
        // This adds a widget and starts its configure activity with the widget id, as the home
        // screen does.
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget)
        return id to start(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClassName(app, WidgetSettingsActivity::class.java.name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    }

    /** The home screen's part: rows from the widget's RemoteViewsService, shown in the widget's list */
    private fun rows(id: Int): ListView {
        val intent = Intent(app, WidgetUpdaterService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val service = Robolectric.buildService(WidgetUpdaterService::class.java, intent).create().get()
        // The factory must be created before its count or views are asked for.
        val factory = service.onGetViewFactory(intent).apply { onCreate() }
        val list = widgets.getViewFor(id).findViewById<ListView>(R.id.task_list_widget_lv)
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                factory.getViewAt(position).also { it.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)
        }
        // A fixed 480×800 measure and layout make the ListView create its child rows. Without them
        // childCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list
    }

    private fun ListView.titles() = (0 until childCount).map {
        getChildAt(it).findViewById<TextView>(android.R.id.title).text.toString()
    }

    private fun popup(list: ListView, position: Int): WidgetPopupActivity {
        // The row click only asks for the popup, so the popup is then started here.
        list.performItemClick(list.getChildAt(position), position, 0)
        idle()
        return start(shadowOf(app).nextStartedActivity) as WidgetPopupActivity
    }

    @Test
    fun widgetShowsTopHeadingsOpensSectionsAndRedrawsOnSave() {
        // Only # headings make rows. ## Sub and bread belong to the Home section.
        file.writeText("# Home\nmilk\n## Sub\nbread\n# Work\nmail\n")
        val (id, settings) = configure()
        (shadowOf(dialog()).view as ListView).performItemClick(null, 0, 0)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // From now on every update builds a new view, so assertNotSame below can tell the widget
        // was redrawn.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val widget = widgets.getViewFor(id)
        assertEquals("todo.md", widget.findViewById<TextView>(android.R.id.button1).text)
        assertEquals(listOf("Home", "Work"), rows(id).titles())

        val home = popup(rows(id), 0)
        // A section's text puts blank lines between the heading and each line and is trimmed at
        // both ends.
        assertEquals("Home\n\nmilk\n\nSub\n\nbread", home.findViewById<TextView>(R.id.textView).text.toString().trim())
        assertEquals("Work\n\nmail", popup(rows(id), 1).findViewById<TextView>(R.id.textView).text.toString().trim())
        home.findViewById<View>(R.id.imageButton).performClick()
        // The popup's button asks for the file to be edited by its absolute path.
        assertEquals(file.absolutePath, shadowOf(app).nextStartedActivity.getStringExtra("file"))

        widget.findViewById<View>(android.R.id.button1).performClick()
        val editor = start(shadowOf(app).nextStartedActivity) as TextEditorActivity
        editor.findViewById<EditText>(R.id.text).setText("# Today\n# Later\n")
        idle()
        // The editor's first default button saves, and saving redraws the widget with the new
        // headings.
        editor.button(R.id.group_default, 0)
        assertNotSame(widget, widgets.getViewFor(id))
        assertEquals(listOf("Today", "Later"), rows(id).titles())
        // A deleted file gives no rows.
        file.delete()
        assertEquals(emptyList<String>(), rows(id).titles())
    }

    @Test
    fun cancelledWidgetStoresNoFileAndListsNothing() {
        file.writeText("# Home\n")
        val (id, settings) = configure()
        // Cancelling returns RESULT_CANCELED and stores no file, so the widget lists nothing.
        dialog().click(BUTTON_NEGATIVE)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
        assertNull(WidgetProvider.getWidgetFile(app, id))
        assertEquals(emptyList<String>(), rows(id).titles())
    }
}
