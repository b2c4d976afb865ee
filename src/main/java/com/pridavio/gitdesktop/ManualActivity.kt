/*
 * Shows the bundled user manual in a WebView. Once the manual has loaded, it jumps to an optional
 * anchor passed as the "fragment" extra, and it sends web links to an outside app.
 */
package com.pridavio.gitdesktop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONObject

class ManualActivity : Activity() {
    val HELP_ASSET = "file:///android_asset/users_manual.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webview = WebView(this).apply {
            // JavaScript is needed for evaluateJavascript to move to the fragment.
            settings.javaScriptEnabled = true
        }
        setContentView(webview)

        val fragment = intent.getStringExtra("fragment")
        webview.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Jumps only when the plain manual URL finished loading; after the jump the URL
                // carries an anchor and no longer matches, so the jump does not repeat.
                if (url == HELP_ASSET) {
                    if (fragment != null) {
                        // Quote the fragment as a JS string literal
                        view.evaluateJavascript("window.location.href = ${JSONObject.quote("#$fragment")};", null)
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Only http and https links leave the WebView. Returning true keeps the WebView
                // from loading them, while false lets it handle everything else, such as anchors
                // in the manual.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        // NEW_TASK lets the activity start from the view's context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    try {
                        view.context.startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            view.context, "Unable to open link in browser!", Toast.LENGTH_SHORT
                        ).show()
                    }
                    return true
                } else {
                    return false
                }
            }
        }

        webview.loadUrl(HELP_ASSET)
    }
}
