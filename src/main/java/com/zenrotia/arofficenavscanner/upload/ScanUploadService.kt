/*
 * Uploads one locally recorded scan to the backend over HTTP, and checks whether a scan ID is
 * already taken there. checkScanExists sends a blocking GET and turns the JSON reply into a
 * ScanCheckResult. findAvailableScanId calls it repeatedly to pick a free ID, which a caller can
 * pass to uploadScan as the server-side ID. uploadScan finds the scan files through
 * LocalStorageManager and sends them in a fixed order: poses, frame batches, depth batches, GPS,
 * pressure, then metadata. Each goes through a private helper that wraps an asynchronous OkHttp
 * call in a coroutine. All requests share one OkHttpClient and a bearer token, progress is
 * reported on the main dispatcher, and the local scan directory is deleted once the sequence
 * reaches its end.
 */
package com.zenrotia.arofficenavscanner.upload

import android.content.Context
import android.util.Log

import com.zenrotia.arofficenavscanner.config.ServerConfig
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * Service for uploading scan data to the backend server.
 *
 * Uploads:
 * 1. Video frames (.jpg files) - uploaded via batch requests
 * 2. Depth data - uploaded via batch requests
 * 3. Pose data - uploaded as CSV
 * 4. Pressure sensor data - uploaded as CSV
 * 5. GPS/Location data - uploaded as CSV
 * 6. Scan metadata - uploaded as JSON
 *
 * The service uses OkHttp for API communication.
 *
 * @property context Context used to locate the local scan files
 */
class ScanUploadService(private val context: Context) {
    companion object {
        private const val TAG = "ScanUploadService"
        /**
         * Caps how many files go into one multipart request for frames and for depth maps. For
         * example, 25 frames are sent as three requests of 10, 10 and 5 files.
         */
        private const val MAX_FILES_PER_BATCH = 10
    }

    /**
     * One client serves every request from this instance, so all calls share its connection pool
     * and timeouts. The ten-minute call timeout caps a whole request, covering connecting, writing
     * a batch body and reading the reply, even when each single read or write stays within its own
     * limit.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .readTimeout(3, TimeUnit.MINUTES)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    /**
     * Result of checking if a scan ID exists on the server.
     */
    data class ScanCheckResult(
        val exists: Boolean,
        val hasData: Boolean,
        val isReserved: Boolean,
        val frameCount: Int,
        val conflict: Boolean,
        val message: String,
        val errorCode: Int? = null
    )

    /**
     * Check if a scan ID already exists on the server before uploading.
     *
     * This helps detect conflicts early, before attempting a full upload.
     *
     * @param buildingId Building identifier
     * @param scanId Scan identifier to check
     * @param authToken Authentication token
     * @return ScanCheckResult with conflict information
     */
    suspend fun checkScanExists(
        buildingId: String,
        scanId: String,
        authToken: String
    ): ScanCheckResult = withContext(Dispatchers.IO) {
        // Minimal extraction of single values from the JSON response
        fun extractInt(json: String, key: String): Int =
            Regex("\"$key\"\\s*:\\s*(-?\\d+)").find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0

        // Returns null when the key is absent or its value is not a quoted string, and the caller
        // then uses its own default message. Likewise, the integer helper above yields 0 when
        // frameCount is missing or is not an integer.
        fun extractString(json: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

        // Any Exception, including an IOException from execute, becomes a ScanCheckResult with
        // conflict false and errorCode null instead of being thrown to the caller.
        try {
            // Ensures exactly one slash between the base URL and the path: a base without a
            // trailing slash gets one appended, and a base that ends with a slash is used as is.
            val baseUrl = ServerConfig.BASE_URL.let {
                if (it.endsWith("/")) it else "$it/"
            }

            // buildingId and scanId are inserted into the path exactly as given, with no encoding
            // step in this method.
            val url = "${baseUrl}api/scans/check/$buildingId/$scanId"

            Log.d(TAG, "Checking if scan ID exists: $buildingId/$scanId")

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $authToken")
                .get()
                .build()

            // execute blocks the current thread until the reply arrives, which is why the whole
            // method runs on Dispatchers.IO.
            val response = client.newCall(request).execute()

            // There are three outcomes. A 2xx reply is parsed for its flags, a 409 is taken as a
            // definite conflict, and any other status yields a non-conflict result that carries
            // the status as errorCode.
            return@withContext when {
                response.isSuccessful -> {
                    // A missing body is read as an empty JSON object, which gives all flags false,
                    // frameCount 0 and the default availability message.
                    val body = response.body?.string() ?: "{}"
                    // The boolean flags are found by exact substring match on the compact form,
                    // such as "conflict":true with no space around the colon. The integer and
                    // string helpers, by contrast, allow whitespace there.
                    val hasConflict = body.contains("\"conflict\":true")

                    ScanCheckResult(
                        exists = body.contains("\"exists\":true"),
                        hasData = body.contains("\"hasData\":true"),
                        isReserved = body.contains("\"isReserved\":true"),
                        frameCount = extractInt(body, "frameCount"),
                        conflict = hasConflict,
                        message = extractString(body, "message") ?: "Scan ID is available"
                    )
                }

                // A 409 sets exists, hasData and conflict to true whatever the body says. Only
                // frameCount and message are taken from the body.
                response.code == 409 -> {
                    // Conflict response
                    val body = response.body?.string() ?: "{}"
                    Log.w(TAG, "Scan ID conflict detected: $body")

                    ScanCheckResult(
                        exists = true,
                        hasData = true,
                        isReserved = false,
                        frameCount = extractInt(body, "frameCount"),
                        conflict = true,
                        message = extractString(body, "message") ?: "This scan ID already exists",
                        errorCode = 409
                    )
                }

                else -> {
                    // Other statuses, such as 401 or 500, report conflict false. Code that reads
                    // only conflict will treat the ID as free, so errorCode is what separates an
                    // error from availability.
                    Log.e(TAG, "Error checking scan ID: ${response.code}")
                    ScanCheckResult(
                        exists = false,
                        hasData = false,
                        isReserved = false,
                        frameCount = 0,
                        conflict = false,
                        message = "Error checking scan ID: ${response.code}",
                        errorCode = response.code
                    )
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Exception checking scan ID", e)
            return@withContext ScanCheckResult(
                exists = false,
                hasData = false,
                isReserved = false,
                frameCount = 0,
                conflict = false,
                message = "Error: ${e.message}",
                errorCode = null
            )
        }
    }

    /**
     * Find an available scan ID. Returns the base scan ID if it is free,
     * otherwise tries the base ID with an incrementing suffix.
     *
     * @param buildingId Building identifier
     * @param baseScanId Preferred scan ID
     * @param authToken Authentication token
     * @param maxAttempts Maximum number of suffixed attempts (default: 100)
     * @return Available scan ID or null if none found
     */
    suspend fun findAvailableScanId(
        buildingId: String,
        baseScanId: String,
        authToken: String,
        maxAttempts: Int = 100
    ): String? = withContext(Dispatchers.IO) {
        // The base ID is returned whenever its check reports no conflict. That includes the error
        // results of checkScanExists, so a failed check yields the base ID rather than null.
        val baseResult = checkScanExists(buildingId, baseScanId, authToken)
        if (!baseResult.conflict) {
            return@withContext baseScanId
        }

        // Suffixes are tried in order from 1: if both scan and scan-1 conflict, scan-2 is checked
        // next and returned if it is free. This makes up to maxAttempts + 1 sequential requests,
        // which is 101 by default. With maxAttempts below 1 the range is empty, and a conflicting
        // base leads straight to null.
        for (i in 1..maxAttempts) {
            val candidateId = "$baseScanId-$i"
            val result = checkScanExists(buildingId, candidateId, authToken)

            if (!result.conflict) {
                Log.i(TAG, "Found available scan ID: $candidateId (after $i attempts)")
                return@withContext candidateId
            }
        }

        Log.e(TAG, "Could not find available scan ID after $maxAttempts attempts")
        // Null means every candidate, up to the last suffix, reported a conflict.
        return@withContext null
    }

    /**
     * This snapshot is passed to the onProgress callback. percentComplete is derived from the byte
     * counts: 50 of 200 bytes gives 25, and a totalBytes of 0 gives 0 instead of dividing by zero.
     * totalFiles and uploadedFiles describe only the current phase, not the whole scan.
     */
    data class UploadProgress(
        val totalFiles: Int = 0,
        val uploadedFiles: Int = 0,
        val totalBytes: Long,
        val uploadedBytes: Long,
        val percentComplete: Int = if (totalBytes > 0) {
                ((uploadedBytes.toDouble() / totalBytes) * 100).toInt()
            } else {
                0
            },
        val currentFile: String
    )

    /**
     * Outcome of uploadScan. videoFrames is set only on success, to the number of frame files
     * sent. sensorSamples is never set by uploadScan and keeps its default of 0. errorCode and
     * errorDetails are filled from the failing helper only in the poses and frames phases.
     */
    data class UploadResult(
        val success: Boolean,
        val message: String,
        val scanId: String,
        val buildingId: String,
        val videoFrames: Int = 0,
        val sensorSamples: Int = 0,
        val errorCode: Int? = null,
        val errorDetails: String? = null
    )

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
        buildingId: String,
        localScanId: String,
        uploadScanId: String = localScanId,
        authToken: String,
        onProgress: (UploadProgress) -> Unit = {}
    ): UploadResult = withContext(Dispatchers.IO) {
        // The try covers every phase. An exception from file access or from a helper ends the
        // upload with success false and the exception message, and the local scan directory is
        // then left in place.
        try {
            Log.d(TAG, "Starting upload for scan: local=$localScanId, server=$uploadScanId in building: $buildingId")

            // Validate scan directory
            val scanDir = LocalStorageManager.getScanDir(context, buildingId, localScanId)
            // Validation checks, in order, the directory, the poses file and at least one frame.
            // Each missing piece returns early before any request is made, so nothing is sent for
            // an incomplete scan.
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
            // Only files whose extension is exactly jpg are taken, sorted by name so that batches
            // go out in name order. If the directory is missing or cannot be read, listFiles
            // returns null, which is treated as no frames.
            val frameFiles = framesDir.listFiles { file ->
                file.extension == "jpg"
            }?.sortedBy { it.name } ?: emptyList()

            // Frames are required, so an empty list fails the upload. Depth, GPS and pressure data
            // are optional.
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
            // These existence flags are computed once and decide both each file's share of
            // totalBytes and whether its phase runs.
            val hasGPS = gpsFile.exists()
            val hasPressure = pressureFile.exists()
            
            // Get depth files (optional)
            val depthDir = LocalStorageManager.getDepthDir(context, buildingId, localScanId)
            // Depth maps are the files with extension bin, sorted by name like the frames. If none
            // are found, the depth phase is skipped.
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
            // totalBytes covers every file this method may send except the metadata JSON.
            // uploadedBytes grows by each file's length after its phase, so progress counts file
            // bytes only, not the multipart headers sent with them.
            var uploadedBytes: Long = 0

            Log.i(TAG, "═════════════════════════════════════════════════════════════")
            Log.i(TAG, "Starting ARCore scan upload")
            Log.i(TAG, "Building: $buildingId, Local: $localScanId, Server: $uploadScanId")
            Log.i(TAG, "Poses file: ${posesFile.name}")
            Log.i(TAG, "Frame count: ${frameFiles.size}")
            Log.i(TAG, "Depth count: ${depthFiles.size}")
            // Integer division truncates, so a scan under 1 MB logs as 0 MB.
            Log.i(TAG, "Total size: ${totalBytes / 1024 / 1024} MB")
            Log.i(TAG, "═════════════════════════════════════════════════════════════")

            // Phase 1: Upload poses
            withContext(Dispatchers.Main) {
                // Each progress report is switched to the main dispatcher, so onProgress may touch
                // the UI directly. The upload waits for the callback to return before it
                // continues.
                onProgress(
                    UploadProgress(
                        totalFiles = 1,
                        uploadedFiles = 0,
                        totalBytes = totalBytes,
                        uploadedBytes = 0,
                        currentFile = "Uploading poses"
                    )
                )
            }
            
            // Poses go first, and a failure here stops the whole upload before any frame is sent.
            // The helper's HTTP status and message are copied into the result.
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
            // Bytes are credited only after the server has accepted the file.
            uploadedBytes += posesFile.length()
            Log.i(TAG, "Poses uploaded: ${posesResult.sampleCount} poses")

            // Phase 2: Upload frames in batches
            val frameBatches = frameFiles.chunked(MAX_FILES_PER_BATCH)
            // uploadedFrames counts frames the server has confirmed. The report sent before each
            // batch therefore shows the count from before that batch: 0/25, then 10/25, then 20/25
            // for three batches.
            var uploadedFrames = 0
            
            for (batch in frameBatches) {
                withContext(Dispatchers.Main) {
                    onProgress(
                        UploadProgress(
                            totalFiles = frameFiles.size,
                            uploadedFiles = uploadedFrames,
                            totalBytes = totalBytes,
                            uploadedBytes = uploadedBytes,
                            currentFile = "Uploading frames ($uploadedFrames/${frameFiles.size})"
                        )
                    )
                }
                
                // Batches are sent one after another. Each call suspends until OkHttp reports the
                // result for that batch.
                val uploadResult = uploadFrameBatch(buildingId, uploadScanId, batch, authToken)
                
                // A failed frame batch ends the upload at once. Batches already accepted stay on
                // the server, and the local data is kept because cleanup is reached only at the
                // end.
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
                                currentFile = "Uploading depth maps ($uploadedDepthMaps/${depthFiles.size})"
                            )
                        )
                    }
                    
                    val uploadResult = uploadDepthBatch(buildingId, uploadScanId, batch, authToken)
                    
                    if (!uploadResult.success) {
                        // Depth upload failure is not fatal - continue with warning
                        Log.w(TAG, "Depth upload failed: ${uploadResult.errorMessage}")
                        // Leaving the loop skips all remaining depth batches, and the upload
                        // carries on with GPS. The skipped bytes are never added to uploadedBytes.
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
                            currentFile = "Uploading GPS data"
                        )
                    )
                }
                // A GPS failure is only logged and does not change the final result.
                val gpsResult = uploadGPSData(buildingId, uploadScanId, gpsFile, authToken)
                if (!gpsResult.success) {
                    Log.w(TAG, "GPS upload failed: ${gpsResult.errorMessage}")
                } else {
                    Log.i(TAG, "GPS data uploaded: ${gpsResult.sampleCount} samples")
                }
                // The GPS bytes are credited whether or not the upload succeeded, so the byte
                // count keeps moving.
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
                            currentFile = "Uploading pressure data"
                        )
                    )
                }
                // Handled like GPS: a failure is logged, the upload continues, and the bytes are
                // credited below either way.
                val pressureResult = uploadPressureData(buildingId, uploadScanId, pressureFile, authToken)
                if (!pressureResult.success) {
                    Log.w(TAG, "Pressure upload failed: ${pressureResult.errorMessage}")
                } else {
                    Log.i(TAG, "Pressure data uploaded: ${pressureResult.sampleCount} samples")
                }
                uploadedBytes += pressureFile.length()
            }

            // Phase 6: Upload metadata (failure only logs a warning)
            val metadataFile = LocalStorageManager.getMetadataFile(context, buildingId, localScanId)
            // The metadata file is sent only if it exists. It is not counted in totalBytes, and no
            // progress report is made for it.
            if (metadataFile.exists()) {
                val metadataUploaded = uploadMetadata(buildingId, uploadScanId, metadataFile, authToken)
                if (!metadataUploaded) {
                    Log.w(TAG, "Metadata upload failed")
                }
            }

            // Complete
            withContext(Dispatchers.Main) {
                // The final report sets uploadedBytes to totalBytes, so it shows 100 percent even
                // when depth batches were skipped or GPS or pressure failed.
                onProgress(
                    UploadProgress(
                        totalFiles = 1,
                        uploadedFiles = 1,
                        totalBytes = totalBytes,
                        uploadedBytes = totalBytes,
                        currentFile = "Upload complete"
                    )
                )
            }

            // Clean up local scan data after successful upload
            val deleted = LocalStorageManager.deleteScanDirectory(context, buildingId, localScanId)
            // Deletion happens whenever the sequence reaches this point, including after failed
            // depth, GPS, pressure or metadata uploads. A false return is only left unlogged, and
            // the result is still success.
            if (deleted) {
                Log.d(TAG, "Cleaned up local scan data after upload: $localScanId")
            }

            Log.i(TAG, "═════════════════════════════════════════════════════════════")
            Log.i(TAG, "UPLOAD COMPLETE!")
            Log.i(TAG, "Building: $buildingId")
            Log.i(TAG, "Local scan: $localScanId -> Server scan: $uploadScanId")
            Log.i(TAG, "Frames: ${frameFiles.size}")
            Log.i(TAG, "═════════════════════════════════════════════════════════════")

            // Success here means the poses and every frame batch were accepted. The optional
            // phases are not reflected in this result.
            UploadResult(
                success = true,
                message = "Upload successful",
                scanId = uploadScanId,
                buildingId = buildingId,
                videoFrames = frameFiles.size
            )

        } catch (e: Exception) {
            Log.e(TAG, "═════════════════════════════════════════════════════════════")
            Log.e(TAG, "UPLOAD FAILED - Exception caught")
            Log.e(TAG, "Exception: ${e.javaClass.simpleName}")
            Log.e(TAG, "Message: ${e.message}")
            e.printStackTrace()
            Log.e(TAG, "═════════════════════════════════════════════════════════════")
            // The scan and building IDs are returned even on an exception, so the caller can match
            // the failure to its scan. errorCode stays null here.
            UploadResult(
                success = false,
                message = e.message ?: "Upload failed",
                scanId = uploadScanId,
                buildingId = buildingId
            )
        }
    }


    /**
     * Upload a batch of video frames.
     */
    private suspend fun uploadFrameBatch(
        buildingId: String,
        scanId: String,
        frames: List<File>,
        authToken: String
    ): SensorUploadResult = suspendCoroutine { continuation ->

        val url = "${ServerConfig.BASE_URL}api/scans/upload/frames"

        // The request is a multipart form. The two ID text fields come first in the body, followed
        // by one file part per frame.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)

        // Add each frame as a separate file part, named after the file without its extension
        for (frame in frames) {
            // For example, the file 000123.jpg is sent in the field 000123, with 000123.jpg as its
            // filename.
            val timestamp = frame.nameWithoutExtension

            multipartBuilder.addFormDataPart(
                timestamp,
                frame.name,
                frame.asRequestBody("image/jpeg".toMediaType())
            )
        }

        // asRequestBody reads each file when the body is written, so the frames are streamed from
        // disk during the request rather than loaded into memory here.
        val requestBody = multipartBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        // enqueue runs the call on OkHttp's own threads and invokes exactly one of the two
        // callbacks, which resumes the suspended coroutine once. Because this uses
        // suspendCoroutine, cancelling the calling coroutine does not cancel the call.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network failures such as timeouts or refused connections arrive here with
                // errorCode null, which sets them apart from HTTP error statuses.
                continuation.resume(SensorUploadResult(
                    success = false,
                    sampleCount = 0,
                    errorCode = null,
                    errorMessage = e.message ?: "Network error"
                ))
            }

            override fun onResponse(call: Call, response: Response) {
                // On success, errorCode holds the 2xx status and errorMessage holds a success
                // text, so callers must read the success field rather than test whether
                // errorMessage is set.
                if (response.isSuccessful) {
                    continuation.resume(SensorUploadResult(
                        success = true,
                        sampleCount = frames.size,
                        errorCode = response.code,
                        errorMessage = "Uploaded ${frames.size} frames"
                    ))
                } else {
                    // Non-2xx replies fail the batch. Only the status code is reported, and the
                    // response body is not read.
                    continuation.resume(SensorUploadResult(
                        success = false,
                        sampleCount = 0,
                        errorCode = response.code,
                        errorMessage = "HTTP ${response.code}"
                    ))
                }
            }
        })
    }

    /**
     * Upload a batch of depth files.
     */
    private suspend fun uploadDepthBatch(
        buildingId: String,
        scanId: String,
        depthFiles: List<File>,
        authToken: String
    ): SensorUploadResult = suspendCoroutine { continuation ->

        val url = "${ServerConfig.BASE_URL}api/scans/upload/depth"

        // Built the same way as a frame batch, but each part is typed application/octet-stream and
        // posted to the depth endpoint.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)

        // Add each depth file as a separate file part, named after the file without its extension
        for (depthFile in depthFiles) {
            // For example, the file 000123.bin is sent in the field 000123, with 000123.bin as its
            // filename.
            multipartBuilder.addFormDataPart(
                depthFile.nameWithoutExtension,
                depthFile.name,
                depthFile.asRequestBody("application/octet-stream".toMediaType())
            )
        }

        val requestBody = multipartBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        // As with frames, the callback runs on an OkHttp thread and resumes the coroutine exactly
        // once.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resume(SensorUploadResult(
                    success = false,
                    sampleCount = 0,
                    errorCode = null,
                    errorMessage = e.message ?: "Network error"
                ))
            }

            override fun onResponse(call: Call, response: Response) {
                // sampleCount is the number of files in this batch. uploadScan does not read it
                // and advances its own counter by the batch size instead.
                if (response.isSuccessful) {
                    continuation.resume(SensorUploadResult(
                        success = true,
                        sampleCount = depthFiles.size,
                        errorCode = response.code,
                        errorMessage = "Uploaded ${depthFiles.size} depth files"
                    ))
                } else {
                    continuation.resume(SensorUploadResult(
                        success = false,
                        sampleCount = 0,
                        errorCode = response.code,
                        errorMessage = "HTTP ${response.code}"
                    ))
                }
            }
        })
    }

    /**
     * Upload pose data CSV.
     */
    private suspend fun uploadPoses(
        buildingId: String,
        scanId: String,
        posesFile: File,
        authToken: String
    ): SensorUploadResult = suspendCoroutine { continuation ->

        val url = "${ServerConfig.BASE_URL}api/scans/upload/poses"
        // rowCount is used only in the reported result and does not affect the request.
        var rowCount = 0
        try {
            // A header plus 120 rows gives 120, an empty file gives -1, and a read failure leaves
            // 0. The file is read fully into memory here, then streamed again for the request.
            rowCount = posesFile.readLines().size - 1 // Subtract header
        } catch (e: Exception) {
            // Ignore count error if file read fails
        }

        // The CSV is the single file part, named poses, after the two ID fields.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)
            .addFormDataPart(
                "poses",
                posesFile.name,
                posesFile.asRequestBody("text/csv".toMediaType())
            )

        val requestBody = multipartBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resume(SensorUploadResult(
                    success = false,
                    sampleCount = 0,
                    errorCode = null,
                    errorMessage = e.message ?: "Network error"
                ))
            }

            override fun onResponse(call: Call, response: Response) {
                // uploadScan logs this sampleCount. The logged pose count is therefore the local
                // line count, not a number reported by the server.
                if (response.isSuccessful) {
                    continuation.resume(SensorUploadResult(
                        success = true,
                        sampleCount = rowCount,
                        errorCode = response.code,
                        errorMessage = "Uploaded $rowCount pose samples"
                    ))
                } else {
                    continuation.resume(SensorUploadResult(
                        success = false,
                        sampleCount = 0,
                        errorCode = response.code,
                        errorMessage = "HTTP ${response.code}"
                    ))
                }
            }
        })
    }

    /**
     * Upload pressure sensor data CSV.
     */
    private suspend fun uploadPressureData(
        buildingId: String,
        scanId: String,
        pressureFile: File,
        authToken: String
    ): SensorUploadResult = suspendCoroutine { continuation ->

        val url = "${ServerConfig.BASE_URL}api/scans/upload/pressure"
        // Counted as for poses: lines minus the header, -1 for an empty file, and 0 if reading
        // fails.
        var rowCount = 0
        try {
            rowCount = pressureFile.readLines().size - 1
        } catch (e: Exception) {
            // Ignore count error
        }

        // The pressure CSV is sent as the part named pressure, typed text/csv.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)
            .addFormDataPart(
                "pressure",
                pressureFile.name,
                pressureFile.asRequestBody("text/csv".toMediaType())
            )

        val requestBody = multipartBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resume(SensorUploadResult(
                    success = false,
                    sampleCount = 0,
                    errorCode = null,
                    errorMessage = e.message ?: "Network error"
                ))
            }

            override fun onResponse(call: Call, response: Response) {
                // sampleCount ends up only in uploadScan's log line. A failure here never stops
                // the upload.
                if (response.isSuccessful) {
                    continuation.resume(SensorUploadResult(
                        success = true,
                        sampleCount = rowCount,
                        errorCode = response.code,
                        errorMessage = "Uploaded $rowCount pressure samples"
                    ))
                } else {
                    continuation.resume(SensorUploadResult(
                        success = false,
                        sampleCount = 0,
                        errorCode = response.code,
                        errorMessage = "HTTP ${response.code}"
                    ))
                }
            }
        })
    }

    /**
     * Upload GPS/Location data CSV.
     */
    private suspend fun uploadGPSData(
        buildingId: String,
        scanId: String,
        gpsFile: File,
        authToken: String
    ): SensorUploadResult = suspendCoroutine { continuation ->

        val url = "${ServerConfig.BASE_URL}api/scans/upload/gps"
        // Counted as for poses: lines minus the header, -1 for an empty file, and 0 if reading
        // fails.
        var rowCount = 0
        try {
            rowCount = gpsFile.readLines().size - 1
        } catch (e: Exception) {
            // Ignore count error
        }

        // The GPS CSV is sent as the part named gps, typed text/csv.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)
            .addFormDataPart(
                "gps",
                gpsFile.name,
                gpsFile.asRequestBody("text/csv".toMediaType())
            )

        val requestBody = multipartBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resume(SensorUploadResult(
                    success = false,
                    sampleCount = 0,
                    errorCode = null,
                    errorMessage = e.message ?: "Network error"
                ))
            }

            override fun onResponse(call: Call, response: Response) {
                // As with pressure, the result only feeds a log line in uploadScan.
                if (response.isSuccessful) {
                    continuation.resume(SensorUploadResult(
                        success = true,
                        sampleCount = rowCount,
                        errorCode = response.code,
                        errorMessage = "Uploaded $rowCount GPS samples"
                    ))
                } else {
                    continuation.resume(SensorUploadResult(
                        success = false,
                        sampleCount = 0,
                        errorCode = response.code,
                        errorMessage = "HTTP ${response.code}"
                    ))
                }
            }
        })
    }

    /**
     * Upload scan metadata JSON.
     */
    private suspend fun uploadMetadata(
        buildingId: String,
        scanId: String,
        metadataFile: File,
        authToken: String
    ): Boolean = suspendCoroutine { continuation ->

        val url = "${ServerConfig.BASE_URL}api/scans/upload/metadata"

        // Unlike the other helpers, this one returns a plain Boolean, which uploadScan uses only
        // to decide whether to log a warning.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)
            .addFormDataPart(
                "metadata",
                metadataFile.name,
                metadataFile.asRequestBody("application/json".toMediaType())
            )

        val requestBody = multipartBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        // Both response branches close the response after deciding, which releases its connection.
        // The failure path has no response to close.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // This logs the network error's message. The caller then logs a second, generic
                // warning for the same failure.
                Log.e(TAG, "Metadata upload failed: ${e.message}")
                continuation.resume(false)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    Log.d(TAG, "Metadata uploaded successfully")
                    response.close()
                    continuation.resume(true)
                } else {
                    Log.w(TAG, "Metadata upload failed: ${response.code}")
                    response.close()
                    continuation.resume(false)
                }
            }
        })
    }

    /**
     * Result of sensor upload operation.
     */
    data class SensorUploadResult(
        val success: Boolean,
        val sampleCount: Int,
        val errorCode: Int?,
        val errorMessage: String
    )
}
