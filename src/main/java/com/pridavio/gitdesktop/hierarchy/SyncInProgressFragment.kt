package com.pridavio.gitdesktop.hierarchy

import android.app.Fragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Shown in place of the file list until the first sync has finished.
 */
class SyncInProgressFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A plain centred label built in code, so container is not used.
        return TextView(inflater.context).apply {
            text = "Sync in progress…"
            gravity = Gravity.CENTER
        }
    }
}
