/*
 * Lists the scans stored on the device for one building and lets the user create, open, delete and
 * upload them. onCreate reads the building ID from the intent, binds the views and gives
 * ScansAdapter row callbacks that lead back into this class. loadLocalScans reads storage on a
 * background thread and then, on the UI thread, refills the shared scans list the adapter was
 * given and switches between loading, list and empty layouts. Uploading is a chain of steps: fetch
 * the auth token, check the server, optionally find an alternative ID, then upload with a progress
 * dialog. Each coroutine step is stored in currentUploadJob so Cancel and onDestroy can stop it.
 */
package com.zenrotia.arofficenavscanner

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.core.Amplify
import com.google.gson.Gson
import com.zenrotia.arofficenavscanner.adapters.ScansAdapter
import com.zenrotia.arofficenavscanner.models.ScanStats
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager
import com.zenrotia.arofficenavscanner.upload.ScanUploadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen for one building ID taken from the launching intent; every storage, upload and navigation
 * call below passes that ID on.
 */
class ScansListActivity : ComponentActivity() {

    companion object {
        private const val TAG = "ScansListActivity"
    }

    /**
     * All view fields are bound in initializeViews; reading any of them earlier throws
     * UninitializedPropertyAccessException, so nothing that touches a view may run before that
     * call.
     */
    private lateinit var buildingNameHeader: TextView
    private lateinit var buildingIdHeader: TextView
    private lateinit var backButton: Button
    private lateinit var addScanLayout: LinearLayout
    private lateinit var scanIdInput: EditText
    private lateinit var createScanButton: Button
    private lateinit var loadingLayout: LinearLayout
    private lateinit var scansRecyclerView: RecyclerView
    private lateinit var emptyStateLayout: LinearLayout
    private lateinit var errorStateLayout: LinearLayout
    private lateinit var errorTitleText: TextView
    private lateinit var errorMessageText: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Empty only until onCreate reads the extra; onCreate finishes the activity before any view
     * setup when it stays empty.
     */
    private var buildingId: String = ""
    private var buildingName: String = ""
    /**
     * Mutated in place with clear and addAll rather than reassigned, so the list object given to
     * ScansAdapter stays the one this class updates. It is only written inside runOnUiThread and
     * read from click handlers, both on the main thread.
     */
    private val scans = mutableListOf<ScanStats>()
    private lateinit var scansAdapter: ScansAdapter
    private val gson = Gson()
    /**
     * Holds whichever coroutine was launched last: the existence check, the ID search or the
     * upload itself. The progress dialog's Cancel button and onDestroy cancel it, and the upload
     * coroutine resets it to null in its finally block.
     */
    private var currentUploadJob: Job? = null

    data class ScansResponse(
        val type: String,
        val success: Boolean,
        val scanList: List<ScanStats>,
        val message: String
    )

    /**
     * Order matters here: the extras are read and checked before initializeViews, because the
     * header texts and the adapter need buildingId and buildingName, and the early return leaves
     * every lateinit view unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scans_list)
        
        // Configure status bar for light background (black icons)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            window.statusBarColor = android.graphics.Color.WHITE
        } else {
            // Android 10 and below
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = android.graphics.Color.WHITE
        }
        
        // Get data from intent
        buildingId = intent.getStringExtra("building_id") ?: ""
        buildingName = intent.getStringExtra("building_name") ?: "Unknown Building"
        
        if (buildingId.isEmpty()) {
            Toast.makeText(this, "Error: No building ID provided", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        /**
         * Views must be bound before the adapter and listeners are set up, and loadLocalScans
         * starts with showLoading, which touches the views.
         */
        initializeViews()
        setupRecyclerView()
        setupClickListeners()
        loadLocalScans()
    }

    private fun initializeViews() {
        buildingNameHeader = findViewById(R.id.buildingNameHeader)
        buildingIdHeader = findViewById(R.id.buildingIdHeader)
        backButton = findViewById(R.id.backButton)
        addScanLayout = findViewById(R.id.addScanLayout)
        scanIdInput = findViewById(R.id.scanIdInput)
        createScanButton = findViewById(R.id.createScanButton)
        loadingLayout = findViewById(R.id.loadingLayout)
        scansRecyclerView = findViewById(R.id.scansRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        errorStateLayout = findViewById(R.id.errorStateLayout)
        errorTitleText = findViewById(R.id.errorTitleText)
        errorMessageText = findViewById(R.id.errorMessageText)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        
        // Set building info
        buildingNameHeader.text = buildingName
        buildingIdHeader.text = buildingId
    }

    /**
     * Each row action leads back into this activity: select opens the camera screen, delete asks
     * for confirmation first, and upload starts the token, existence check and upload chain.
     */
    private fun setupRecyclerView() {
        scansAdapter = ScansAdapter(
            context = this,
            buildingId = buildingId,
            scans = scans,
            onSelectScanClick = { scan -> selectScan(scan) },
            onDeleteScanClick = { scan -> showDeleteConfirmation(scan) },
            onUploadScanClick = { scan -> uploadScan(scan) }
        )
        scansRecyclerView.layoutManager = LinearLayoutManager(this)
        scansRecyclerView.adapter = scansAdapter
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }
        
        // A pull-to-refresh reload ends in loadLocalScans' UI callback, which turns the spinner
        // off again.
        swipeRefreshLayout.setOnRefreshListener {
            loadLocalScans()
        }
        
        createScanButton.setOnClickListener {
            createScan()
        }
    }

    /**
     * Storage is read on a plain thread, and a fresh list is built there. That list is only
     * swapped into scans on the UI thread, so the adapter never sees a half-built list. A scan
     * whose frames folder is missing or empty, or throws while being read, is still listed with
     * only its id, so it stays selectable and deletable.
     */
    private fun loadLocalScans() {
        // Hides the list and the add-scan row while storage is being read.
        showLoading()
        
        // Run on background thread
        Thread {
            // Only the IDs returned here become rows; the loop below adds exactly one ScanStats
            // per ID, whatever happens while reading its frames.
            val scanIds = LocalStorageManager.getScansWithPendingData(this, buildingId)
            val scanStatsList = mutableListOf<ScanStats>()
            
            scanIds.forEach { scanId ->
                try {
                    val framesDir = LocalStorageManager.getFramesDir(this, buildingId, scanId)
                    val frameCount = LocalStorageManager.getFrameCount(this, buildingId, scanId)
                    
                    // Size and duration are filled in only when the folder exists and holds at
                    // least one frame; otherwise the row falls back to the id-only ScanStats.
                    if (framesDir.exists() && frameCount > 0) {
                        // Calculate total size
                        val sizeBytes = framesDir.listFiles()?.sumOf { file ->
                            file.length()
                        } ?: 0L
                        
                        // Calculate duration (assuming 30 frames per second capture rate)
                        val durationSeconds = frameCount / 30
                        
                        // Duration is whole seconds by integer division at 30 frames per second,
                        // so 95 frames gives 3 s and 29 frames gives 0 s. Size sums only the
                        // entries directly inside framesDir, because listFiles is not recursive. A
                        // null from listFiles counts as 0 bytes.
                        val scanStats = ScanStats(
                            id = scanId,
                            frames = frameCount,
                            durationSeconds = durationSeconds,
                            sizeBytes = sizeBytes
                        )
                        scanStatsList.add(scanStats)
                    } else {
                        // Scan exists but has no frames - still show it
                        scanStatsList.add(ScanStats(id = scanId))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading scan $scanId: ${e.message}", e)
                    // An exception for one scan does not stop the loop; that scan still gets an
                    // id-only row.
                    scanStatsList.add(ScanStats(id = scanId))
                }
            }
            
            // Update UI on main thread
            runOnUiThread {
                // The spinner is switched off on every reload, including those not started by a
                // pull.
                swipeRefreshLayout.isRefreshing = false
                scans.clear()
                scans.addAll(scanStatsList)
                
                // Picks the layout state from the refilled list. Both branches call
                // notifyDataSetChanged, so the adapter redraws either way.
                if (scans.isEmpty()) {
                    showEmptyState()
                } else {
                    showScans()
                }
                Log.d(TAG, "Loaded ${scans.size} scans from local storage")
            }
        }.start()
    }
    
    /**
     * Checks the typed ID, then gets the scan folder from storage and reports success only if it
     * then exists as a directory. The reload afterwards is what makes the new scan appear as a
     * row.
     */
    private fun createScan() {
        val scanName = scanIdInput.text.toString().trim()
        
        // Validation
        if (scanName.isEmpty()) {
            // The input is trimmed first, so "  Lobby2 " is accepted as "Lobby2", while an input
            // of only spaces ends here.
            Toast.makeText(this, "Please enter a scan ID", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Check if scan ID contains only alphanumeric characters
        if (!scanName.matches(Regex("^[a-zA-Z0-9]+$"))) {
            // ^[a-zA-Z0-9]+$ admits only ASCII letters and digits: "Lobby2" passes, while
            // "lobby-2", "lobby 2" and accented letters fail.
            Toast.makeText(this, "Scan ID must contain only letters and numbers (no spaces or special characters)", Toast.LENGTH_LONG).show()
            return
        }
        
        // Check if scan ID already exists
        if (scans.any { it.id == scanName }) {
            // The comparison is case-sensitive and only checks rows already loaded, so "lobby" and
            // "Lobby" can both be created.
            Toast.makeText(this, "Scan ID already exists. Please use a unique ID.", Toast.LENGTH_LONG).show()
            return
        }
        
        // Create scan directory (this creates the scan structure)
        val scanDir = LocalStorageManager.getScanDir(this, buildingId, scanName)
        
        // Verify creation
        if (scanDir.exists() && scanDir.isDirectory) {
            // A path that exists but is a file counts as a failure and goes to the else branch.
            Log.d(TAG, "Scan directory ready: ${scanDir.absolutePath}")
            
            // Clear input
            scanIdInput.text.clear()
            
            // Show success message
            Toast.makeText(this, "Scan created! Tap it to start capturing.", Toast.LENGTH_SHORT).show()
            
            // Reload scans
            loadLocalScans()
        } else {
            Toast.makeText(this, "Failed to create scan directory", Toast.LENGTH_SHORT).show()
            Log.e(TAG, "Directory creation failed: ${scanDir.absolutePath}")
        }
    }
    
    /**
     * Deletion starts only from the positive button; Cancel, or dismissing the dialog any other
     * way, leaves the scan untouched.
     */
    private fun showDeleteConfirmation(scan: ScanStats) {
        val durationText = formatDuration(scan.durationSeconds)
        val sizeText = formatBytes(scan.sizeBytes)
        
        AlertDialog.Builder(this)
            .setTitle("Delete Scan")
            .setMessage("Are you sure you want to delete scan \"${scan.id}\" ($durationText, $sizeText)? This action cannot be undone.")
            .setPositiveButton("Delete") { dialog, _ ->
                deleteScan(scan)
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }
    
    /**
     * Deletion runs off the main thread. A false result and an exception are reported differently:
     * false still reloads the list, while an exception only shows a toast and leaves the list as
     * it was.
     */
    private fun deleteScan(scan: ScanStats) {
        // Show toast immediately
        Toast.makeText(this, "Deleting scan...", Toast.LENGTH_SHORT).show()
        
        // Run on background thread to avoid blocking UI with large file deletions
        Thread {
            try {
                val success = LocalStorageManager.deleteScanDirectory(this, buildingId, scan.id)
                
                // Update UI on main thread
                runOnUiThread {
                    if (success) {
                        // The size in the message is sizeBytes from the last list load, not a
                        // fresh measurement of what was removed.
                        val sizeText = formatBytes(scan.sizeBytes)
                        Toast.makeText(this, "Scan '${scan.id}' deleted ($sizeText removed)", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "Successfully deleted scan: ${scan.id} from building: $buildingId")
                    } else {
                        Toast.makeText(this, "Failed to delete scan (already deleted?)", Toast.LENGTH_SHORT).show()
                        Log.w(TAG, "Scan deletion returned false for: ${scan.id}")
                    }
                    // Reload scans list
                    loadLocalScans()
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting scan ${scan.id} from building $buildingId", e)
                
                // Update UI with error on main thread
                runOnUiThread {
                    Toast.makeText(this, "Failed to delete scan: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }


    /**
     * showLoading, showEmptyState, showScans and showError each set all five containers, so no
     * visibility carries over from the previous state.
     */
    private fun showLoading() {
        loadingLayout.visibility = View.VISIBLE
        addScanLayout.visibility = View.GONE
        swipeRefreshLayout.visibility = View.GONE
        emptyStateLayout.visibility = View.GONE
        errorStateLayout.visibility = View.GONE
    }

    /**
     * Keeps the add-scan row and the refresh container visible so that, with no scans, the user
     * can still create one or pull to refresh.
     */
    private fun showEmptyState() {
        loadingLayout.visibility = View.GONE
        addScanLayout.visibility = View.VISIBLE  // Show Add Scan section
        swipeRefreshLayout.visibility = View.VISIBLE  // Keep SwipeRefresh visible
        emptyStateLayout.visibility = View.VISIBLE  // Show empty state message
        errorStateLayout.visibility = View.GONE
        
        // Update adapter
        scansAdapter.notifyDataSetChanged()
    }

    private fun showScans() {
        loadingLayout.visibility = View.GONE
        addScanLayout.visibility = View.VISIBLE  // Keep Add Scan section visible
        swipeRefreshLayout.visibility = View.VISIBLE
        emptyStateLayout.visibility = View.GONE
        errorStateLayout.visibility = View.GONE
        
        // Update adapter
        scansAdapter.notifyDataSetChanged()
    }

    private fun showError(title: String, message: String) {
        loadingLayout.visibility = View.GONE
        addScanLayout.visibility = View.GONE
        swipeRefreshLayout.visibility = View.GONE
        emptyStateLayout.visibility = View.GONE
        errorStateLayout.visibility = View.VISIBLE
        
        errorTitleText.text = title
        errorMessageText.text = message
    }

    /**
     * Passes the building, the scan ID and the frame count loaded for this row. When the camera
     * screen returns, onResume reloads the list.
     */
    private fun selectScan(scan: ScanStats) {
        Log.d(TAG, "Selected scan: ${scan.id}")
        Log.d(TAG, "Passing to CameraActivity - buildingId: $buildingId, buildingName: $buildingName, scanId: ${scan.id}")
        
        // Navigate to camera activity for scanning
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("building_id", buildingId)
        intent.putExtra("building_name", buildingName)
        intent.putExtra("scan_id", scan.id)
        intent.putExtra("scan_frames", scan.frames)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // An upload, or its check, still running would show its dialogs on this destroyed window
        currentUploadJob?.cancel()
        Log.d(TAG, "ScansListActivity destroyed")
    }

    /**
     * onResume also runs right after onCreate, so the first display of the screen calls
     * loadLocalScans from both methods.
     */
    override fun onResume() {
        super.onResume()
        // Refresh the scans list when returning from camera or other activities
        loadLocalScans()
    }

    /**
     * First step of the upload chain. Amplify's callbacks may arrive off the main thread, so both
     * outcomes switch to the UI thread before showing any dialog. A session that is not an
     * AWSCognitoAuthSession, or has no user-pool tokens, gives a null token and is treated as not
     * signed in. Code 401 is passed so showErrorDialog adds its sign-in hint.
     */
    private fun uploadScan(scan: ScanStats) {
        // Get auth token from Amplify
        Amplify.Auth.fetchAuthSession(
            { session ->
                val cognitoSession = session as? AWSCognitoAuthSession
                // Each safe call in the chain turns a missing piece into a null token instead of
                // an exception.
                val token = cognitoSession?.userPoolTokensResult?.value?.accessToken
                
                if (token != null) {
                    runOnUiThread {
                        checkAndUpload(scan, token)
                    }
                } else {
                    runOnUiThread {
                        showErrorDialog("Authentication Required", "Please sign in to upload scans", 401, "No authentication token available")
                    }
                }
            },
            { error ->
                Log.e(TAG, "Failed to get auth token", error)
                runOnUiThread {
                    showErrorDialog("Authentication Error", "Failed to get authentication token", 401, error.message)
                }
            }
        )
    }

    /**
     * Shows a wait dialog that cannot be cancelled and runs the server existence check on the IO
     * dispatcher. Back on Main, it dismisses the dialog and branches: a conflict goes to
     * showConflictDialog, otherwise showUploadDialog runs with the local ID.
     */
    private fun checkAndUpload(scan: ScanStats, token: String) {
        // Show checking dialog
        val checkingDialog = AlertDialog.Builder(this)
            .setTitle("Checking...")
            .setMessage("Checking if scan '${scan.id}' already exists on server...")
            .setCancelable(false)
            .create()
        checkingDialog.show()

        // Check if scan exists on server
        currentUploadJob = CoroutineScope(Dispatchers.IO).launch {
            val uploadService = ScanUploadService(this@ScansListActivity)
            val checkResult = uploadService.checkScanExists(buildingId, scan.id, token)

            withContext(Dispatchers.Main) {
                checkingDialog.dismiss()

                if (checkResult.conflict) {
                    // Scan exists - show conflict dialog with options
                    showConflictDialog(scan, token, checkResult)
                } else {
                    // Scan doesn't exist - proceed with upload using original ID
                    showUploadDialog(scan, token, scan.id)
                }
            }
        }
    }

    /**
     * The upload goes ahead only through the positive button, which first searches for a free ID.
     * Cancel leaves both the server and the local scan as they are.
     */
    private fun showConflictDialog(scan: ScanStats, token: String, checkResult: ScanUploadService.ScanCheckResult) {
        val message = StringBuilder()
        message.append("A scan with ID '${scan.id}' already exists on the server.")
        message.append("\n\n")
        
        // A frameCount of 0 leaves this sentence out, so the message then only names the clashing
        // ID.
        if (checkResult.frameCount > 0) {
            message.append("Existing scan has ${checkResult.frameCount} frames.")
            message.append("\n\n")
        }
        
        message.append("To prevent data loss, would you like to upload with an alternative scan ID?\n\n")
        message.append("The system will try: ${scan.id}-1, ${scan.id}-2, etc.")

        AlertDialog.Builder(this)
            .setTitle("Scan Already Exists")
            .setMessage(message.toString())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Find Alternative ID") { dialog, _ ->
                dialog.dismiss()
                findAlternativeAndUpload(scan, token)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Upload cancelled. Scan data preserved locally.", Toast.LENGTH_SHORT).show()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * findAvailableScanId has three outcomes. If it returns the same ID, the server no longer
     * reports a conflict and the upload goes ahead under that ID. A different ID needs one more
     * confirmation. Null leads to an error dialog with no code, so no HTTP hint is added.
     */
    private fun findAlternativeAndUpload(scan: ScanStats, token: String) {
        // Show finding dialog
        val findingDialog = AlertDialog.Builder(this)
            .setTitle("Finding Available ID...")
            .setMessage("Searching for available scan ID...")
            .setCancelable(false)
            .create()
        findingDialog.show()

        currentUploadJob = CoroutineScope(Dispatchers.IO).launch {
            val uploadService = ScanUploadService(this@ScansListActivity)
            val alternativeId = uploadService.findAvailableScanId(buildingId, scan.id, token)

            withContext(Dispatchers.Main) {
                findingDialog.dismiss()

                if (alternativeId != null) {
                    if (alternativeId == scan.id) {
                        // No conflict after all
                        showUploadDialog(scan, token, scan.id)
                    } else {
                        // Show confirmation with new ID
                        AlertDialog.Builder(this@ScansListActivity)
                            .setTitle("Alternative ID Found")
                            .setMessage("Upload scan as '$alternativeId'?")
                            .setPositiveButton("Upload") { dialog, _ ->
                                dialog.dismiss()
                                showUploadDialog(scan, token, alternativeId)
                            }
                            .setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .show()
                    }
                } else {
                    showErrorDialog(
                        "No Available ID",
                        "Could not find an available scan ID after many attempts. Please rename the scan manually.",
                        null,
                        null
                    )
                }
            }
        }
    }

    /**
     * Builds the progress dialog in code, then runs the upload on the IO dispatcher. The local ID
     * always names the files that are read, while uploadScanId is the name sent to the server. For
     * example, local "Lobby2" uploaded as "Lobby2-1" still reads Lobby2's frames.
     */
    private fun showUploadDialog(scan: ScanStats, token: String, uploadScanId: String = scan.id) {
        // Create custom upload dialog with progress
        val dialogLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, so the spacing differs between screen densities; the
            // margins below work the same way.
            setPadding(50, 40, 50, 40)
        }

        val titleText = TextView(this).apply {
            // The title shows the server-side name whenever it differs from the local ID.
            text = if (uploadScanId != scan.id) {
                "Uploading as: $uploadScanId"
            } else {
                "Uploading Scan: ${scan.id}"
            }
            textSize = 18f
            setTextColor(android.graphics.Color.BLACK)
        }

        val progressBar = android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            // A max of 100 lets percentComplete be assigned to progress directly.
            max = 100
            progress = 0
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 20
            }
        }

        val progressText = TextView(this).apply {
            text = "0% - Preparing..."
            textSize = 14f
            setTextColor(android.graphics.Color.GRAY)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 10
            }
        }

        val fileText = TextView(this).apply {
            text = "Starting upload..."
            textSize = 12f
            setTextColor(android.graphics.Color.GRAY)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 5
            }
        }

        dialogLayout.addView(titleText)
        dialogLayout.addView(progressBar)
        dialogLayout.addView(progressText)
        dialogLayout.addView(fileText)

        // Set by Cancel before the job is cancelled. The progress callback and the result handling
        // check it, so nothing updates the views or opens a dialog after the user has backed out.
        var isUploadCancelled = false
        // Not cancelable, so the dialog can only be closed through Cancel, which also cancels the
        // job; back or outside taps cannot hide it while the upload keeps running.
        val progressDialog = AlertDialog.Builder(this)
            .setView(dialogLayout)
            .setCancelable(false)
            .setNegativeButton("Cancel") { dialog, _ ->
                isUploadCancelled = true
                // By the time the button can be pressed, the assignment below has already stored
                // the upload job here, so this cancels the upload rather than an earlier step.
                currentUploadJob?.cancel()
                dialog.dismiss()
                Toast.makeText(this, "Upload cancelled. Scan data preserved locally.", Toast.LENGTH_SHORT).show()
            }
            .create()

        progressDialog.show()

        // Start upload
        currentUploadJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val uploadService = ScanUploadService(this@ScansListActivity)
                
                // If uploading with different ID, we need to use original ID for reading files
                // but the API expects the alternative ID
                val result = uploadService.uploadScan(
                    buildingId = buildingId,
                    localScanId = scan.id,  // Always use original ID for file access
                    uploadScanId = uploadScanId,  // Use alternative ID if different
                    authToken = token
                ) { progress ->
                    // Update UI on main thread (check if cancelled)
                    if (!isUploadCancelled) {
                        // Views are updated through runOnUiThread so this works whichever thread
                        // calls the progress callback.
                        runOnUiThread {
                            progressBar.progress = progress.percentComplete
                            // For example, percentComplete 42 with 5,242,880 of 12,582,912 bytes
                            // reads "42% - 5 MB / 12 MB".
                            progressText.text = "${progress.percentComplete}% - ${formatBytes(progress.uploadedBytes)} / ${formatBytes(progress.totalBytes)}"
                            fileText.text = "File: ${progress.currentFile}"
                        }
                    }
                }

                if (!isUploadCancelled) {
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()

                        // On success only the list is reloaded; nothing here deletes the local
                        // files.
                        if (result.success) {
                            showSuccessDialog("Upload Successful", "${result.videoFrames} frames uploaded successfully!")
                            loadLocalScans()
                        } else {
                            showErrorDialog("Upload Failed", result.message, result.errorCode, result.errorDetails)
                        }
                    }
                } else {
                    Log.d(TAG, "Upload was cancelled by user")
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                Log.d(TAG, "Upload coroutine cancelled")
            } catch (e: Exception) {
                if (!isUploadCancelled) {
                    withContext(Dispatchers.Main) {
                        progressDialog.dismiss()
                        showErrorDialog("Upload Error", e.message ?: "Unknown error occurred", null, e.toString())
                    }
                }
            } finally {
                // Runs on every exit path, so a later Cancel or onDestroy finds no upload job to
                // cancel.
                currentUploadJob = null
            }
        }
    }

    /**
     * Adds a hint line only for codes 401, 403, 404, 500 and 503; other codes show just the
     * number. Details are left out when blank or identical to the message, so message "Timeout"
     * with details "Timeout" shows no Details line.
     */
    private fun showErrorDialog(title: String, message: String, errorCode: Int?, errorDetails: String?) {
        val fullMessage = StringBuilder()
        fullMessage.append(message)
        
        if (errorCode != null) {
            fullMessage.append("\n\n")
            fullMessage.append("Error Code: $errorCode")
            
            // Add helpful message for common errors
            when (errorCode) {
                503 -> fullMessage.append("\n\nThe organization server is currently unavailable. Please try again later.")
                401 -> fullMessage.append("\n\nAuthentication failed. Please sign in again.")
                403 -> fullMessage.append("\n\nYou don't have permission to upload to this building.")
                404 -> fullMessage.append("\n\nBuilding or scan not found on server.")
                500 -> fullMessage.append("\n\nServer error. Please contact support if this persists.")
            }
        }
        
        if (!errorDetails.isNullOrBlank() && errorDetails != message) {
            fullMessage.append("\n\n")
            fullMessage.append("Details: $errorDetails")
        }
        
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(fullMessage.toString())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .setCancelable(true)
            .show()
    }

    private fun showSuccessDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .setCancelable(true)
            .show()
    }

    /**
     * Below 1 GB the values are truncated by integer division: 1536 gives "1 KB" and 5,000,000
     * gives "4 MB". From 1 GB up there is one decimal, so 1,610,612,736 gives "1.5 GB". That
     * decimal separator follows the default locale.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes == 0L -> "0 B"
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }
    
    /**
     * Only the two largest units are shown: 95 gives "1m 35s", 120 gives "2m", 3720 gives "1h 2m",
     * and 3605 gives "1h", with the leftover seconds dropped.
     */
    private fun formatDuration(seconds: Int): String {
        return when {
            seconds == 0 -> "0s"
            seconds < 60 -> "${seconds}s"
            seconds < 3600 -> {
                val minutes = seconds / 60
                val remainingSeconds = seconds % 60
                if (remainingSeconds == 0) "${minutes}m" else "${minutes}m ${remainingSeconds}s"
            }
            else -> {
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                if (minutes == 0) "${hours}h" else "${hours}h ${minutes}m"
            }
        }
    }
}
