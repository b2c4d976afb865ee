/*
 * Builds the hierarchy screen's dialogs in code. The identity and credential dialogs prefill from,
 * and write back to, the default shared preferences, using the keys the setup screen writes.
 * Dialogs that need the repository show an uncancelable loading dialog and run a GitOps.RepoWork
 * on a GitOps.RepoWorkerThread. They then post the result through a Handler made on the calling
 * thread, which dismisses the loading dialog and shows the answer. Changing the upstream chains
 * two steps: it reads the current URL, then edits and saves it through a second worker.
 */
package com.pridavio.gitdesktop.hierarchy

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.preference.PreferenceManager
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import com.pridavio.gitdesktop.GitOps
import com.pridavio.gitdesktop.GitOpsService

import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId

object Dialogs {

    /**
     * On Commit, the message goes untrimmed to GitOpsService.commit; Cancel does nothing.
     */
    fun manualCommit(ctx: Context) {
        val input = EditText(ctx)
        input.hint = "Commit message"

        AlertDialog.Builder(ctx)
            .setTitle("Manual commit")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Commit") { _, _ ->
                GitOpsService.commit(ctx, input.text.toString())
            }
            .show()
    }

    fun setupAutocommit(ctx: Context) {
        AlertDialog.Builder(ctx)
            .setTitle("Auto commit settings")
            .setMessage("Unimplemented yet")
            .setPositiveButton("Yes", null)
            .show()
    }

    /**
     * A missing GIT_USER or GIT_MAIL key yields null, which leaves that box empty.
     */
    fun setupGitIdent(ctx: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)

        val view = LinearLayout(ctx)
        view.orientation = LinearLayout.VERTICAL

        val username = EditText(ctx)
        username.hint = "Git user name"
        username.setText(sp.getString("GIT_USER", null))
        view.addView(username)

        val email = EditText(ctx)
        email.hint = "Git user email"
        email.setText(sp.getString("GIT_MAIL", null))
        view.addView(email)

        AlertDialog.Builder(ctx)
            .setTitle("Git ident")
            .setView(view)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm") { _, _ ->
                var user = username.text.toString().trim()
                var mail = email.text.toString().trim()

                // Blank input falls back to the setup screen's defaults, so a name of three spaces
                // trims to empty and is stored as root.
                if (user.isEmpty()) user = "root"
                if (mail.isEmpty()) mail = "root@localhost"

                PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit()
                    .putString("GIT_USER", user)
                    .putString("GIT_MAIL", mail)
                    .apply()
            }
            .show()
    }

    /**
     * Only the user name is prefilled. Whatever the password box holds on Confirm, even nothing,
     * replaces REPO_PWD.
     */
    fun setupRepoCredentials(ctx: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)

        val view = LinearLayout(ctx)
        view.orientation = LinearLayout.VERTICAL

        val username = EditText(ctx)
        username.hint = "Repo username"
        username.setText(sp.getString("REPO_USER", null))
        view.addView(username)

        val password = EditText(ctx)
        password.hint = "Repo password"
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        view.addView(password)

        AlertDialog.Builder(ctx)
            .setTitle("Repo credentials")
            .setView(view)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm") { _, _ ->
                val user = username.text.toString().trim()
                val pwd = password.text.toString().trim()

                PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit()
                    .putString("REPO_USER", user)
                    .putString("REPO_PWD", pwd)
                    .apply()
            }
            .show()
    }

    fun gitHistory(ctx: Context) {
        // It cannot be cancelled, so it stays until the worker's posted block dismisses it.
        val loading = AlertDialog.Builder(ctx).setMessage("Reading git history").setCancelable(false).create()
        loading.show()

        // Built on the calling thread, so the blocks posted below run there rather than on the
        // worker.
        val handler = Handler()
        val worker: GitOps.RepoWork = object : GitOps.RepoWork() {
            override fun run() {
                // JGit's resolve gives null when HEAD does not resolve, as in a repository with no
                // commits, so the log is not walked then.
                val headRef: ObjectId? = thread.git.repository.resolve(Constants.HEAD)

                var str = ""
                if (headRef == null) {
                    str += "No commits yet"
                } else {
                    // Walks at most 10 commits reachable from HEAD, one short message per line;
                    // with 3 commits the text has three newline-ended lines.
                    for (c in thread.git.log().add(headRef).setMaxCount(10).call()) {
                        str += c.shortMessage + "\n"
                    }
                }

                handler.post {
                    loading.dismiss()

                    AlertDialog.Builder(ctx)
                        .setTitle("Last 10 commits")
                        .setMessage(str)
                        .setPositiveButton("Ok", null)
                        .show()
                }
            }
        }
        GitOps.RepoWorkerThread(ctx, worker).start()
    }

    /**
     * Reads remote.origin.url through a worker, then passes it to the two-argument overload on the
     * handler's thread.
     */
    fun changeUpstream(ctx: Context) {
        val loading = AlertDialog.Builder(ctx).setMessage("Reading git properties").setCancelable(false).create()
        loading.show()

        val handler = Handler()
        val worker: GitOps.RepoWork = object : GitOps.RepoWork() {
            override fun run() {
                // This is null when the config has no origin URL, and the next dialog then opens
                // with an empty box.
                val url = thread.git.repository.config.getString("remote", "origin", "url")

                handler.post {
                    loading.dismiss()
                    changeUpstream(ctx, url)
                }
            }
        }
        GitOps.RepoWorkerThread(ctx, worker).start()
    }

    /**
     * Can also be called directly with a known URL; nothing is written unless Ok is pressed.
     */
    fun changeUpstream(ctx: Context, url: String?) {
        val view = LinearLayout(ctx)
        view.orientation = LinearLayout.VERTICAL

        val input = EditText(ctx)
        input.hint = "Upstream url"
        input.setText(url)
        view.addView(input)

        AlertDialog.Builder(ctx)
            .setTitle("Upstream url")
            .setView(view)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Ok") { _, _ ->
                val worker: GitOps.RepoWork = object : GitOps.RepoWork() {
                    override fun run() {
                        thread.git.repository.config.setString("remote", "origin", "url", input.text.toString())
                        // setString changes only the in-memory config; save() writes it to the
                        // repository's config file.
                        thread.git.repository.config.save()
                    }
                }
                GitOps.RepoWorkerThread(ctx, worker).start()
            }
            .show()
    }
}
