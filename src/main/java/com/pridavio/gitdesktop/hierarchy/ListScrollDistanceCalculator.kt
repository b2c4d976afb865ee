package com.pridavio.gitdesktop.hierarchy

import android.widget.AbsListView

/**
 * Turns a list's scroll callbacks into pixel distances: how far the content moved since the last
 * call (negative while scrolling down the list) and in all.
 */
class ListScrollDistanceCalculator(private val listener: Listener) : AbsListView.OnScrollListener {

    interface Listener {
        fun onScrollDistanceChanged(delta: Int, total: Int)
    }

    private var lastFirstItem = -1
    private var lastTop = 0
    private var lastHeight = 0
    private var total = 0

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Before any row is laid out there is nothing to measure, and the last position is kept.
        val first = view.getChildAt(0) ?: return
        val top = first.top
        val height = first.height

        // A row that left the top was lastHeight tall; a row that came back in is height tall.
        val delta = when {
            // The first call only records a position, so it never reports movement.
            lastFirstItem < 0 -> 0
            // Down by a row. For example, with lastTop -10 and lastHeight 50 the new first row
            // started at 40; if its top is now -5, the delta is -45.
            firstVisibleItem > lastFirstItem -> top - (lastTop + lastHeight)
            firstVisibleItem < lastFirstItem -> (top + height) - lastTop
            else -> top - lastTop
        }

        lastFirstItem = firstVisibleItem
        lastTop = top
        lastHeight = height

        // The listener hears only real movement, so total changes only when delta does.
        if (delta != 0) {
            total += delta
            listener.onScrollDistanceChanged(delta, total)
        }
    }
}
