/*
 * Measures the edit distance between two character sequences. distance counts the fewest
 * single-character insertions, deletions and substitutions needed to turn one into the other, and
 * normalizedDistance divides that count by the longer length, giving a value from 0 to 1.
 */
package com.pridavio.gitdesktop

import kotlin.math.max
import kotlin.math.min

/**
 * Collection of functions related to Levenshtein distance analysis
 */
object Levenshtein {

    /** Returns normalized ratio of change */
    fun normalizedDistance(left: CharSequence, right: CharSequence): Float {
        val distance = distance(left, right)
        val length = max(left.length, right.length)

        // Two empty inputs count as identical, which also avoids dividing by zero; "abc" against
        // "abd" gives 1 / 3, about 0.33.
        if (length == 0) return 0.0f
        return distance.toFloat() / length
    }

    /** Counts Levenshtein distance between two [CharSequence]s */
    fun distance(left: CharSequence, right: CharSequence): Int {
        var left = left
        var right = right

        var leftLength = left.length
        var rightLength = right.length

        if (leftLength == 0) return rightLength
        if (rightLength == 0) return leftLength

        // Keeps the shorter sequence in left, so the single row is sized by the shorter length.
        if (leftLength > rightLength) {
            val tmp = left
            left = right
            right = tmp
            leftLength = left.length
            rightLength = right.length
        }

        // One row of the edit table: cache[j] is the distance between the first j characters of
        // left and the part of right processed so far.
        val cache = IntArray(leftLength + 1)
        for (idx in 0..leftLength) cache[idx] = idx

        for (i in 1..rightLength) {
            val rightChar = right[i - 1]
            // cost holds the previous row's diagonal value before cache[j] is overwritten.
            var cost = i - 1
            cache[0] = i
            for (j in 1..leftLength) {
                val prevCost = cost
                cost = cache[j]
                cache[j] = min(
                    min(cache[j - 1] + 1, cache[j] + 1),
                    prevCost + (if (left[j - 1] == rightChar) 0 else 1)
                )
            }
        }

        return cache[leftLength]
    }
}
