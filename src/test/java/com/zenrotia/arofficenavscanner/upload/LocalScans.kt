/*
 * Builds a complete local scan through LocalStorageManager, so upload tests have real files to
 * send. For each frame n it appends a pose, saves a frame from one shared 8×8 bitmap and a depth
 * frame, and appends a GPS row and a pressure row. It then writes the metadata once at the end.
 */
package com.zenrotia.arofficenavscanner.upload

import android.content.Context
import android.graphics.Bitmap
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager

/** Test fixture: a scan folder as CameraActivity leaves it, written through LocalStorageManager. */
object LocalScans {
    fun make(context: Context, buildingId: String, scanId: String, frames: Int = 12) {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        for (n in 0 until frames) {
            LocalStorageManager.appendPoseData(context, buildingId, scanId, 1000L + n, n, n * 0.1f, 0f, 0f, 1f, 0f, 0f, 0f, "TRACKING", 0)
            LocalStorageManager.saveFrame(context, buildingId, scanId, n, bitmap)
            // ByteArray(8) is 2 × 2 depth values at two bytes each.
            LocalStorageManager.saveDepthFrameFromBytes(context, buildingId, scanId, n, 2, 2, ByteArray(8))
            LocalStorageManager.appendGPSData(context, buildingId, scanId, 1000L + n, n, 59.9, 10.7, 40.0, 4f, 0f, 0f, "gps")
            LocalStorageManager.appendPressureData(context, buildingId, scanId, 1000L + n, n, 1009f, 31f, 0)
        }
        // The end time of frames * 33 gives 396 for the default 12 frames.
        LocalStorageManager.saveScanMetadata(context, buildingId, scanId, 0L, frames * 33L, 8, 8, 30, frames)
    }
}
