package com.pridavio.gitdesktop

import android.content.Context
import android.net.Uri
import java.io.File

/** The app's provider of content:// URIs for its files directory, as the manifest declares it */
class FileProvider : androidx.core.content.FileProvider() {

    companion object {
        fun getUriForFile(ctx: Context, authority: String, file: File): Uri? =
            androidx.core.content.FileProvider.getUriForFile(ctx, authority, file)
    }
}
