/*
 * Runs scan uploads one after another through a single shared instance. Callers enqueue a task
 * with a progress callback, and one IO coroutine drains the queue in order. For each task the
 * worker picks a scan ID the server does not already hold, writes metadata into the local scan
 * directory when frames and poses exist, uploads, and reports progress and the final state on the
 * main thread. The queue, the callback map and currentTask are shared by callers and the worker,
 * and together they back the state, cancel and size queries.
 */
package com.zenrotia.arofficenavscanner.upload

import android.content.Context
import android.os.Build
import android.util.Log
import com.zenrotia.arofficenavscanner.models.ScanMetadata
import com.zenrotia.arofficenavscanner.models.UploadState
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from getInstance.
 */
class UploadQueueManager private constructor(private val context: Context) {
    private val uploadQueue = ConcurrentLinkedQueue<UploadTask>()
    private val uploadService = ScanUploadService(context)
    /**
     * This holds the single worker coroutine; it is only read and replaced inside the synchronized
     * startProcessing.
     */
    private var uploadJob: Job? = null
    /**
     * This is volatile so queries on other threads see the worker's writes; it is null between
     * tasks and whenever the queue is idle.
     */
    @Volatile
    private var currentTask: UploadTask? = null
    
    /**
     * The map is keyed by scan ID, so a second queueUpload for the same scan replaces the earlier
     * callback, and every queued task of that scan then reports to the newer one.
     */
    private val progressCallbacks = ConcurrentHashMap<String, (Int, UploadState) -> Unit>()
    
    companion object {
        private const val TAG = "UploadQueueManager"
        
        @Volatile
        private var INSTANCE: UploadQueueManager? = null
        
        // This uses double-checked locking, and the instance keeps the application context, so it
        // does not hold an Activity. Only the first caller's context is used; later arguments are
        // ignored.
        fun getInstance(context: Context): UploadQueueManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UploadQueueManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * The token is captured at enqueue time and is reused for every existence check and for the
     * upload itself.
     */
    data class UploadTask(
        val buildingId: String,
        val scanId: String,
        val authToken: String
    )
    
    fun queueUpload(buildingId: String, scanId: String, authToken: String, onProgress: (Int, UploadState) -> Unit) {
        Log.d(TAG, "Queuing upload for scan: $scanId")
        
        /**
         * The callback is registered before the task is offered, so an already running worker
         * finds it when it polls the task.
         */
        progressCallbacks[scanId] = onProgress
        
        val task = UploadTask(buildingId, scanId, authToken)
        uploadQueue.offer(task)
        
        /**
         * This QUEUED report runs on the caller's thread, while later reports are posted to the
         * main thread.
         */
        onProgress(0, UploadState.QUEUED)
        
        startProcessing()
    }
    
    @Synchronized
    private fun startProcessing() {
        if (uploadJob?.isActive == true) {
            Log.d(TAG, "Upload processing already active")
            return
        }
        
        // A new worker is launched only when none is active; a task offered just after the loop
        // sees an empty queue but before the job finishes is picked up when the job completes.
        uploadJob = CoroutineScope(Dispatchers.IO).launch {
            while (uploadQueue.isNotEmpty()) {
                // poll can still return null if cancelUpload empties the queue after the
                // isNotEmpty check, so the loop breaks instead of processing nothing.
                val task = uploadQueue.poll() ?: break
                currentTask = task
                
                Log.d(TAG, "Starting upload: ${task.scanId}")
                processUpload(task)
                
                currentTask = null
            }
            
            Log.d(TAG, "Upload queue empty")
        }
        uploadJob?.invokeOnCompletion { if (uploadQueue.isNotEmpty()) startProcessing() }
    }
    
    private suspend fun processUpload(task: UploadTask) {
        // The callback is read once per task, so a callback registered while this upload runs is
        // not used until the next task.
        val callback = progressCallbacks[task.scanId]
        
        try {
            withContext(Dispatchers.Main) {
                callback?.invoke(0, UploadState.UPLOADING)
            }
            
            // Check if scan ID already exists on server before uploading
            val finalScanId = ensureUniqueScanId(task.buildingId, task.scanId, task.authToken)
            Log.d(TAG, "Using scan ID: $finalScanId (original: ${task.scanId})")
            
            // Get scan directory and create metadata if needed
            val scanDir = LocalStorageManager.getScanDir(context, task.buildingId, task.scanId)
            val metadata = createMetadata(task.buildingId, task.scanId, scanDir)
            
            // When metadata cannot be built, the upload still proceeds without a saved metadata
            // file.
            if (metadata != null) {
                ScanMetadata.save(metadata, scanDir)
                Log.d(TAG, "Metadata saved for scan: ${task.scanId}")
            }
            
            // Upload with confirmed unique scan ID
            val result = uploadService.uploadScan(
                task.buildingId,
                task.scanId,
                finalScanId,
                task.authToken
            ) { progress ->
                CoroutineScope(Dispatchers.Main).launch {
                    callback?.invoke(progress.percentComplete, UploadState.UPLOADING)
                }
            }
            
            withContext(Dispatchers.Main) {
                if (result.success) {
                    callback?.invoke(100, UploadState.COMPLETED)
                    Log.d(TAG, "Upload completed: ${task.scanId}")
                } else {
                    callback?.invoke(0, UploadState.FAILED)
                    Log.e(TAG, "Upload failed: ${task.scanId} - ${result.message}")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Upload error: ${task.scanId}", e)
            withContext(Dispatchers.Main) {
                callback?.invoke(0, UploadState.FAILED)
            }
        } finally {
            // The callback is dropped after every outcome, including failure, so a later
            // queueUpload for the same scan must register a new one. It stays while another task
            // of the same scan waits, and a newer callback is never dropped.
            if (uploadQueue.none { it.scanId == task.scanId }) progressCallbacks.remove(task.scanId, callback)
        }
    }

    /**
     * Ensure we have a unique scan ID by checking if it already exists on the server
     */
    private suspend fun ensureUniqueScanId(buildingId: String, originalScanId: String, authToken: String): String {
        var scanId = originalScanId
        var counter = 0
        
        // Each pass is a server round trip. For example, if "s1" and "s1-1" both report a
        // conflict, "s1-2" is returned. Suffixes are always built from the original ID, never
        // chained.
        while (scanExistsOnServer(buildingId, scanId, authToken)) {
            counter++
            scanId = "$originalScanId-$counter"
            Log.d(TAG, "Scan ID exists, trying: $scanId")
        }
        
        return scanId
    }
    
    /**
     * Check if a scan ID already exists on the server: the server's conflict flag (a stored scan
     * with frames); a failed check counts as free.
     */
    private suspend fun scanExistsOnServer(buildingId: String, scanId: String, authToken: String): Boolean {
        return uploadService.checkScanExists(buildingId, scanId, authToken).conflict
    }
    
    private fun createMetadata(buildingId: String, scanId: String, scanDir: File): ScanMetadata? {
        return try {
            val framesDir = File(scanDir, "frames")
            val posesFile = File(scanDir, "poses.csv")
            
            // Metadata needs both the frames directory and poses.csv; a scan missing either gets
            // none.
            if (!framesDir.exists() || !posesFile.exists()) {
                Log.w(TAG, "Frames or poses not found for metadata creation")
                return null
            }
            
            // Only files whose extension is exactly "jpg" are counted, so "JPG" or "jpeg" files
            // are skipped.
            val frameCount = framesDir.listFiles { file -> 
                file.extension == "jpg" 
            }?.size ?: 0
            
            if (frameCount == 0) {
                Log.w(TAG, "No frames found for metadata creation")
                return null
            }
            
            val poseCount = try {
                // One line is subtracted for a header row, so 101 lines give 100 poses. An
                // unreadable file gives 0.
                posesFile.readLines().size - 1
            } catch (e: Exception) { 0 }
            
            // This is integer division: 45 frames give 1 second, and 29 frames give 0.
            val duration = frameCount / 30 // Assuming 30 FPS
            // The size sums every entry in frames, not only the .jpg files counted above.
            val fileSizeBytes = framesDir.listFiles()?.sumOf { it.length() } ?: 0L
            
            ScanMetadata(
                scanId,
                buildingId,
                System.currentTimeMillis(),
                Build.MANUFACTURER + " " + Build.MODEL,
                try {
                    // versionName may be null, and a missing package throws; both cases fall back
                    // to "unknown".
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
                } catch (e: Exception) { "unknown" },
                duration,
                fileSizeBytes,
                "1920x1080", // Default resolution
                30,
                poseCount
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create metadata", e)
            null
        }
    }
    
    fun getUploadState(scanId: String): UploadState {
        return when {
            // The running task is checked first, so a scan that is uploading reports UPLOADING
            // even if another task for it waits. Finished or failed scans report NONE.
            currentTask?.scanId == scanId -> UploadState.UPLOADING
            uploadQueue.any { it.scanId == scanId } -> UploadState.QUEUED
            else -> UploadState.NONE
        }
    }
    
    fun cancelUpload(scanId: String): Boolean {
        return if (currentTask?.scanId == scanId) {
            // Cannot cancel currently running upload
            Log.w(TAG, "Cannot cancel currently uploading scan: $scanId")
            false
        } else {
            // This removes every queued task for the scan, and the callback is dropped only if
            // something was removed.
            uploadQueue.removeIf { it.scanId == scanId }.also { removed ->
                if (removed) {
                    Log.d(TAG, "Cancelled queued upload: $scanId")
                    progressCallbacks.remove(scanId)
                }
            }
        }
    }

    fun getQueueSize(): Int {
        // The running task counts as one alongside the queued tasks.
        return uploadQueue.size + if (currentTask != null) 1 else 0
    }
}
