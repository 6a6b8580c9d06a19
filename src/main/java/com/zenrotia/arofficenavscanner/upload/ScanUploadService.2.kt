package com.zenrotia.arofficenavscanner.upload

import android.content.Context
import android.util.Log

import com.zenrotia.arofficenavscanner.config.ServerConfig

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
        private const val FRAME_BATCH_SIZE = 10
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 2000L
    }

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

        // Captures everything between the quotes up to the first quote, so a value holding an
        // escaped quote is cut short there. A missing key yields null, which the caller replaces
        // with a default message.
        fun extractString(json: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

        try {
            val baseUrl = ServerConfig.BASE_URL.let {
                if (it.endsWith("/")) it else "$it/"
            }

            val url = "${baseUrl}api/scans/check/$buildingId/$scanId"

            Log.d(TAG, "Checking if scan ID exists: $buildingId/$scanId")

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $authToken")
                .get()
                .build()

            val response = client.newCall(request).execute()

            return@withContext when {
                response.isSuccessful -> {
                    val body = response.body?.string() ?: "{}"
                    // These literal searches only match compact JSON with no space after the
                    // colon. A body written as "conflict": true would read as false, and the ID
                    // would be treated as free.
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

                // A 409 is reported as an existing scan with data, whatever the body says. Only
                // frameCount and message are read from the body. isReserved is always false on
                // this path.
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
            // Network and parsing exceptions are turned into a result, never rethrown. errorCode
            // stays null, which separates this case from an HTTP failure.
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
        // The unsuffixed ID is tried first. Suffixes start at -1, so for base "scanA" the
        // candidates are "scanA", "scanA-1", ... "scanA-100" with the default maxAttempts.
        val baseResult = checkScanExists(buildingId, baseScanId, authToken)
        // Only the conflict flag decides availability. A failed check also has conflict = false,
        // so its ID is returned as available.
        if (!baseResult.conflict) {
            return@withContext baseScanId
        }

        // This makes at most maxAttempts + 1 sequential network round trips. A maxAttempts of 0 or
        // less skips the loop and returns null as soon as the base ID conflicts.
        for (i in 1..maxAttempts) {
            val candidateId = "$baseScanId-$i"
            val result = checkScanExists(buildingId, candidateId, authToken)

            if (!result.conflict) {
                Log.i(TAG, "Found available scan ID: $candidateId (after $i attempts)")
                return@withContext candidateId
            }
        }

        Log.e(TAG, "Could not find available scan ID after $maxAttempts attempts")
        return@withContext null
    }

    /**
     * Progress data for upload operations.
     */
    data class UploadProgress(
        val totalBytes: Long,
        val uploadedBytes: Long,
        val percentage: Int,
        val currentFile: String
    )

    /**
     * Result of upload operation.
     *
     * @property success Whether the upload succeeded
     * @property errorCode HTTP error code if failed, null otherwise
     * @property errorDetails Detailed error message if failed, null otherwise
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
     * Upload a complete scan dataset to the server.
     *
     * @param buildingId Building identifier
     * @param localScanId Scan identifier used for local files
     * @param uploadScanId Scan identifier used on the server (defaults to localScanId)
     * @param authToken Authentication token
     * @param onProgress Progress callback for upload updates
     * @return UploadResult with success status and counts
     */
    suspend fun uploadScan(
        buildingId: String,
        localScanId: String,
        uploadScanId: String = localScanId,
        authToken: String,
        onProgress: ((UploadProgress) -> Unit)? = null
    ): UploadResult = withContext(Dispatchers.IO) {
        /**
         * Any exception thrown by a phase, including a file read or request construction error,
         * ends the whole upload. It is reported as a failure with errorCode null.
         */
        try {
            Log.i(TAG, "Starting upload for scan: $localScanId as $uploadScanId in building: $buildingId")

            // Calculate total files for progress
            val videoDir = LocalDataStorage.getVideoDirectory(context, localScanId)
            // listFiles returns null if the directory is missing or unreadable. That becomes an
            // empty list, so the frame phase is skipped rather than failing.
            val frameFiles = videoDir.listFiles()?.filter { it.extension == "jpg" } ?: emptyList()

            val sensorDir = LocalDataStorage.getSensorDirectory(context, localScanId)
            // The sensor files are only counted to size the progress reports. The CSVs themselves
            // are fetched below through fixed LocalDataStorage paths.
            val sensorFiles = sensorDir.listFiles()?.filter { it.extension == "csv" || it.extension == "json" } ?: emptyList()

            var uploadedFrames = 0
            var uploadedSensorFiles = 0
            var totalSamplesUploaded = 0

            // Phase 0: Metadata
            val metadataFile = LocalDataStorage.getMetadataFile(context, localScanId)
            // Metadata is sent before the frames. Its Boolean result is ignored, so a failed
            // metadata upload does not stop the rest.
            if (metadataFile.exists()) {
                // totalBytes here and in the sensor phases is a file count, not a byte count. For
                // example, 25 frames and 3 sensor files give 28.
                onProgress?.invoke(UploadProgress(
                    totalBytes = frameFiles.size.toLong() + sensorFiles.size,
                    uploadedBytes = 0,
                    percentage = 0,
                    currentFile = "metadata.json"
                ))
                uploadMetadata(buildingId, uploadScanId, metadataFile, authToken)
            }

            // Phase 1: Upload video frames in batches
            if (frameFiles.isNotEmpty()) {
                // Frames go in groups of FRAME_BATCH_SIZE. For example, 25 frames make batches of
                // 10, 10 and 5, and progress is reported before each one as 0%, 40% and 80%.
                val batches = frameFiles.chunked(FRAME_BATCH_SIZE)

                for ((index, batch) in batches.withIndex()) {
                    onProgress?.invoke(UploadProgress(
                        totalBytes = frameFiles.size.toLong(),
                        uploadedBytes = uploadedFrames.toLong(),
                        percentage = (uploadedFrames.toFloat() / frameFiles.size * 100).toInt(),
                        currentFile = "Video frames batch ${index + 1}/${batches.size}"
                    ))

                    // Batches are sent one after another. The first failing batch aborts the whole
                    // upload, but batches already sent stay on the server. MAX_RETRIES and
                    // RETRY_DELAY_MS are not used here.
                    val result = uploadFrameBatch(buildingId, uploadScanId, batch, authToken)
                    if (result.success) {
                        uploadedFrames += batch.size
                    } else {
                        return@withContext UploadResult(
                            success = false,
                            message = "Failed to upload video frames: ${result.errorMessage}",
                            scanId = uploadScanId,
                            buildingId = buildingId,
                            errorCode = result.errorCode,
                            errorDetails = result.errorMessage
                        )
                    }
                }
            }

            // Phase 2: Upload pose data
            val poseFile = LocalDataStorage.getPoseDataFile(context, localScanId)
            // A failed sensor upload in this phase or the next two is not counted, but it does not
            // stop the upload. The overall result can still report success.
            if (poseFile.exists()) {
                // The sensor percentage divides by the sensor file count. If sensorFiles is empty,
                // the float division gives NaN, and toInt turns NaN into 0. If more phases run
                // than files were counted, the value can exceed 100.
                onProgress?.invoke(UploadProgress(
                    totalBytes = frameFiles.size.toLong() + sensorFiles.size,
                    uploadedBytes = uploadedSensorFiles.toLong(),
                    percentage = ((uploadedSensorFiles.toFloat() / sensorFiles.size) * 100).toInt(),
                    currentFile = "pose_data.csv"
                ))

                val result = uploadPoses(buildingId, uploadScanId, poseFile, authToken)
                if (result.success) {
                    totalSamplesUploaded += result.sampleCount
                    uploadedSensorFiles++
                }
            }

            // Phase 3: Upload pressure/barometer data
            val pressureFile = LocalDataStorage.getPressureDataFile(context, localScanId)
            if (pressureFile.exists()) {
                onProgress?.invoke(UploadProgress(
                    totalBytes = frameFiles.size.toLong() + sensorFiles.size,
                    uploadedBytes = uploadedSensorFiles.toLong(),
                    percentage = ((uploadedSensorFiles.toFloat() / sensorFiles.size) * 100).toInt(),
                    currentFile = "pressure_data.csv"
                ))

                val result = uploadPressureData(buildingId, uploadScanId, pressureFile, authToken)
                if (result.success) {
                    totalSamplesUploaded += result.sampleCount
                    uploadedSensorFiles++
                }
            }

            // Phase 4: Upload GPS/Location data
            val gpsFile = LocalDataStorage.getGpsDataFile(context, localScanId)
            if (gpsFile.exists()) {
                onProgress?.invoke(UploadProgress(
                    totalBytes = frameFiles.size.toLong() + sensorFiles.size,
                    uploadedBytes = uploadedSensorFiles.toLong(),
                    percentage = ((uploadedSensorFiles.toFloat() / sensorFiles.size) * 100).toInt(),
                    currentFile = "gps_data.csv"
                ))

                val result = uploadGPSData(buildingId, uploadScanId, gpsFile, authToken)
                if (result.success) {
                    totalSamplesUploaded += result.sampleCount
                    uploadedSensorFiles++
                }
            }

            // Reaching here means every frame batch succeeded. Sensor phases may have failed;
            // sensorSamples only counts the rows from phases that succeeded.
            Log.i(TAG, "Upload completed successfully for scan: $localScanId")
            return@withContext UploadResult(
                success = true,
                message = "Scan uploaded successfully",
                scanId = uploadScanId,
                buildingId = buildingId,
                videoFrames = uploadedFrames,
                sensorSamples = totalSamplesUploaded
            )

        } catch (e: Exception) {
            Log.e(TAG, "Upload failed for scan: $localScanId", e)
            return@withContext UploadResult(
                success = false,
                message = "Upload failed: ${e.message}",
                scanId = uploadScanId,
                buildingId = buildingId,
                errorCode = null,
                errorDetails = e.message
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

        // Unlike checkScanExists, these upload URLs append the path directly to BASE_URL. They
        // rely on BASE_URL already ending in "/".
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)

        // Add each frame as a separate file part, named after the file without its extension
        for (frame in frames) {
            // Each part's field name is the file name without its extension, so files with the
            // same base name produce duplicate field names.
            val timestamp = frame.nameWithoutExtension

            multipartBuilder.addFormDataPart(
                timestamp,
                frame.name,
                frame.asRequestBody("image/jpeg".toMediaType())
            )
        }

        val requestBody = multipartBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        // The asynchronous callback resumes the coroutine from OkHttp's thread. Cancelling the
        // coroutine does not cancel this call, because suspendCoroutine is not cancellable.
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
                // errorCode carries the HTTP status even on success. The response is not closed on
                // this path.
                if (response.isSuccessful) {
                    continuation.resume(SensorUploadResult(
                        success = true,
                        sampleCount = frames.size,
                        errorCode = response.code,
                        errorMessage = "Uploaded ${frames.size} frames"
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
     * Upload a batch of depth files.
     */
    private suspend fun uploadDepthBatch(
        buildingId: String,
        scanId: String,
        depthFiles: List<File>,
        authToken: String
    ): SensorUploadResult = suspendCoroutine { continuation ->

        val url = "${ServerConfig.BASE_URL}api/scans/upload/depth"

        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("buildingId", buildingId)
            .addFormDataPart("scanId", scanId)

        // Add each depth file as a separate file part, named after the file without its extension
        for (depthFile in depthFiles) {
            // Depth files are sent as generic binary. The field name comes from the file name, as
            // with frames.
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
        var rowCount = 0
        try {
            // The count assumes exactly one header line, so an empty file gives -1. A trailing
            // blank line is not counted by readLines. If the read fails, the count stays 0 and the
            // upload still goes ahead.
            rowCount = posesFile.readLines().size - 1 // Subtract header
        } catch (e: Exception) {
            // Ignore count error if file read fails
        }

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
            // Transport failures leave errorCode null, so callers can tell them from HTTP errors.
            override fun onFailure(call: Call, e: IOException) {
                continuation.resume(SensorUploadResult(
                    success = false,
                    sampleCount = 0,
                    errorCode = null,
                    errorMessage = e.message ?: "Network error"
                ))
            }

            override fun onResponse(call: Call, response: Response) {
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
        var rowCount = 0
        try {
            // This is the same header-minus-one count as for poses. An empty file gives -1 and a
            // read failure gives 0.
            rowCount = pressureFile.readLines().size - 1
        } catch (e: Exception) {
            // Ignore count error
        }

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
        var rowCount = 0
        try {
            // This is the same header-minus-one count. The GPS upload goes ahead even if counting
            // fails.
            rowCount = gpsFile.readLines().size - 1
        } catch (e: Exception) {
            // Ignore count error
        }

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

        // The result only says whether the request was accepted. Failures are logged, not thrown.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Metadata upload failed: ${e.message}")
                continuation.resume(false)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    Log.d(TAG, "Metadata uploaded successfully")
                    // The body is never read here, so the response is closed explicitly to release
                    // its connection before resuming.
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
