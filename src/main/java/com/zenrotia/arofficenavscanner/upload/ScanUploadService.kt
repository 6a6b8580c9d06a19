package com.zenrotia.arofficenavscanner.upload

import android.content.Context
import android.util.Log
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for uploading ARCore scan data to the backend.
 * Handles uploading poses, frames, depth maps, and sensor data (GPS/Pressure) for a scan.
 */
class ScanUploadService(private val context: Context) {

    companion object {
        private const val TAG = "ScanUploadService"
        private const val MAX_FILES_PER_BATCH = 10
    }

    /**
     * success is true only if poses and all frames uploaded. Optional phases can fail while
     * success stays true. errorCode and errorDetails are filled only by the poses and frame
     * failures.
     */
    data class UploadResult(
        val success: Boolean,
        val message: String,
        val scanId: String? = null,
        val buildingId: String? = null,
        val framesUploaded: Int = 0,
        val depthMapsUploaded: Int = 0,
        val errorCode: String? = null,
        val errorDetails: String? = null
    )

    data class UploadProgress(
        val totalFiles: Int,
        val uploadedFiles: Int,
        val totalBytes: Long,
        val uploadedBytes: Long,
        val currentPhase: String
    ) {
        /**
         * Integer percentage truncates toward zero. For example, 999 of 1000 bytes gives 99, not
         * 100. A scan with zero total bytes reports 0 rather than dividing by zero.
         */
        val percentComplete: Int
            get() = if (totalBytes > 0) {
                ((uploadedBytes.toDouble() / totalBytes) * 100).toInt()
            } else {
                0
            }
    }

    /**
     * Uploads all scan data to the backend.
     * @param localScanId The local scan ID where data is stored
     * @param uploadScanId The scan ID on the server
     * @param buildingId The building ID
     * @param authToken The auth access token
     * @param onProgress Callback for progress updates
     * @return UploadResult with success status and details
     */
    suspend fun uploadScan(
        localScanId: String,
        uploadScanId: String,
        buildingId: String,
        authToken: String,
        onProgress: (UploadProgress) -> Unit
    ): UploadResult = withContext(Dispatchers.IO) {
        // Any exception, including one thrown by onProgress, is turned into a failed result
        // instead of propagating. Local data is then left undeleted.
        try {
            Log.d(TAG, "Starting upload for scan: local=$localScanId, server=$uploadScanId in building: $buildingId")

            // Validate scan directory
            val scanDir = LocalStorageManager.getScanDir(context, buildingId, localScanId)
            // Each early return happens before any network call, so nothing reaches the server for
            // an incomplete local scan.
            if (!scanDir.exists()) {
                return@withContext UploadResult(
                    success = false,
                    message = "Scan directory not found",
                    scanId = uploadScanId,
                    buildingId = buildingId
                )
            }

            // Get poses file
            val posesFile = LocalStorageManager.getPosesFile(context, buildingId, localScanId)
            if (!posesFile.exists()) {
                return@withContext UploadResult(
                    success = false,
                    message = "Poses file not found",
                    scanId = uploadScanId,
                    buildingId = buildingId
                )
            }

            // Get frame files
            val framesDir = LocalStorageManager.getFramesDir(context, buildingId, localScanId)
            // Only .jpg files count as frames. Sorting by name fixes the upload order, so frames
            // go out in capture order only if their file names sort that way. A missing directory
            // gives null, which becomes an empty list.
            val frameFiles = framesDir.listFiles { file ->
                file.extension == "jpg"
            }?.sortedBy { it.name } ?: emptyList()

            // Frames are required, and an empty list aborts before anything is sent. Depth files,
            // by contrast, are optional.
            if (frameFiles.isEmpty()) {
                return@withContext UploadResult(
                    success = false,
                    message = "No frame files found",
                    scanId = uploadScanId,
                    buildingId = buildingId
                )
            }

            // Get sensor data files (optional, but should be included if available)
            val gpsFile = LocalStorageManager.getGPSFile(context, buildingId, localScanId)
            val pressureFile = LocalStorageManager.getPressureFile(context, buildingId, localScanId)
            val hasGPS = gpsFile.exists()
            val hasPressure = pressureFile.exists()
            
            // Get depth files (optional)
            val depthDir = LocalStorageManager.getDepthDir(context, buildingId, localScanId)
            // Only .bin files count as depth maps, sorted by name like the frames. A missing depth
            // directory simply means no depth phase.
            val depthFiles = depthDir.listFiles { file ->
                file.extension == "bin"
            }?.sortedBy { it.name } ?: emptyList()
            val hasDepth = depthFiles.isNotEmpty()
            
            // Calculate total bytes
            val totalBytes: Long = posesFile.length() +
                    frameFiles.sumOf { it.length() } +
                    depthFiles.sumOf { it.length() } +
                    (if (hasGPS) gpsFile.length() else 0L) +
                    (if (hasPressure) pressureFile.length() else 0L)
            var uploadedBytes: Long = 0

            Log.i(TAG, "═════════════════════════════════════════════════════════════")
            Log.i(TAG, "Starting ARCore scan upload")
            Log.i(TAG, "Building: $buildingId, Local: $localScanId, Server: $uploadScanId")
            Log.i(TAG, "Poses file: ${posesFile.name}")
            Log.i(TAG, "Frame count: ${frameFiles.size}")
            Log.i(TAG, "Depth count: ${depthFiles.size}")
            // Integer division truncates, so anything under 1 MB logs as 0 MB.
            Log.i(TAG, "Total size: ${totalBytes / 1024 / 1024} MB")
            Log.i(TAG, "═════════════════════════════════════════════════════════════")

            // Phase 1: Upload poses
            withContext(Dispatchers.Main) {
                // The callback is always switched to the main thread, so onProgress may touch UI.
                // It still suspends the IO work until it returns.
                onProgress(
                    UploadProgress(
                        totalFiles = 1,
                        uploadedFiles = 0,
                        totalBytes = totalBytes,
                        uploadedBytes = 0,
                        currentPhase = "Uploading poses"
                    )
                )
            }
            
            // Poses go first and are the only single file whose failure aborts the whole upload.
            // Frames are never sent for a scan whose poses were rejected.
            val posesResult = uploadPoses(buildingId, uploadScanId, posesFile, authToken)
            if (!posesResult.success) {
                return@withContext UploadResult(
                    success = false,
                    message = "Failed to upload poses: ${posesResult.errorMessage}",
                    scanId = uploadScanId,
                    buildingId = buildingId,
                    errorCode = posesResult.errorCode,
                    errorDetails = posesResult.errorMessage
                )
            }
            uploadedBytes += posesFile.length()
            Log.i(TAG, "Poses uploaded: ${posesResult.sampleCount} poses")

            // Phase 2: Upload frames in batches
            val frameBatches = frameFiles.chunked(MAX_FILES_PER_BATCH)
            var uploadedFrames = 0
            
            for (batch in frameBatches) {
                // Progress is reported before each batch, so it shows the frames finished so far,
                // not the ones in flight. The callback runs on the main thread.
                withContext(Dispatchers.Main) {
                    onProgress(
                        UploadProgress(
                            totalFiles = frameFiles.size,
                            uploadedFiles = uploadedFrames,
                            totalBytes = totalBytes,
                            uploadedBytes = uploadedBytes,
                            currentPhase = "Uploading frames ($uploadedFrames/${frameFiles.size})"
                        )
                    )
                }
                
                val uploadResult = uploadFrameBatch(buildingId, uploadScanId, batch, authToken)
                
                // Batches already sent stay on the server when a later batch fails. The early
                // return leaves the local directory in place, so a retry starts again from the
                // first batch.
                if (!uploadResult.success) {
                    return@withContext UploadResult(
                        success = false,
                        message = "Failed to upload frames: ${uploadResult.errorMessage}",
                        scanId = uploadScanId,
                        buildingId = buildingId,
                        errorCode = uploadResult.errorCode,
                        errorDetails = uploadResult.errorMessage
                    )
                }
                
                uploadedFrames += batch.size
                uploadedBytes += batch.sumOf { it.length() }
                Log.i(TAG, "Frames uploaded: $uploadedFrames/${frameFiles.size}")
            }

            // Phase 3: Upload depth maps in batches (optional)
            var uploadedDepthMaps = 0
            if (hasDepth) {
                val depthBatches = depthFiles.chunked(MAX_FILES_PER_BATCH)
                
                for (batch in depthBatches) {
                    withContext(Dispatchers.Main) {
                        onProgress(
                            UploadProgress(
                                totalFiles = depthFiles.size,
                                uploadedFiles = uploadedDepthMaps,
                                totalBytes = totalBytes,
                                uploadedBytes = uploadedBytes,
                                currentPhase = "Uploading depth maps ($uploadedDepthMaps/${depthFiles.size})"
                            )
                        )
                    }
                    
                    val uploadResult = uploadDepthBatch(buildingId, uploadScanId, batch, authToken)
                    
                    if (!uploadResult.success) {
                        // Depth upload failure is not fatal - continue with warning
                        Log.w(TAG, "Depth upload failed: ${uploadResult.errorMessage}")
                        // A failed depth batch stops all later depth batches, while earlier
                        // batches stay on the server. The scan still counts as successful, and the
                        // bytes of skipped batches are never added to uploadedBytes.
                        break
                    }
                    
                    uploadedDepthMaps += batch.size
                    uploadedBytes += batch.sumOf { it.length() }
                    Log.i(TAG, "Depth uploaded: $uploadedDepthMaps/${depthFiles.size}")
                }
            }

            // Phase 4: Upload GPS data (optional)
            if (hasGPS) {
                withContext(Dispatchers.Main) {
                    onProgress(
                        UploadProgress(
                            totalFiles = 1,
                            uploadedFiles = 0,
                            totalBytes = totalBytes,
                            uploadedBytes = uploadedBytes,
                            currentPhase = "Uploading GPS data"
                        )
                    )
                }
                val gpsResult = uploadGPSData(buildingId, uploadScanId, gpsFile, authToken)
                if (!gpsResult.success) {
                    Log.w(TAG, "GPS upload failed: ${gpsResult.errorMessage}")
                } else {
                    Log.i(TAG, "GPS data uploaded: ${gpsResult.sampleCount} samples")
                }
                // Bytes are counted whether or not the GPS upload succeeded, so the progress bar
                // keeps moving past a failed optional phase.
                uploadedBytes += gpsFile.length()
            }

            // Phase 5: Upload pressure data (optional)
            if (hasPressure) {
                withContext(Dispatchers.Main) {
                    onProgress(
                        UploadProgress(
                            totalFiles = 1,
                            uploadedFiles = 0,
                            totalBytes = totalBytes,
                            uploadedBytes = uploadedBytes,
                            currentPhase = "Uploading pressure data"
                        )
                    )
                }
                val pressureResult = uploadPressureData(buildingId, uploadScanId, pressureFile, authToken)
                if (!pressureResult.success) {
                    Log.w(TAG, "Pressure upload failed: ${pressureResult.errorMessage}")
                } else {
                    Log.i(TAG, "Pressure data uploaded: ${pressureResult.sampleCount} samples")
                }
                // Counted on failure too, matching the GPS phase.
                uploadedBytes += pressureFile.length()
            }

            // Phase 6: Upload metadata (failure only logs a warning)
            val metadataFile = LocalStorageManager.getMetadataFile(context, buildingId, localScanId)
            // Metadata is optional. Its absence or failure never changes the result and never
            // reports progress.
            if (metadataFile.exists()) {
                val metadataUploaded = uploadMetadata(buildingId, uploadScanId, metadataFile, authToken)
                if (!metadataUploaded) {
                    Log.w(TAG, "Metadata upload failed")
                }
            }

            // Complete
            withContext(Dispatchers.Main) {
                // Reporting uploadedBytes as totalBytes forces the bar to 100 percent, even when
                // depth batches were skipped and their bytes were never counted.
                onProgress(
                    UploadProgress(
                        totalFiles = 1,
                        uploadedFiles = 1,
                        totalBytes = totalBytes,
                        uploadedBytes = totalBytes,
                        currentPhase = "Upload complete"
                    )
                )
            }

            // Clean up local scan data after successful upload
            val deleted = LocalStorageManager.deleteScanDirectory(context, buildingId, localScanId)
            // Deletion runs once poses and every frame batch succeeded, even when depth, GPS,
            // pressure or metadata uploads failed, because those failures only log and never
            // return early. Once this returns true, a failed optional phase cannot be retried from
            // local files.
            if (deleted) {
                Log.d(TAG, "Cleaned up local scan data after upload: $localScanId")
            }

            Log.i(TAG, "═════════════════════════════════════════════════════════════")
            Log.i(TAG, "UPLOAD COMPLETE!")
            Log.i(TAG, "Building: $buildingId")
            Log.i(TAG, "Local scan: $localScanId -> Server scan: $uploadScanId")
            Log.i(TAG, "Frames: ${frameFiles.size}")
            Log.i(TAG, "═════════════════════════════════════════════════════════════")

            UploadResult(
                success = true,
                message = "Upload successful",
                scanId = uploadScanId,
                buildingId = buildingId,
                framesUploaded = frameFiles.size,
                depthMapsUploaded = 0
            )

        } catch (e: Exception) {
            Log.e(TAG, "═════════════════════════════════════════════════════════════")
            Log.e(TAG, "UPLOAD FAILED - Exception caught")
            Log.e(TAG, "Exception: ${e.javaClass.simpleName}")
            Log.e(TAG, "Message: ${e.message}")
            e.printStackTrace()
            Log.e(TAG, "═════════════════════════════════════════════════════════════")
            UploadResult(
                success = false,
                message = e.message ?: "Upload failed",
                scanId = uploadScanId,
                buildingId = buildingId
            )
        }
    }

}
