package com.pridavio.gitdesktop

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the launcher does (README): the MAIN/LAUNCHER activity, then whatever screen it
 * hands over to, and prints that screen's visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        var shown = launch()
        // The launcher may hand over more than once, so this follows until a screen stays.
        while (shown.isFinishing) shown = next(shown)
        println("Screen: ${shown.javaClass.name}")
        printTexts(shown.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped along with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
