/*
 * Base activity that lays out a shared screen with a header, a footer of icon buttons and a
 * selection bar. Subclasses supply Btn descriptors through getBottomButtons. refreshBottomButtons
 * inflates one ImageButton per descriptor into a layout chosen by its group string, and switchMode
 * shows either the default or the selection group. onCreate must run before handleScrollY, because
 * header and footer are lateinit and only assigned there. handleScrollY slides the header up and
 * the footer down as content scrolls, clamped so each can at most hide fully.
 */
package com.pridavio.gitdesktop

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

abstract class CustomizedActivity : Activity() {

    private lateinit var header: View
    private lateinit var footer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        header = findViewById(R.id.header_block)
        footer = findViewById(R.id.footer_block)

        // Starts with the home button hidden and in default, non-selection mode.
        setHomeButton(false, null)
        refreshBottomButtons()
        switchMode(false)
    }

    abstract fun getBottomButtons(): Array<Btn>

    fun refreshBottomButtons() {
        val groupDefault = findViewById<LinearLayout>(R.id.group_default)
        val groupSelection = findViewById<LinearLayout>(R.id.group_selection)
        val groupAlways = findViewById<LinearLayout>(R.id.group_always)

        val groups = arrayOf(groupDefault, groupSelection, groupAlways)
        // Clearing every group first lets this run again without duplicating buttons.
        for (group in groups) group.removeAllViews()

        // Now, populate group

        val inflater = LayoutInflater.from(this)
        for (btn in getBottomButtons()) {
            // GROUP_NEVER gives null, so continue skips that button; GROUP_ALWAYS and any unknown
            // string fall to the always-visible group.
            val target = when (btn.getGroup()) {
                GROUP_DEFAULT -> groupDefault
                GROUP_SELECTION -> groupSelection
                GROUP_NEVER -> null
                else -> groupAlways
            } ?: continue

            // attachToRoot is false so the parent's layout params apply while addView below does
            // the attaching.
            val btnIcon = inflater.inflate(R.layout.item_button, target, false) as ImageButton
            btnIcon.setImageResource(btn.getIconRes())
            btnIcon.setOnClickListener(btn.click())
            // Returning true consumes the long press, so no click follows the label toast.
            btnIcon.setOnLongClickListener {
                Toast.makeText(this, btn.getLabelRes(), Toast.LENGTH_SHORT).show()
                true
            }
            target.addView(btnIcon)
        }
    }

    fun switchMode(isSelection: Boolean) {
        val selVisibility = if (isSelection) View.VISIBLE else View.GONE
        val defVisibility = if (isSelection) View.GONE else View.VISIBLE

        findViewById<LinearLayout>(R.id.group_selection).visibility = selVisibility
        findViewById<LinearLayout>(R.id.group_default).visibility = defVisibility

        findViewById<View>(R.id.sel_container).visibility = selVisibility
        findViewById<View>(R.id.sel_divider).visibility = selVisibility
    }

    fun setSelectionModeLabel(text: String) {
        findViewById<TextView>(R.id.sel_label).text = text
    }

    fun setHeaderColor(color: Int) {
        findViewById<LinearLayout>(R.id.header).setBackgroundColor(color)
    }

    fun setHomeButton(enabled: Boolean, listener: ((View) -> Unit)?) {
        val button = findViewById<ImageButton>(R.id.btn_home_up)

        button.visibility = if (enabled) View.VISIBLE else View.GONE
        // A null listener clears any earlier handler.
        button.setOnClickListener(listener?.let { View.OnClickListener { v -> it(v) } })
    }

    /**
     * Header and footer move in opposite directions and are clamped, e.g. header height 100 at -90
     * with delta -20 gives -110, clamped to -100, while the footer moves +20 up to its own height.
     */
    fun handleScrollY(delta: Int) {
        header.translationY += delta
        if (header.translationY < -header.height) header.translationY = -header.height.toFloat()
        if (header.translationY > 0) header.translationY = 0f

        footer.translationY -= delta
        if (footer.translationY > footer.height) footer.translationY = footer.height.toFloat()
        if (footer.translationY < 0) footer.translationY = 0f
    }

    companion object {
        const val GROUP_DEFAULT = "mode_default"
        const val GROUP_SELECTION = "mode_selection"
        const val GROUP_ALWAYS = "mode_always"
        const val GROUP_NEVER = "mode_never"
    }

    /**
     * Button descriptor
     */
    abstract class Btn {
        abstract fun getIconRes(): Int
        abstract fun getLabelRes(): Int
        abstract fun getGroup(): String

        /**
         * refreshBottomButtons calls this once per refresh and wraps the returned function as the
         * click listener.
         */
        abstract fun click(): (View) -> Unit

    }
}
