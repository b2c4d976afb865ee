/*
 * Runs the first-time setup screen, where two check boxes show or hide the remote-repository and
 * git-identity sections. The form stays in its views until the main button is pressed. Then the
 * values go into the default shared preferences with INIT_DONE set to true, the hierarchy screen
 * opens, syncing is scheduled and run, and this screen finishes.
 */
package com.pridavio.gitdesktop

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.pridavio.gitdesktop.hierarchy.HierarchyActivity
import com.pridavio.gitdesktop.sync.SyncHelper

class SetupActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        actionBar?.hide()
        setContentView(R.layout.activity_setup)

        val remote = findViewById<CheckBox>(R.id.checkbox_remote)
        val credentials = findViewById<CheckBox>(R.id.checkbox_credentials)

        // Each listener only toggles visibility, so fields inside a hidden section keep their text
        // and are still read on submit.
        remote.setOnCheckedChangeListener { _, b ->
            findViewById<LinearLayout>(R.id.layout_remote).visibility = if (b) View.VISIBLE else View.GONE
        }

        credentials.setOnCheckedChangeListener { _, b ->
            findViewById<LinearLayout>(R.id.layout_credentials).visibility = if (b) View.VISIBLE else View.GONE
        }

        // Both boxes start unticked; their sections start hidden in the layout, since unticking an
        // unticked box does not run the listeners above.
        remote.isChecked = false
        credentials.isChecked = false

        findViewById<Button>(R.id.button).setOnClickListener {
            // These defaults apply only when the credentials box is unticked; ticked, the trimmed
            // fields replace them even when blank.
            var username = "root"
            var email = "root@localhost"

            if (credentials.isChecked) {
                username = findViewById<EditText>(R.id.git_user).text.toString().trim()
                email = findViewById<EditText>(R.id.git_email).text.toString().trim()
            }

            // Only a local-only setup calls updateLastSyncTime, and it does so before the
            // preferences are written.
            if (!remote.isChecked) {
                GitOps.updateLastSyncTime(this)
            }

            // Store preferences
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("GIT_USER", username)
                .putString("GIT_MAIL", email)
                .putBoolean("REPO_REMOTE", remote.isChecked)
                .putString("REPO_URL", findViewById<EditText>(R.id.repo).text.toString().trim())
                .putString("REPO_USER", findViewById<EditText>(R.id.username).text.toString().trim())
                .putString("REPO_PWD", findViewById<EditText>(R.id.password).text.toString().trim())
                .putBoolean("INIT_DONE", true)
                .apply()

            // apply() updates the in-memory preferences at once, so the next screen and the sync
            // calls below already see the new values.
            startActivity(Intent(this, HierarchyActivity::class.java))

            SyncHelper.scheduleSync(this)
            GitOpsService.sync(this)

            // Finishing drops setup from the back stack, so Back from the hierarchy screen does
            // not return here.
            finish()
        }

        // Each help control opens the manual with a fragment extra naming the section to show.
        findViewById<ImageButton>(R.id.users_manual).setOnClickListener {
            val i = Intent(this, ManualActivity::class.java)
            i.putExtra("fragment", "Setup_screen")
            startActivity(i)
        }
        findViewById<TextView>(R.id.git_help).setOnClickListener {
            val i = Intent(this, ManualActivity::class.java)
            i.putExtra("fragment", "What_is_git_name_and_email?")
            startActivity(i)
        }
        findViewById<TextView>(R.id.repo_help).setOnClickListener {
            val i = Intent(this, ManualActivity::class.java)
            i.putExtra("fragment", "How_do_I_create_an_account?")
            startActivity(i)
        }
    }
}
