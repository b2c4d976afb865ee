/*
 * Returns PendingIntent mutability flags, or 0 on SDK levels older than the one adding each flag.
 */
package com.pridavio.gitdesktop

import android.app.PendingIntent
import android.os.Build

object Bugs {
    fun piMutable(): Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 0 else PendingIntent.FLAG_MUTABLE

    fun piImmutable(): Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 0 else PendingIntent.FLAG_IMMUTABLE
}
