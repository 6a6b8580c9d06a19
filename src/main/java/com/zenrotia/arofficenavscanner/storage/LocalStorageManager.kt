/*
 * Lays out and writes the capture data for scans in the app's external files folder, as building
 * id, then "scans", then scan id. Every path helper goes through getBaseDir and getScanDir, which
 * create missing folders, so even a read-only query can create a scan folder. The object keeps no
 * state between calls, and every writer reopens its file. The CSV appenders write a header on the
 * first call and one row per call after that. The JSON writers overwrite their file, and the depth
 * writers put an 8-byte size header before the raw data. The save and append methods report
 * failure by logging and returning false, and the delete helpers prune empty parent folders from
 * the inside out.
 */
package com.zenrotia.arofficenavscanner.storage

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Single shared instance. Each method takes its context and ids as arguments, so calls for
 * different scans never share any data.
 */
object LocalStorageManager {
    private const val TAG = "LocalStorageManager"
    private const val APP_FOLDER = "AROfficeNav"

    /**
     * Resolves the root folder under the app-specific external files directory and creates it if
     * it is missing. It runs on every path lookup, so each lookup logs either the creation or the
     * existing path. When mkdirs fails, the folder is still returned and the extra log lines help
     * diagnose the failure. Later file writes into that folder will then throw and be reported by
     * their callers.
     */
    private fun getBaseDir(context: Context): File {
        val baseDir = File(context.getExternalFilesDir(null), APP_FOLDER)
        if (!baseDir.exists()) {
            val created = baseDir.mkdirs()
            if (created) {
                Log.d(TAG, "Created base directory: ${baseDir.absolutePath}")
            } else {
                Log.e(TAG, "Failed to create base directory: ${baseDir.absolutePath}")
                Log.e(TAG, "External storage state: ${Environment.getExternalStorageState()}")
                Log.e(TAG, "Directory writable: ${baseDir.canWrite()}")
            }
        } else {
            Log.d(TAG, "Base directory exists: ${baseDir.absolutePath}")
        }
        return baseDir
    }

    /**
     * Builds the scan path in one step, so mkdirs creates the building, scans and scan levels
     * together. For example, building "B1" and scan "s7" give base/B1/scans/s7.
     */
    fun getScanDir(context: Context, buildingId: String, scanId: String): File {
        // Path: buildingId/scans/scanId/
        val scanDir = File(getBaseDir(context), "$buildingId/scans/$scanId")
        // The folder is created here as a side effect, so callers never need their own mkdirs for
        // the scan level.
        if (!scanDir.exists()) {
            val created = scanDir.mkdirs()
            if (created) {
                Log.d(TAG, "Created scan directory: ${scanDir.absolutePath}")
            } else {
                Log.e(TAG, "Failed to create scan directory: ${scanDir.absolutePath}")
                Log.e(TAG, "Parent exists: ${scanDir.parentFile?.exists()}")
                Log.e(TAG, "Parent writable: ${scanDir.parentFile?.canWrite()}")

                // Try creating parent directories
                scanDir.parentFile?.let { parent ->
                    if (!parent.exists()) {
                        val parentCreated = parent.mkdirs()
                        Log.d(TAG, "Created parent directory: $parentCreated")
                    }
                }
            }
        }
        return scanDir
    }

    /**
     * Returns only the path and does not create the file. appendPoseData uses whether the file
     * exists to decide when to write the header.
     */
    fun getPosesFile(context: Context, buildingId: String, scanId: String): File {
        // Format: timestamp,frameNumber,x,y,z,qw,qx,qy,qz,trackingState,trackingGroup
        return File(getScanDir(context, buildingId, scanId), "poses.csv")
    }

    /**
     * Same lazy creation as the scan folder, one level deeper. Calling this makes an empty frames
     * folder even if no frame is ever saved.
     */
    fun getFramesDir(context: Context, buildingId: String, scanId: String): File {
        val framesDir = File(getScanDir(context, buildingId, scanId), "frames")
        if (!framesDir.exists()) {
            framesDir.mkdirs()
        }
        return framesDir
    }

    /**
     * Frame numbers are zero-padded to five digits, so 7 becomes frame_00007.jpg. For numbers 0 to
     * 99999, the order of file names then matches the numeric order that getFrameFiles relies on.
     */
    fun getFrameFile(context: Context, buildingId: String, scanId: String, frameNumber: Int): File {
        val framesDir = getFramesDir(context, buildingId, scanId)
        return File(framesDir, "frame_${String.format("%05d", frameNumber)}.jpg")
    }

    fun getDepthDir(context: Context, buildingId: String, scanId: String): File {
        val depthDir = File(getScanDir(context, buildingId, scanId), "depth")
        if (!depthDir.exists()) {
            depthDir.mkdirs()
        }
        return depthDir
    }

    fun getGPSFile(context: Context, buildingId: String, scanId: String): File {
        return File(getScanDir(context, buildingId, scanId), "gps.csv")
    }

    fun getPressureFile(context: Context, buildingId: String, scanId: String): File {
        return File(getScanDir(context, buildingId, scanId), "pressure.csv")
    }

    /**
     * The intrinsics are optional and are written only when all four values are present, so a
     * partial set is dropped silently. Only IOException is caught here, so any other exception
     * reaches the caller.
     */
    fun saveScanMetadata(
        context: Context,
        buildingId: String,
        scanId: String,
        startTimestampMs: Long,
        endTimestampMs: Long,
        width: Int,
        height: Int,
        fps: Int,
        frameCount: Int,
        fx: Float? = null,
        fy: Float? = null,
        cx: Float? = null,
        cy: Float? = null
    ): Boolean {
        return try {
            val metadataFile = getMetadataFile(context, buildingId, scanId)
            // This block starts with a comma, so it can be spliced directly after the last "note"
            // field below and still give valid JSON. When it is empty, the object ends at "note".
            val cameraIntrinsics = if (fx != null && fy != null && cx != null && cy != null) {
                """,
  "camera_intrinsics": {
    "focal_length_x": $fx,
    "focal_length_y": $fy,
    "principal_point_x": $cx,
    "principal_point_y": $cy,
    "distortion_k1": 0,
    "distortion_k2": 0,
    "distortion_p1": 0,
    "distortion_p2": 0,
    "camera_model": "pinhole",
    "distortion_model": "none",
    "note": "ARCore handles distortion internally"
  }"""
            } else {
                ""
            }

            // This is not clamped. If end is before start, the duration is negative, for example
            // start 5000 and end 3000 give -2000.
            val durationMs = endTimestampMs - startTimestampMs

            val json = """{
  "scan_start_timestamp_ms": $startTimestampMs,
  "scan_end_timestamp_ms": $endTimestampMs,
  "duration_ms": $durationMs,
  "resolution": "${width}x${height}",
  "width": $width,
  "height": $height,
  "fps": $fps,
  "frame_count": $frameCount,
  "capture_method": "arcore",
  "pose_source": "arcore_vio",
  "note": "Frames with ARCore 6-DoF poses, GPS, and pressure data"$cameraIntrinsics
}"""

            // writeText replaces any earlier metadata for the scan, so the last call wins.
            metadataFile.writeText(json)
            Log.i(TAG, "Saved scan metadata: frames=$frameCount, duration=${durationMs}ms, intrinsics=${fx != null}")
            true
        } catch (e: IOException) {
            Log.e(TAG, "Failed to save scan metadata", e)
            false
        }
    }

    /**
     * Writes one CSV row per call, in the column order listed in the header. Nothing is buffered,
     * so every row is written to the file before the method returns.
     */
    fun appendPoseData(
        context: Context,
        buildingId: String,
        scanId: String,
        timestamp: Long,
        frameNumber: Int,
        x: Float,
        y: Float,
        z: Float,
        qw: Float,
        qx: Float,
        qy: Float,
        qz: Float,
        trackingState: String,
        trackingGroup: Int
    ): Boolean {
        return try {
            val posesFile = getPosesFile(context, buildingId, scanId)
            // An existing file counts as "header present", even if it is empty.
            val shouldCreateHeader = !posesFile.exists()

            if (shouldCreateHeader) {
                Log.d(TAG, "Creating poses CSV: ${posesFile.absolutePath}")
                // writeText creates or truncates the file with the header line, and the row is
                // appended right after it in the same call.
                posesFile.writeText("timestamp,frameNumber,x,y,z,qw,qx,qy,qz,trackingState,trackingGroup\n")
            }

            posesFile.appendText("$timestamp,$frameNumber,$x,$y,$z,$qw,$qx,$qy,$qz,$trackingState,$trackingGroup\n")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to append pose data", e)
            false
        }
    }

    /**
     * The JPEG quality is passed straight to Bitmap.compress, which accepts 0 to 100. An existing
     * file for the same frame number is overwritten.
     */
    fun saveFrame(
        context: Context,
        buildingId: String,
        scanId: String,
        frameNumber: Int,
        bitmap: Bitmap,
        quality: Int = 90
    ): Boolean {
        return try {
            val frameFile = getFrameFile(context, buildingId, scanId, frameNumber)
            // The use block closes the stream even when compress throws, and the exception then
            // reaches the catch below.
            frameFile.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save frame $frameNumber", e)
            false
        }
    }

    /**
     * Save depth frame in binary format
     *
     * Binary format details:
     * - Header: 8 bytes (int32 width + int32 height)
     * - Data: Raw bytes of the first plane of the Image
     * - Byte order: Big-endian for dimensions
     * - Filename pattern: depth_00000.bin, depth_00001.bin, etc.
     *
     * @param context Application context
     * @param buildingId Building identifier
     * @param scanId Scan identifier
     * @param frameNumber Frame number
     * @param depthImage Depth Image
     * @return true if successful, false on error
     */
    fun saveDepthFrame(
        context: Context,
        buildingId: String,
        scanId: String,
        frameNumber: Int,
        depthImage: Image
    ): Boolean {
        return try {
            val scanDir = getScanDir(context, buildingId, scanId)
            // The folder path is built here directly rather than through getDepthDir, and it is
            // created here if it is missing.
            val depthDir = File(scanDir, "depth")
            if (!depthDir.exists()) {
                depthDir.mkdirs()
            }

            // The name uses the same five-digit padding as color frames, so depth_00012.bin pairs
            // with frame_00012.jpg.
            val depthFile = File(depthDir, "depth_${String.format("%05d", frameNumber)}.bin")

            // Extract first plane data
            val planeBuffer = depthImage.planes[0].buffer
            // remaining() counts the bytes from the buffer's current position to its limit, and
            // get then advances the position by that amount. A second call on the same Image would
            // therefore copy nothing.
            val planeSize = planeBuffer.remaining()
            val planeData = ByteArray(planeSize)
            planeBuffer.get(planeData)

            // Write binary format: width (4 bytes) + height (4 bytes) + raw plane data
            depthFile.outputStream().use { output ->
                // Write width and height as int32 (big-endian)
                val width = depthImage.width
                // Each int is split from its high byte down to its low byte. For example, width
                // 640 (0x00000280) is written as 00 00 02 80 and height 480 (0x000001E0) as 00 00
                // 01 E0.
                val height = depthImage.height

                // Write width (big-endian)
                output.write(byteArrayOf(
                    (width shr 24).toByte(),
                    (width shr 16).toByte(),
                    (width shr 8).toByte(),
                    width.toByte()
                ))

                // Write height (big-endian)
                output.write(byteArrayOf(
                    (height shr 24).toByte(),
                    (height shr 16).toByte(),
                    (height shr 8).toByte(),
                    height.toByte()
                ))

                // Write depth data
                output.write(planeData)
            }

            Log.d(TAG, "Saved depth frame $frameNumber: ${depthImage.width}x${depthImage.height}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save depth frame $frameNumber", e)
            false
        }
    }

    /**
     * Save depth frame from raw bytes in binary format
     *
     * Binary format: width (4 bytes) + height (4 bytes) + raw depth data
     */
    fun saveDepthFrameFromBytes(
        context: Context,
        buildingId: String,
        scanId: String,
        frameNumber: Int,
        width: Int,
        height: Int,
        depthBytes: ByteArray
    ): Boolean {
        // Writes the same layout as saveDepthFrame, but with the size given by the caller. Nothing
        // checks that depthBytes matches width and height, so readers must trust the header.
        return try {
            val scanDir = getScanDir(context, buildingId, scanId)
            val depthDir = File(scanDir, "depth")
            if (!depthDir.exists()) {
                depthDir.mkdirs()
            }

            val depthFile = File(depthDir, "depth_${String.format("%05d", frameNumber)}.bin")

            depthFile.outputStream().use { output ->
                // Write width and height as int32 (big-endian)
                output.write(byteArrayOf(
                    (width shr 24).toByte(),
                    (width shr 16).toByte(),
                    (width shr 8).toByte(),
                    width.toByte()
                ))

                // The height is written in the same big-endian order as the width, and the data
                // begins at byte offset 8.
                output.write(byteArrayOf(
                    (height shr 24).toByte(),
                    (height shr 16).toByte(),
                    (height shr 8).toByte(),
                    height.toByte()
                ))

                // Write depth data
                output.write(depthBytes)
            }

            Log.d(TAG, "Saved depth frame $frameNumber: ${width}x${height}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save depth frame $frameNumber", e)
            false
        }
    }

    /**
     * Writes the measured offset next to its raw samples, overwriting any earlier sync file for
     * the scan.
     */
    fun saveTimeSyncData(
        context: Context,
        buildingId: String,
        scanId: String,
        offsetMs: Long,
        allSamples: List<Long>
    ): Boolean {
        return try {
            val timeSyncFile = File(getScanDir(context, buildingId, scanId), "time_sync.json")
            // With an empty sample list, the samples array is empty, sample_count is 0, and
            // minOrNull and maxOrNull give null, so the range is written as [null, null].
            // measured_at is the wall-clock time of this call, not of the measurements.
            val json = """{
  "camera_imu_offset_ms": $offsetMs,
  "description": "Add this offset to IMU timestamps to synchronize with camera frames",
  "formula": "camera_time = imu_time + offset_ms",
  "measurement_samples": [${allSamples.joinToString(", ")}],
  "sample_count": ${allSamples.size},
  "offset_range_ms": [${allSamples.minOrNull()}, ${allSamples.maxOrNull()}],
  "measured_at": ${System.currentTimeMillis()},
  "note": "CRITICAL for motion compensation in VIO - misalignment causes 3-5cm position errors"
}"""

            timeSyncFile.writeText(json)
            Log.i(TAG, "Saved time sync data: offset=$offsetMs ms")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save time sync data", e)
            false
        }
    }

    /**
     * A missing sensor name is written as "Unknown". The other strings are inserted into the JSON
     * exactly as given.
     */
    fun saveDeviceMetadata(
        context: Context,
        buildingId: String,
        scanId: String,
        manufacturer: String,
        model: String,
        androidVersion: Int,
        accelSensorName: String?,
        gyroSensorName: String?
    ): Boolean {
        return try {
            // A fixed file name per scan, so a repeated call replaces the earlier device record.
            val deviceFile = File(getScanDir(context, buildingId, scanId), "device_metadata.json")
            val json = """{
  "device": {
    "manufacturer": "$manufacturer",
    "model": "$model",
    "android_version": $androidVersion
  },
  "sensors": {
    "accelerometer": "${accelSensorName ?: "Unknown"}",
    "gyroscope": "${gyroSensorName ?: "Unknown"}"
  },
  "timestamp": ${System.currentTimeMillis()},
  "note": "Used for device-specific IMU noise models on server"
}"""

            deviceFile.writeText(json)
            Log.i(TAG, "Saved device metadata: $manufacturer $model (Android $androidVersion)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save device metadata", e)
            false
        }
    }

    /**
     * Returns the path without creating the file, and saveScanMetadata writes through it.
     */
    fun getMetadataFile(context: Context, buildingId: String, scanId: String): File {
        return File(getScanDir(context, buildingId, scanId), "metadata.json")
    }

    /**
     * Follows the same header-on-first-call pattern as the pose CSV. The frameNumber column ties
     * each fix to the frame being captured when it was logged.
     */
    fun appendGPSData(
        context: Context,
        buildingId: String,
        scanId: String,
        timestamp: Long,
        frameNumber: Int,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        accuracy: Float,
        speed: Float,
        bearing: Float,
        provider: String
    ): Boolean {
        return try {
            val gpsFile = getGPSFile(context, buildingId, scanId)
            val shouldCreateHeader = !gpsFile.exists()

            if (shouldCreateHeader) {
                Log.d(TAG, "Creating GPS CSV: ${gpsFile.absolutePath}")
                gpsFile.writeText("timestamp,frameNumber,latitude,longitude,altitude,accuracy,speed,bearing,provider\n")
            }

            gpsFile.appendText("$timestamp,$frameNumber,$latitude,$longitude,$altitude,$accuracy,$speed,$bearing,$provider\n")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to append GPS data", e)
            false
        }
    }

    /**
     * Pressure rows use the same pattern, with accuracy written as an integer in the
     * altitudeAccuracy column.
     */
    fun appendPressureData(
        context: Context,
        buildingId: String,
        scanId: String,
        timestamp: Long,
        frameNumber: Int,
        pressure: Float,
        altitude: Float,
        accuracy: Int
    ): Boolean {
        return try {
            val pressureFile = getPressureFile(context, buildingId, scanId)
            val shouldCreateHeader = !pressureFile.exists()

            if (shouldCreateHeader) {
                Log.d(TAG, "Creating Pressure CSV: ${pressureFile.absolutePath}")
                pressureFile.writeText("timestamp,frameNumber,pressure,altitude,altitudeAccuracy\n")
            }

            pressureFile.appendText("$timestamp,$frameNumber,$pressure,$altitude,$accuracy\n")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to append pressure data", e)
            false
        }
    }

    /**
     * Counts a scan as pending only when both some frame files and a non-empty pose CSV exist.
     * GPS, pressure and depth files are not considered.
     */
    fun hasPendingData(context: Context, buildingId: String, scanId: String): Boolean {
        // getScanDir creates the folder when it can, so this check returns false only when that
        // creation failed.
        val scanDir = getScanDir(context, buildingId, scanId)
        if (!scanDir.exists()) return false

        // Check if frames directory has files and poses were recorded
        val framesDir = getFramesDir(context, buildingId, scanId)
        val posesFile = getPosesFile(context, buildingId, scanId)

        // Any entry in the frames folder counts here, not only JPEGs. listFiles returns null when
        // the folder can't be read, and that is treated as no frames.
        val hasFrames = framesDir.exists() && framesDir.listFiles()?.isNotEmpty() == true
        val hasPoses = posesFile.exists() && posesFile.length() > 0

        return hasFrames && hasPoses
    }

    /**
     * Counts only entries with the .jpg extension. Going through getFramesDir creates the frames
     * folder, so an unsaved scan gives 0.
     */
    fun getFrameCount(context: Context, buildingId: String, scanId: String): Int {
        val framesDir = getFramesDir(context, buildingId, scanId)
        return if (framesDir.exists()) {
            framesDir.listFiles { file -> file.extension == "jpg" }?.size ?: 0
        } else {
            0
        }
    }

    /**
     * Counts every entry in the frames folder. The path is built directly, so no frames folder is
     * created, although the scan folder still is.
     */
    fun getPendingFrameCount(context: Context, buildingId: String, scanId: String): Int {
        val framesDir = File(getScanDir(context, buildingId, scanId), "frames")
        return if (framesDir.exists()) {
            framesDir.listFiles()?.size ?: 0
        } else {
            0
        }
    }

    /**
     * Sorting by name gives numeric frame order because of the zero-padded names. An unreadable or
     * missing folder gives an empty list.
     */
    fun getFrameFiles(context: Context, buildingId: String, scanId: String): List<File> {
        val framesDir = File(getScanDir(context, buildingId, scanId), "frames")
        return if (framesDir.exists()) {
            framesDir.listFiles()?.sortedBy { it.name } ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * File.delete returns false rather than throwing for a missing file, so false covers both
     * "absent" and "could not delete".
     */
    fun deleteFrame(frameFile: File): Boolean {
        return try {
            val deleted = frameFile.delete()
            Log.d(TAG, "Deleted frame ${frameFile.name}: $deleted")
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete frame ${frameFile.name}", e)
            false
        }
    }

    /**
     * Each file is deleted only if it exists, so a scan with no sensor files returns true. A
     * failed delete makes the result false but does not stop the remaining files from being tried.
     */
    fun deleteSensorFiles(context: Context, buildingId: String, scanId: String): Boolean {
        val posesFile = getPosesFile(context, buildingId, scanId)
        val gpsFile = getGPSFile(context, buildingId, scanId)
        val pressureFile = getPressureFile(context, buildingId, scanId)

        return try {
            var success = true
            if (posesFile.exists()) {
                val deleted = posesFile.delete()
                Log.d(TAG, "Deleted poses.csv: $deleted")
                success = success && deleted
            }
            if (gpsFile.exists()) {
                val deleted = gpsFile.delete()
                Log.d(TAG, "Deleted gps.csv: $deleted")
                success = success && deleted
            }
            if (pressureFile.exists()) {
                val deleted = pressureFile.delete()
                Log.d(TAG, "Deleted pressure.csv: $deleted")
                success = success && deleted
            }
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete sensor files", e)
            false
        }
    }

    /**
     * Removes the scan folder and everything in it. After a successful delete, it also removes the
     * scans and building folders if they are left empty.
     */
    fun deleteScanDirectory(context: Context, buildingId: String, scanId: String): Boolean {
        return try {
            val scanDir = getScanDir(context, buildingId, scanId)
            if (!scanDir.exists()) {
                Log.w(TAG, "Scan directory doesn't exist: ${scanDir.absolutePath}")
                return false
            }

            Log.d(TAG, "Deleting scan directory: ${scanDir.absolutePath}")
            // deleteRecursively returns false if any entry remains. Files deleted before the
            // failure stay deleted, so a false result can leave a partial scan.
            val deleted = scanDir.deleteRecursively()

            if (deleted) {
                Log.d(TAG, "Successfully deleted scan: $scanId")

                // Clean up empty parent directories
                val scansDir = File(getBaseDir(context), "$buildingId/scans")
                if (scansDir.exists() && scansDir.listFiles()?.isEmpty() == true) {
                    scansDir.delete()
                    Log.d(TAG, "Deleted empty scans directory for building: $buildingId")
                }

                val buildingDir = File(getBaseDir(context), buildingId)
                if (buildingDir.exists() && buildingDir.listFiles()?.isEmpty() == true) {
                    buildingDir.delete()
                    Log.d(TAG, "Deleted empty building directory: $buildingId")
                }
            } else {
                Log.e(TAG, "Failed to delete scan directory: ${scanDir.absolutePath}")
            }

            deleted
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting scan directory", e)
            false
        }
    }

    // Remove empty frames, depth, scan, scans and building directories
    fun cleanupScanDirectory(context: Context, buildingId: String, scanId: String) {
        // Prunes from the innermost folders outward, and removes each one only when it is empty,
        // so no file is ever deleted here. For example, an empty frames folder next to a non-empty
        // poses.csv is removed, but the scan folder stays.
        val scanDir = getScanDir(context, buildingId, scanId)

        // Delete frames and depth folders if empty
        for (dataDir in listOf(File(scanDir, "frames"), File(scanDir, "depth"))) {
            if (dataDir.exists() && dataDir.listFiles()?.isEmpty() == true) {
                dataDir.delete()
            }
        }

        // Delete scan directory if completely empty
        if (scanDir.exists() && scanDir.listFiles()?.isEmpty() == true) {
            scanDir.delete()
        }

        // Delete scans directory if empty
        val scansDir = File(getBaseDir(context), "$buildingId/scans")
        if (scansDir.exists() && scansDir.listFiles()?.isEmpty() == true) {
            scansDir.delete()
        }

        // Delete building directory if empty
        val buildingDir = File(getBaseDir(context), buildingId)
        if (buildingDir.exists() && buildingDir.listFiles()?.isEmpty() == true) {
            buildingDir.delete()
        }
    }

    // Get the names of all scan directories for the building
    fun getScansWithPendingData(context: Context, buildingId: String): List<String> {
        // A missing building or scans folder gives an empty list. Plain files in the scans folder
        // are skipped.
        val scansDir = File(getBaseDir(context), "$buildingId/scans")
        if (!scansDir.exists()) return emptyList()

        return scansDir.listFiles()
            ?.filter { it.isDirectory }
            ?.map { it.name }
            ?: emptyList()
    }
}
