/*
 * Lists the lines deleted from one file over its history, one entry per day. load() starts a
 * GitOps.RepoWorkerThread that walks the file's log and diffs the newest commit of each day
 * against the newest commit of the next later day. Each diff becomes a ParsedChanges, which pairs
 * deleted lines with similar added lines. Entries that still have unpaired deletions go through
 * the Handler to the Adapter, and status and error text travels the same way.
 */
package com.pridavio.gitdesktop.viewers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.pridavio.gitdesktop.GitOps
import com.pridavio.gitdesktop.Levenshtein
import com.pridavio.gitdesktop.R
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tasklist.TaskListPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.Date
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.treewalk.CanonicalTreeParser

class FileHistoryActivity : Activity() {

    companion object {
        fun getIntent(ctx: Context, file: File): Intent {
            val intent = Intent(ctx, FileHistoryActivity::class.java)
            intent.putExtra("file", file.canonicalPath)
            return intent
        }
    }

    /**
     * Set in onCreate before load() runs; the worker's posted result fills it.
     */
    lateinit var adapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_del_hist)

        adapter = Adapter(this)
        findViewById<LinearLayout>(R.id.contentless).visibility = VISIBLE
        findViewById<ListView>(R.id.contentful).visibility = GONE
        findViewById<ListView>(R.id.contentful).adapter = adapter
        findViewById<TextView>(R.id.text).text = "Loading data"

        load()
    }

    /**
     * Returns the canonical path from the "file" extra, or null when it is absent; load() requires
     * it, so a missing extra makes its !! throw.
     */
    private fun getFile(): String? {
        val path = intent?.getStringExtra("file") ?: return null
        return File(path).canonicalPath
    }

    fun load() {
        val filePath = getFile()!!
        // Strips the files directory plus a separator to get the path inside the repository, so
        // <filesDir>/notes/a.md becomes notes/a.md.
        val repoFilePath = filePath.replace(filesDir?.canonicalPath + "/", "")

        // Created on the thread that runs onCreate, so every post below runs there and may touch
        // views.
        val handler = Handler()
        val worker = object : GitOps.RepoWorkerThread(this@FileHistoryActivity, object : GitOps.RepoWork() {
            override fun run() {
                thread.onStatusMessage("Listing commits")

                val reader = thread.git.repository.newObjectReader()
                val oldTreeIter = CanonicalTreeParser()
                val newTreeIter = CanonicalTreeParser()
                val head = thread.git.repository.resolve("HEAD")
                // Walks only the commits that touch the path, going back from HEAD, so each commit
                // is older than the one held in last.
                val logs = thread.git.log().add(head).addPath(repoFilePath).call()

                thread.onStatusMessage("Collecting changes")

                val sdf = java.text.SimpleDateFormat.getDateInstance()

                val pairs = ArrayList<ParsedChanges>()
                var last: RevCommit? = null
                for (commit in logs) {
                    // last only moves forward on a day change, so it stays the newest commit of
                    // its day: with A and B on Monday and C on Sunday, B is skipped and C is
                    // diffed against A.
                    if (last != null) {
                        // Is same day?
                        val thisDate = Date(commit.commitTime * 1000L)
                        val lastDate = Date(last.commitTime * 1000L)
                        if (sameDate(thisDate, lastDate)) {
                            continue
                        }

                        // The old side is the earlier day and the new side the later one, so '-'
                        // lines are text removed by the later day's commits.
                        oldTreeIter.reset(reader, commit.tree)
                        newTreeIter.reset(reader, last.tree)
                        val diffs = thread.git.diff().setOldTree(oldTreeIter).setNewTree(newTreeIter).call()

                        for (f in diffs) {
                            // Keeps only this file's entry; matching either path also catches
                            // entries where the file was added or deleted.
                            if (repoFilePath == f.newPath || repoFilePath == f.oldPath) {
                                val out = ByteArrayOutputStream()
                                val df = DiffFormatter(out)
                                df.setRepository(thread.git.repository)
                                df.format(f)
                                df.flush()
                                val diff = out.toString()

                                // The entry is labeled with the newer commit's 5-character id and
                                // date, since the diff shows what that day changed.
                                val hash = last.id.abbreviate(5).toString()
                                val date = sdf.format(Date(last.commitTime * 1000L))

                                pairs += ParsedChanges(diff, hash, date)

                                df.release()
                                out.close()
                            }
                        }
                    }
                    last = commit
                }
                reader.release()

                thread.onStatusMessage("Parsing changes")

                var joinedString = ""
                for (p in pairs) {
                    if (p.deleted.isEmpty()) continue
                    joinedString += "# ${p.commitName}"
                    joinedString += "\n${p.deleted.joinToString("\n")}\n\n"
                }

                // Only entries with unpaired deletions reach the list, since the adapter shows
                // nothing but deleted lines.
                val properList: MutableList<ParsedChanges> = mutableListOf()
                for (p in pairs) {
                    if (p.deleted.isEmpty()) continue
                    properList += p
                }

                handler.post {
                    findViewById<LinearLayout>(R.id.contentless).visibility = GONE
                    findViewById<ListView>(R.id.contentful).visibility = VISIBLE
                    adapter.clear()
                    adapter.addAll(properList)
                }
            }

            // Compares calendar days in the default time zone by formatting both dates as
            // yyyyMMdd.
            fun sameDate(date1: Date, date2: Date): Boolean {
                val sdf = java.text.SimpleDateFormat("yyyyMMdd")
                return sdf.format(date1) == sdf.format(date2)
            }
        }) {
            override fun onStatusMessage(message: String) {
                handler.post { findViewById<TextView>(R.id.text).text = "Loading data\n\t$message" }
            }

            override fun onCriticalError(error: GitOps.SyncFail) {
                handler.post {
                    findViewById<TextView>(R.id.text).text = "Error: ${error.name}"
                }
            }
        }
        worker.start()
        handler.post {
            findViewById<LinearLayout>(R.id.contentless).visibility = VISIBLE
            findViewById<ListView>(R.id.contentful).visibility = GONE
        }
    }

    /**
     * Renders each entry as its date heading over its deleted lines, joined one per line and shown
     * as Markdown.
     */
    class Adapter(context: Context) : ArrayAdapter<ParsedChanges>(context, R.layout.item_diff) {
        private val inflater = LayoutInflater.from(context)
        private val markwon: Markwon = Markwon.builder(context)
            .usePlugin(TaskListPlugin.create(context))
            .usePlugin(StrikethroughPlugin.create())
            .build()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var item: View? = convertView
            if (item == null) {
                item = inflater.inflate(R.layout.item_diff, parent, false)
            }

            val data = getItem(position)!!
            item.findViewById<TextView>(R.id.item_heading).text = data.commitName
            markwon.setMarkdown(item.findViewById<TextView>(R.id.item_text), data.deleted.joinToString("\n"))

            return item
        }
    }

    /**
     * Parses one unified diff into added, deleted and changed lines; after init, changed holds
     * deletions paired with a similar addition, while added and deleted hold only the unpaired
     * lines.
     */
    class ParsedChanges(
        source: String,
        val commitHash: String,
        val commitName: String
    ) {
        val added = ArrayList<String>()
        val deleted = ArrayList<String>()
        val changed = ArrayList<String>()

        init {
            // Skips hunk, context and file header lines, since other header lines match neither
            // prefix; blank or whitespace-only content is dropped.
            for (line in source.lines()) {
                // Ignore unchanged lines and garbage lines
                if (line.startsWith(" ") ||
                    line.startsWith("---") ||
                    line.startsWith("+++") ||
                    line.startsWith("@@")
                ) continue

                if (line.startsWith("+")) {
                    val content = line.substring(1)
                    if (content.trim().isNotEmpty()) added += content
                } else if (line.startsWith("-")) {
                    val content = line.substring(1)
                    if (content.trim().isNotEmpty()) deleted += content
                }
            }

            // Each deletion takes the closest remaining addition whose normalized distance is
            // below 1, and it counts as a change only under 0.4: a distance of 0.25 pairs, while
            // 0.5 does not.
            for (del in deleted) {
                // Find similar addition
                var dist = 1f
                var probeLn = ""
                for (add in added) {
                    val lev = Levenshtein.normalizedDistance(del, add)

                    if (lev < dist) {
                        dist = lev
                        probeLn = add
                    }
                }

                if (probeLn.isNotEmpty() && dist < 0.4) {
                    changed += del
                    // Removing the matched addition stops one addition from pairing with two
                    // deletions.
                    added.remove(probeLn)
                }
            }

            // removeAll drops every deleted line equal to a changed one, so identical deletions go
            // together even when only one was paired.
            deleted.removeAll(changed.toSet())
        }


        /**
         * Prefixes lines with '+ ', '- ' and '± ': added [a] and deleted [b] give "+ a\n- b".
         */
        override fun toString(): String {
            val a = if (added.isNotEmpty()) "+ ${added.joinToString("\n+ ")}" else ""
            val d = if (deleted.isNotEmpty()) "\n- ${deleted.joinToString("\n- ")}" else ""
            val c = if (changed.isNotEmpty()) "\n± ${changed.joinToString("\n± ")}" else ""
            return "$a$d$c"
        }
    }

}
