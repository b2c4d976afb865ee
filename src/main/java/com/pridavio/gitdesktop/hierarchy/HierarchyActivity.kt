/*
 * Browses the app's private files directory as a folder tree, with create, rename, copy, move and
 * delete actions and a menu of git actions. The inner HierarchyOperations object holds the current
 * folder. Its showDir lists that folder into HierarchyFragment and updates the header, and
 * ensureHelpOverlayState then puts one of three fragments in the container: sync in progress,
 * empty folder or the file list. Broadcasts from GitOps drive the subtitle text, the error dialogs
 * and the reloads. Bulk file changes run as shell commands through ShellHelper.execAsync, and
 * their callbacks clear the selection and reload the view.
 */
package com.pridavio.gitdesktop.hierarchy

import android.app.AlertDialog
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.pridavio.gitdesktop.CustomizedActivity
import com.pridavio.gitdesktop.FileProvider
import com.pridavio.gitdesktop.GitOps
import com.pridavio.gitdesktop.GitOpsService
import com.pridavio.gitdesktop.ManualActivity
import com.pridavio.gitdesktop.R
import com.pridavio.gitdesktop.SetupActivity
import com.pridavio.gitdesktop.ShellHelper
import com.pridavio.gitdesktop.sync.SyncHelper
import com.pridavio.gitdesktop.viewers.TextEditorActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class HierarchyActivity: CustomizedActivity() {

    /**
     * Assigned in registerReceivers, which onCreate calls before the setup check, so onDestroy can
     * unregister it even when the activity finishes at once.
     */
    private lateinit var gitEventsReceiver: BroadcastReceiver

    /**
     * Holds the navigation and selection state shared by the buttons, the dialogs and the
     * broadcast receiver.
     */
    val hierarchyOperations = HierarchyOperations()
    /**
     * Kept as a single instance so ensureHelpOverlayState can compare it by identity with the
     * fragment already in the container.
     */
    internal val hierarchyFragment: HierarchyFragment = HierarchyFragment()
    /**
     * Reused in the same way as hierarchyFragment, and told before each display whether the empty
     * folder can be left upward.
     */
    private val noFilesFragment = NoFilesFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHeaderColor(resources.getColor(R.color.green))
        findViewById<TextView>(R.id.header_title).text = "[Root]"

        // Must be set before the first showDir, because showDir falls back to defaultDir and
        // computes the header path from it.
        hierarchyOperations.defaultDir = filesDir

        // Registered ahead of the setup check. This keeps the lateinit receiver initialised for
        // the unregister call in onDestroy.
        registerReceivers()

        val pSettings = PreferenceManager.getDefaultSharedPreferences(this)
        val setupComplete = pSettings.getBoolean("INIT_DONE", false)

        // Until setup stores INIT_DONE as true, the activity only hands off to SetupActivity and
        // closes. No sync is scheduled and no folder is shown.
        if (!setupComplete) {
            val intent = Intent(this, SetupActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            SyncHelper.scheduleSync(this)

            setupButtons()

            hierarchyOperations.showDir(filesDir)

            // SYNC_TIME_STAT is also read by hasNoSync. Here a missing value just shows "N/A".
            val lastSyncTime = pSettings.getString("SYNC_TIME_STAT", "N/A")
            findViewById<TextView>(R.id.header_subtitle).text = "Last sync: $lastSyncTime"
        }
    }

    /**
     * Home always jumps back to filesDir, whatever folder is open.
     */
    private fun setupButtons() {
        findViewById<ImageButton>(R.id.btn_home).setOnClickListener {
            hierarchyOperations.showDir(filesDir)
        }

        findViewById<ImageButton>(R.id.btn_log).setOnClickListener {
            Toast.makeText(this, "Unimplemented yet", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each button carries one of three group strings. GROUP_SELECTION marks the actions that work
     * on the current selection, and onSelectionChange calls switchMode when the selection becomes
     * empty or non-empty.
     */
    override fun getBottomButtons(): Array<Btn> {
        return arrayOf(
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_select_all
                override fun getIconRes(): Int = R.drawable.ic_checklist
                override fun getGroup(): String = GROUP_DEFAULT
                override fun click(): (View) -> Unit = {
                    hierarchyOperations.selectAll()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_new_file
                override fun getIconRes(): Int = R.drawable.ic_new_file
                override fun getGroup(): String = GROUP_DEFAULT
                override fun click(): (View) -> Unit = {
                    newFile()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_new_folder
                override fun getIconRes(): Int = R.drawable.ic_new_folder
                override fun getGroup(): String = GROUP_DEFAULT
                override fun click(): (View) -> Unit = {
                    newFolder()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_deselect_all
                override fun getIconRes(): Int = R.drawable.ic_checklist
                override fun getGroup(): String = GROUP_SELECTION
                override fun click(): (View) -> Unit = {
                    deselectAll()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_bulk_copy
                override fun getIconRes(): Int = R.drawable.ic_copy
                override fun getGroup(): String = GROUP_SELECTION
                override fun click(): (View) -> Unit = {
                    hierarchyOperations.bulkCopy()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_bulk_move
                override fun getIconRes(): Int = R.drawable.ic_move
                override fun getGroup(): String = GROUP_SELECTION
                override fun click(): (View) -> Unit = {
                    hierarchyOperations.bulkMove()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_bulk_delete
                override fun getIconRes(): Int = R.drawable.ic_delete
                override fun getGroup(): String = GROUP_SELECTION
                override fun click(): (View) -> Unit = {
                    bulkDelete()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_git_sync
                override fun getIconRes(): Int = R.drawable.ic_git_sync
                override fun getGroup(): String = GROUP_ALWAYS
                // The item index that the dialog passes in as "which" follows the order of
                // gitActions. Reordering or inserting a label means updating the when branches to
                // match.
                override fun click(): (View) -> Unit = {
                    val gitActions = arrayOf("Trigger sync", "Manual commit", "x_x Auto-commit settings",
                        "Change git ident", "Change repo credentials", "Change upstream")
                    AlertDialog.Builder(this@HierarchyActivity)
                        .setTitle("Git actions")
                        .setItems(gitActions) { _, which ->
                            when (which) {
                                0 -> GitOpsService.sync(this@HierarchyActivity)
                                1 -> Dialogs.manualCommit(this@HierarchyActivity)
                                2 -> Dialogs.setupAutocommit(this@HierarchyActivity)
                                3 -> Dialogs.setupGitIdent(this@HierarchyActivity)
                                4 -> Dialogs.setupRepoCredentials(this@HierarchyActivity)
                                5 -> Dialogs.changeUpstream(this@HierarchyActivity)
                            }
                        }.show()
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.btn_git_hist
                override fun getIconRes(): Int = R.drawable.ic_history
                override fun getGroup(): String = GROUP_ALWAYS
                override fun click(): (View) -> Unit = {
                    Dialogs.gitHistory(this@HierarchyActivity)
                }
            },
            object : Btn() {
                override fun getLabelRes(): Int = R.string.users_manual
                override fun getIconRes(): Int = R.drawable.ic_help
                override fun getGroup(): String = GROUP_ALWAYS
                override fun click(): (View) -> Unit = {
                    val intent = Intent(this@HierarchyActivity, ManualActivity::class.java)
                    startActivity(intent)
                }
            },
        )

    }

    private fun registerReceivers() {
        // Every event first runs ensureHelpOverlayState, so the container can move off the
        // sync-in-progress fragment once a sync has stored its time.
        gitEventsReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                ensureHelpOverlayState()

                when (intent.action) {
                    GitOps.BROADCAST_FINISHED -> {
                        // Stores the new last-sync time first, then reloads the listing, because
                        // the sync may have changed files on disk.
                        GitOps.updateLastSyncTime(this@HierarchyActivity)
                        hierarchyOperations.reload()
                    }
                    GitOps.BROADCAST_CONFLICT -> {
                        uiSyncStatus(intent.getStringExtra("message")!!)
                    }
                    GitOps.BROADCAST_ERROR -> {
                        // The error extra is expected to hold a GitOps.SyncFail. Any other payload
                        // makes this cast throw.
                        resolveSyncFail(intent.getSerializableExtra("error") as GitOps.SyncFail)
                    }
                    GitOps.BROADCAST_STATUS -> {
                        uiSyncStatus(intent.getStringExtra("message")!!)
                    }
                    GitOps.BROADCAST_PULLED -> {
                        hierarchyOperations.reload()
                    }
                }
            }
        }

        // Only these five GitOps actions reach onReceive. An action added to the when block also
        // needs an addAction here.
        val gitEventsFilter = IntentFilter()
        gitEventsFilter.addAction(GitOps.BROADCAST_STATUS)
        gitEventsFilter.addAction(GitOps.BROADCAST_ERROR)
        gitEventsFilter.addAction(GitOps.BROADCAST_PULLED)
        gitEventsFilter.addAction(GitOps.BROADCAST_CONFLICT)
        gitEventsFilter.addAction(GitOps.BROADCAST_FINISHED)
        registerReceiver(gitEventsReceiver, gitEventsFilter)
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in registerReceivers. The receiver is removed
        // before the base class tears down.
        unregisterReceiver(gitEventsReceiver)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Folder navigation only takes over Back while the file list is on screen. With the
        // empty-folder or sync overlay showing, Back behaves as usual.
        if (fragmentManager.findFragmentById(R.id.container) is HierarchyFragment) {
            val handled = hierarchyOperations.onBackPressed()

            // False means the current folder's parent is outside defaultDir, so Back falls through
            // to the default behaviour.
            if (!handled) super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * A missing SYNC_TIME_STAT means no sync has ever recorded a time. resolveSyncFail writes an
     * error text into it so this turns false after a failed first sync.
     */
    private fun hasNoSync() : Boolean {
        val pSettings = PreferenceManager.getDefaultSharedPreferences(this)
        val syncTimeStat = pSettings.getString("SYNC_TIME_STAT", null)
        println("STS $syncTimeStat")
        return syncTimeStat == null
    }

    fun ensureHelpOverlayState() {
        // Dot-prefixed entries don't count. A folder that holds only .git is treated as empty.
        val hasFiles = hierarchyOperations.currDir.listFiles().orEmpty().filterNot { it.name.startsWith(".") }.isNotEmpty()

        val desiredFragment: Fragment

        // Checks run in priority order. The never-synced state wins over an empty folder, and the
        // empty folder wins over the list.
        if (hasNoSync()) {
            // A new instance each time, so it never matches the current fragment and the replace
            // below runs on every call in this state.
            desiredFragment = SyncInProgressFragment()
        } else if (!hasFiles) {
            val canGoUp = hierarchyOperations.canGoUp()
            // canGoUp reads currentDir directly, so this branch expects showDir to have run at
            // least once.
            noFilesFragment.setGoUp(canGoUp)
            desiredFragment = noFilesFragment
        } else {
            desiredFragment = hierarchyFragment
        }

        // Compares by identity. When the wanted fragment is already shown, no transaction is made.
        if (desiredFragment !=  fragmentManager.findFragmentById(R.id.container)) {
            // commitAllowingStateLoss lets the swap go through even after the activity state was
            // saved, for example when a broadcast arrives in the background.
            fragmentManager.beginTransaction().replace(R.id.container, desiredFragment).commitAllowingStateLoss()
        }
    }

    /**
     * Takes the list of selected files and updates the bottom-bar mode and the label. For example,
     * one file gives "a.txt selected", three give "3 files selected", and an empty list turns
     * selection mode off.
     */
    private fun onSelectionChange(files: List<File>) {
        switchMode(files.isNotEmpty())

        if (files.size == 1) setSelectionModeLabel("${files[0].name} selected")
        else setSelectionModeLabel("${files.size} files selected")
    }

    private fun onDirectoryChange(dirname: String) {
        // The path comes from showDir relative to defaultDir. For example "/notes/a" gives the
        // title "[Root]/notes/a", and the root gives "[Root]/".
        findViewById<TextView>(R.id.header_title).text = "[Root]$dirname"

        ensureHelpOverlayState()
    }

    /**
     * The overlay is fixed first and the listing reloaded after. Both are needed after any file
     * change, since the folder may have become empty or non-empty.
     */
    internal fun reloadView() {
        ensureHelpOverlayState()
        hierarchyOperations.reload()
    }

    private fun viewFile(file: File) {
        // The extension is the text after the last dot, compared case-sensitively. "notes.md"
        // gives "md", "README" gives null and "A.TXT" gives "TXT", which goes to the external
        // viewer.
        val dotIndex = file.name.lastIndexOf(".")
        val ext = if (dotIndex==-1) null
        else file.name.substring(dotIndex+1)

        val intent = when (ext) {
            "txt" -> TextEditorActivity.getIntent(this, file)
            "md" -> TextEditorActivity.getIntent(this, file)
            else -> viewExternalIntent(file)
        }

        // startActivity throws when no app can handle the intent. The exception becomes a toast
        // instead of a crash.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "There's no app to open " + file.name, Toast.LENGTH_SHORT).show()
        }
    }

    private fun viewExternalIntent(f: File): Intent {
        val auth = "com.pridavio.gitdesktop.fileprovider"
        // The authority string has to match the one the file provider is registered under. The
        // non-null assertion throws if getUriForFile returns null.
        val uri = FileProvider.getUriForFile(this, auth, f)!!
        val mime = contentResolver.getType(uri)

        val browserIntent = Intent()
        browserIntent.action = Intent.ACTION_VIEW
        browserIntent.setDataAndType(uri, mime)
        // Assigning flags replaces any earlier flags with read permission on the URI. addFlags
        // then adds NEW_TASK without dropping it.
        browserIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return browserIntent
    }

    // Wraps a path in single quotes so the shell treats it as one literal argument
    private fun shellQuote(path: String): String = "'" + path.replace("'", "'\\''") + "'"

    /**
     * Prefixes the message with the local time in 24-hour form, for example "14:05 Pushing".
     */
    fun uiSyncStatus(status: String) {
        val fmt = SimpleDateFormat("HH:mm")
        val date = Date(System.currentTimeMillis())
        val dateStr = fmt.format(date)
        findViewById<TextView>(R.id.header_subtitle).text = "$dateStr $status"
    }

    /**
     * Each SyncFail value gets its own dialog. TRANSPORT_ERROR and INVALID_REMOTE also store an
     * error text as the sync time.
     */
    fun resolveSyncFail(reason: GitOps.SyncFail) {
        when (reason) {
            GitOps.SyncFail.TRANSPORT_ERROR -> {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                // Storing a value here makes hasNoSync false. The ensureHelpOverlayState call that
                // follows can then leave the sync-in-progress overlay and show the header text.
                prefs.edit().putString("SYNC_TIME_STAT", "Error: invalid remote").apply()
                ensureHelpOverlayState()

                AlertDialog.Builder(this).setTitle("Transport error")
                    .setMessage("Looks like we're unable to connect to repo. Please check that you have internet access, " +
                            "and repo url, username and password are valid.")
                    .setNegativeButton("Ok", null).show()
            }
            GitOps.SyncFail.NETWORK_ERROR -> {
                AlertDialog.Builder(this).setTitle("Unable connect to host")
                    .setMessage("It seems that we're unable connect to repo host. " +
                            "No internet or networking error?")
                    .setNegativeButton("Ok", null).show()
            }
            GitOps.SyncFail.UNAUTHORIZED -> {
                AlertDialog.Builder(this).setTitle("Error: not authorized")
                    .setMessage("It seems that credentials you provided does not allow to interact " +
                            "with remote repo. Try change repo credentials in sync menu.")
                    .setNegativeButton("Ok", null).show()
            }
            GitOps.SyncFail.LOCKED_INDEX -> {
                AlertDialog.Builder(this)
                    .setMessage(".git/index is locked. Do you want to force unlock it?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes") { dialog, which ->
                        GitOps.forceDeleteIndexLock(this)
                        // Only the status line changes. The sync is not started again, and the
                        // user has to trigger it.
                        uiSyncStatus("Unlocked. You may now try again")
                    }
                    .show()
            }
            GitOps.SyncFail.INVALID_REMOTE -> {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                prefs.edit().putString("SYNC_TIME_STAT", "Error: invalid remote").apply()
                ensureHelpOverlayState()

                // Choosing Yes opens the same upstream dialog as the git actions menu.
                AlertDialog.Builder(this).setTitle("Invalid remote URL")
                    .setMessage("It seems that url you provided is wrong. Do you want to change it now?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes") { dialog, which ->
                        Dialogs.changeUpstream(this)
                    }.show()
            }
        }
    }

    fun deselectAll() {
        hierarchyOperations.deselectAll()
    }

    /**
     * The new file is created in the folder now shown, under the name typed into the dialog.
     */
    fun newFile() {
        val input = EditText(this)
        input.hint = "filename.txt"

        AlertDialog.Builder(this).setTitle("Create new file").setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Ok") { _, _ ->
                val file = File(hierarchyOperations.currDir, input.text.toString())

                // createNewFile returns false when the name already exists. Exceptions, such as a
                // missing parent folder for a name like "a/b.txt", are also turned into false, so
                // both cases end in the toast.
                val created = try { file.createNewFile() } catch (e: Exception) { e.printStackTrace(); false }
                // Reloads before opening the file, so the list already shows it after the user
                // returns from the viewer.
                reloadView()
                if (created) viewFile(file)
                else Toast.makeText(this, "Unable to create file!", Toast.LENGTH_LONG).show()
            }.show()
    }

    fun newFolder() {
        val input = EditText(this)
        input.hint = "folder_name"

        AlertDialog.Builder(this).setTitle("Create new folder").setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Ok") { _, _ ->
                val folder = File(hierarchyOperations.currDir, input.text.toString())

                // mkdirs creates every missing folder, so "a/b" creates both levels. It returns
                // false when the folder already exists, which also shows the toast.
                val created = try { folder.mkdirs() } catch (e: Exception) { e.printStackTrace(); false }
                if (!created) Toast.makeText(this, "Unable to create folder!", Toast.LENGTH_LONG).show()
                reloadView()
            }.show()
    }

    fun bulkDelete() {
        // Everything from confirmation to the shell command runs inside the Yes handler. Choosing
        // No changes nothing.
        AlertDialog.Builder(this).setMessage("Do you really want delete selected files?")
            .setNegativeButton("No", null)
            .setPositiveButton("Yes") { dialog, which ->
                val progress = AlertDialog.Builder(this).setMessage("Removing").setCancelable(false).show()

                // Builds one operand per selected file, each one quoted. For example, two files
                // give " '/x/a b' '/x/c'", so spaces and quotes in names stay inside one argument.
                var args = ""
                for (file in hierarchyFragment.getSelected())
                    args += " " + shellQuote(file.absolutePath)

                // The callback deselects before reloading so that showDir does not carry deleted
                // paths into the fragment's selection. The progress dialog is dismissed last because
                // it is not cancelable.
                ShellHelper.execAsync("rm -rf $args", this) {
                    deselectAll()
                    reloadView()
                    progress.dismiss()
                }
            }.show()

    }

    /**
     * An inner class, so it can reach the activity's filesDir, its fragments and the private
     * callbacks such as viewFile and onDirectoryChange.
     */
    inner class HierarchyOperations {
        var defaultDir: File? = null
        /**
         * Null until the first showDir. Code that dereferences it with !! relies on that first
         * call having run.
         */
        var currentDir: File? = null
        /**
         * A null-safe view of the current folder that falls back to filesDir, used where no
         * navigation has to happen.
         */
        val currDir: File get() = currentDir ?: filesDir
        private val hiddenFilter = { file: File ->
            !file.name.startsWith(".")
        }

        fun reload() {
            // Passing a null currentDir makes showDir fall back to defaultDir.
            showDir(currentDir)
        }

        fun canGoUp(): Boolean {
            // The trailing separator makes this true only for folders strictly below filesDir. For
            // example, files/notes gives true, while files itself and its parent give false.
            val appRoot = filesDir!!.canonicalPath + File.separator
            return currentDir!!.canonicalPath.startsWith(appRoot)
        }

        /**
         * With nothing shown yet, this opens filesDir instead of a parent.
         */
        fun goUp() {
            if (currentDir != null) {
                showDir(currentDir!!.parentFile)
            } else {
                showDir(filesDir)
            }
        }

        fun showDir(dir: File?) {
            // A non-null argument always becomes the current folder. Null keeps the current
            // folder, or uses defaultDir if nothing was shown yet.
            if (dir != null) {
                currentDir = dir
            } else if (currentDir == null) {
                currentDir = defaultDir
            }

            val canGoUp = canGoUp()
            // The "up" entry is offered only when canGoUp holds, so the list never leads above
            // filesDir.
            val upperFile = if (canGoUp && currentDir != null) {
                currentDir!!.parentFile
            } else {
                null
            }
            // Dot-prefixed entries such as .git are filtered out. A folder that is gone, e.g.
            // removed by a pull, lists as empty.
            val items = currentDir?.listFiles().orEmpty().filter(hiddenFilter).toTypedArray()

            // Keeps only selected files whose parent path string equals the current folder. For
            // example, with /f/notes open, "/f/notes/a.md" stays and "/f/b.md" is dropped.
            val prevSelection = hierarchyFragment.getSelectedFiles()
            val filteredSelection = ArrayList<File>()

            for (selFile in prevSelection) {
                val parent = selFile.parent
                if (parent == currentDir!!.absolutePath) {
                    filteredSelection.add(selFile)
                }
            }

            hierarchyFragment.setItems(upperFile, items, filteredSelection)

            if (!canGoUp) {
                onDirectoryChange("/")
            } else {
                // Cuts off the defaultDir prefix. For example, defaultDir "/d/files" and current
                // "/d/files/notes/a" give "/notes/a".
                val path = currentDir!!.canonicalPath.substring(defaultDir!!.canonicalPath.length)
                onDirectoryChange(path)
            }
        }

        /**
         * Keeps the fragment's selection mode and the activity's bottom bar and label in step for
         * one selection list.
         */
        fun onSelectionChange(files: ArrayList<File>) {
            val selectionModeActive = files.isNotEmpty()
            hierarchyFragment.setSelectionMode(selectionModeActive)

            this@HierarchyActivity.onSelectionChange(files)
        }

        fun onFileClick(file: File) {
            if (file.isDirectory) {
                showDir(file)
            } else {
                viewFile(file)
            }
        }

        /**
         * Changes the fragment's selection list in place, fills it with every visible entry of the
         * current folder, then reloads so the list shows the new state.
         */
        fun selectAll() {
            hierarchyFragment.getSelectedFiles().clear()
            val items = (currentDir ?: defaultDir!!).listFiles().orEmpty().filter(hiddenFilter)

            hierarchyFragment.getSelectedFiles().addAll(items)

            onSelectionChange(hierarchyFragment.getSelectedFiles())
            reload()
        }

        fun deselectAll() {
            hierarchyFragment.getSelectedFiles().clear()

            onSelectionChange(hierarchyFragment.getSelectedFiles())
            reload()
        }

        /**
         * Returns true when Back moved one folder up. For example, files/notes goes to files,
         * while files itself returns false because its parent lies outside defaultDir.
         */
        fun onBackPressed(): Boolean {
            if (currentDir == null || defaultDir == null) return false

            val parentPath = currentDir!!.parent ?: return false
            // This is a prefix test on the absolute path text, unlike canGoUp, which uses
            // canonical paths.
            if (parentPath.startsWith(defaultDir!!.absolutePath)) {
                showDir(File(parentPath))
                return true
            }

            return false
        }

        fun fileRename(file: File) {
            val input = EditText(this@HierarchyActivity)
            input.setText(file.name)

            val ad = AlertDialog.Builder(this@HierarchyActivity)
                .setTitle("Rename ${file.name}").setView(input)
                .setNegativeButton("Cancel", null)

            ad.setPositiveButton("Confirm") { _, _ ->
                val fname = input.text.toString().trim()
                if (fname.isEmpty()) {
                    Toast.makeText(this@HierarchyActivity, "Name cannot be empty", Toast.LENGTH_SHORT).show()
                } else if (fname.contains("/")) {
                    Toast.makeText(this@HierarchyActivity, "No slashes please", Toast.LENGTH_SHORT).show()
                } else {
                    // The Boolean that renameTo returns is not used. The view reloads in both
                    // cases.
                    file.renameTo(File(file.parentFile, fname))
                    reloadView()
                }
            }.show()
        }

        /**
         * Asks for confirmation with the word "file" or "folder" to match the entry, then removes
         * it recursively with rm -rf while a progress dialog that cannot be dismissed stays up.
         */
        fun fileDelete(file: File) {
            val fileOrFolder = if (file.isDirectory) "folder" else "file"
            val ad = AlertDialog.Builder(this@HierarchyActivity)
                .setMessage("Delete $fileOrFolder ${file.name}?").setNegativeButton("No", null)

            ad.setPositiveButton("Yes") { dialog, which ->
                val progress = AlertDialog.Builder(this@HierarchyActivity)
                    .setMessage("Removing").setCancelable(false).show()
                // The path is quoted the same way as in bulkDelete. The callback reloads before
                // dismissing the dialog, and the selection is left as it is.
                ShellHelper.execAsync("rm -rf ${shellQuote(file.absolutePath)}", this@HierarchyActivity) {
                    reloadView()
                    progress.dismiss()
                }
            }.show()

        }

        fun bulkCopy() {
            // The folder picker opens at the folder now shown. The copy runs only from the
            // callback that receives the chosen folder.
            FileChooser.pickFolder(this@HierarchyActivity, "Copy to: ", currDir, { folder ->
                val progress = AlertDialog.Builder(this@HierarchyActivity).setMessage("Copying").setCancelable(false).show()

                var args = ""
                for (file in hierarchyFragment.getSelected())
                    // Canonical paths are used, so symbolic links in the selection resolve to
                    // their targets before cp receives them.
                    args += " " + shellQuote(file.canonicalPath)

                // "-n" makes cp skip targets that already exist in the chosen folder; "-r" copies
                // selected folders with their contents.
                ShellHelper.execAsync("cp -r -n $args ${shellQuote(folder.canonicalPath)}", this@HierarchyActivity) {
                    // Clears the selection before reloading, as in bulkDelete. The copied files
                    // stay where they were, and the list should no longer show them as selected.
                    deselectAll()
                    reloadView()
                    progress.dismiss()
                }
            }) {}
        }

        fun bulkMove() {
            // Works like bulkCopy but runs mv. Moving needs no recursive flag for folders.
            FileChooser.pickFolder(this@HierarchyActivity, "Move to: ", currDir, { folder ->
                val progress = AlertDialog.Builder(this@HierarchyActivity).setMessage("Moving").setCancelable(false).show()

                var args = ""
                for (file in hierarchyFragment.getSelected())
                    args += " " + shellQuote(file.canonicalPath)

                // "-n" makes mv skip any name that already exists in the target, so those selected
                // items stay in place.
                ShellHelper.execAsync("mv -n $args ${shellQuote(folder.canonicalPath)}", this@HierarchyActivity) {
                    deselectAll()
                    reloadView()
                    progress.dismiss()
                }
            }) {}
        }
    }

}
