/*
 * Checks under Robolectric how LocalStorageManager lays a scan out on disk. The tests cover the
 * building and scan folder tree, CSV files that get their header only on the first append, frame
 * counting, a depth file that starts with its size, folder deletion and the metadata JSON. Every
 * test uses building "b1" with scan "s1" or "s2", so paths and file contents are compared as
 * literal values. ScanMetadata's own save and load are also tested against the same scan folder.
 */
package com.zenrotia.arofficenavscanner.storage

import android.content.Context
import com.zenrotia.arofficenavscanner.models.ScanMetadata
import java.io.DataInputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStorageManagerTest {
    /**
     * This is Robolectric's application context, and the expected paths below are built from its
     * external files dir rather than hard-coded.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun scanFolderLayout() {
        // getScanDir returns the path and also creates the folder, as the isDirectory check shows.
        // The layout is AROfficeNav/<building>/scans/<scan>.
        val scanDir = LocalStorageManager.getScanDir(context, "b1", "s1")
        assertEquals(File(context.getExternalFilesDir(null), "AROfficeNav/b1/scans/s1"), scanDir)
        assertTrue(scanDir.isDirectory)
        // Frame numbers are zero-padded to five digits, so frame 7 becomes frame_00007.jpg in the
        // frames subfolder.
        assertEquals(File(scanDir, "frames/frame_00007.jpg"), LocalStorageManager.getFrameFile(context, "b1", "s1", 7))
        // Only the path is compared here; the test does not require the depth folder to exist.
        assertEquals(File(scanDir, "depth"), LocalStorageManager.getDepthDir(context, "b1", "s1"))
        // The four data files sit directly in the scan folder, and relativeTo reduces each one to
        // its bare name for the comparison.
        assertEquals(listOf("poses.csv", "gps.csv", "pressure.csv", "metadata.json"), listOf(
            LocalStorageManager.getPosesFile(context, "b1", "s1"),
            LocalStorageManager.getGPSFile(context, "b1", "s1"),
            LocalStorageManager.getPressureFile(context, "b1", "s1"),
            LocalStorageManager.getMetadataFile(context, "b1", "s1")
        ).map { it.relativeTo(scanDir).path })
    }

    @Test
    fun csvHeadersAreWrittenOnce() {
        // Appending for n = 0 and then n = 1 shows that each file gets its header once, when it is
        // first written, and not on every call.
        repeat(2) { n ->
            LocalStorageManager.appendPoseData(context, "b1", "s1", 100L + n, n, 1f, 2f, 3f, 1f, 0f, 0f, 0f, "TRACKING", 0)
            LocalStorageManager.appendGPSData(context, "b1", "s1", 100L + n, n, 59.9, 10.7, 20.0, 5f, 0f, 0f, "gps")
            LocalStorageManager.appendPressureData(context, "b1", "s1", 100L + n, n, 1000f, 110f, 0)
        }
        val poses = LocalStorageManager.getPosesFile(context, "b1", "s1").readLines()
        // Floats use Kotlin's default formatting, so 1f is written as 1.0. The timestamps 100 + n
        // give 100 and 101.
        assertEquals(listOf(
            "timestamp,frameNumber,x,y,z,qw,qx,qy,qz,trackingState,trackingGroup",
            "100,0,1.0,2.0,3.0,1.0,0.0,0.0,0.0,TRACKING,0",
            "101,1,1.0,2.0,3.0,1.0,0.0,0.0,0.0,TRACKING,0"
        ), poses)
        val gps = LocalStorageManager.getGPSFile(context, "b1", "s1").readLines()
        // Only the header and the first row are compared; the provider string is the last column.
        assertEquals(listOf("timestamp,frameNumber,latitude,longitude,altitude,accuracy,speed,bearing,provider",
            "100,0,59.9,10.7,20.0,5.0,0.0,0.0,gps"), gps.take(2))
        val pressure = LocalStorageManager.getPressureFile(context, "b1", "s1").readLines()
        // One header plus two appended rows gives three lines.
        assertEquals(3, pressure.size)
        assertEquals("timestamp,frameNumber,pressure,altitude,altitudeAccuracy", pressure[0])
    }

    @Test
    fun framesCountOnlyJpegsAndPendingDataNeedsPoses() {
        // Files are written straight into the frames folder without going through saveFrame, so
        // the counts below depend only on file names.
        val framesDir = LocalStorageManager.getFramesDir(context, "b1", "s1")
        File(framesDir, "frame_00000.jpg").writeText("x")
        File(framesDir, "frame_00001.jpg").writeText("x")
        File(framesDir, "notes.txt").writeText("x")
        // getFrameCount counts only the two .jpg names. getPendingFrameCount and getFrameFiles
        // count every file, notes.txt included, and getFrameFiles lists them in name order here.
        assertEquals(2, LocalStorageManager.getFrameCount(context, "b1", "s1"))
        assertEquals(3, LocalStorageManager.getPendingFrameCount(context, "b1", "s1"))
        assertEquals(listOf("frame_00000.jpg", "frame_00001.jpg", "notes.txt"),
            LocalStorageManager.getFrameFiles(context, "b1", "s1").map { it.name })
        // Frames alone leave hasPendingData false; one appended pose row turns it true.
        assertFalse(LocalStorageManager.hasPendingData(context, "b1", "s1"))
        LocalStorageManager.appendPoseData(context, "b1", "s1", 1L, 0, 0f, 0f, 0f, 1f, 0f, 0f, 0f, "TRACKING", 0)
        assertTrue(LocalStorageManager.hasPendingData(context, "b1", "s1"))
    }

    @Test
    fun depthFrameHoldsSizeThenData() {
        // The two ints 2 and 1 are read back first, in the order they were passed and big-endian
        // as DataInputStream.readInt expects, followed by the four raw bytes.
        LocalStorageManager.saveDepthFrameFromBytes(context, "b1", "s1", 3, 2, 1, byteArrayOf(1, 2, 3, 4))
        val file = File(LocalStorageManager.getDepthDir(context, "b1", "s1"), "depth_00003.bin")
        DataInputStream(file.inputStream()).use {
            assertEquals(2, it.readInt())
            assertEquals(1, it.readInt())
            assertEquals(listOf<Byte>(1, 2, 3, 4), it.readBytes().toList())
        }
    }

    @Test
    fun deletingTheLastScanRemovesTheEmptyBuildingFolders() {
        // getScanDir creates s1, and getFramesDir for s2 creates that scan's folder, so both are
        // listed as scans with pending data even though neither holds any file.
        LocalStorageManager.getScanDir(context, "b1", "s1")
        LocalStorageManager.getFramesDir(context, "b1", "s2")
        assertEquals(setOf("s1", "s2"), LocalStorageManager.getScansWithPendingData(context, "b1").toSet())
        // Two levels up from the scan folder is the building folder, because scans sit under
        // <building>/scans.
        val buildingDir = LocalStorageManager.getScanDir(context, "b1", "s1").parentFile!!.parentFile!!

        // Deleting one scan keeps the building folder while another scan remains. Deleting the
        // last one also removes the building folder, and the listing then returns an empty list
        // instead of failing.
        assertTrue(LocalStorageManager.deleteScanDirectory(context, "b1", "s1"))
        assertEquals(listOf("s2"), LocalStorageManager.getScansWithPendingData(context, "b1"))
        assertTrue(LocalStorageManager.deleteScanDirectory(context, "b1", "s2"))
        assertFalse(buildingDir.exists())
        assertEquals(emptyList<String>(), LocalStorageManager.getScansWithPendingData(context, "b1"))
    }

    @Test
    fun scanMetadataCarriesIntrinsicsOnlyWhenAllAreKnown() {
        // Start 1000 and end 4000 give duration_ms 3000, and 640 and 480 are joined as "640x480".
        // With no intrinsics passed, no camera_intrinsics object is written.
        LocalStorageManager.saveScanMetadata(context, "b1", "s1", 1000L, 4000L, 640, 480, 10, 30)
        val plain = JSONObject(LocalStorageManager.getMetadataFile(context, "b1", "s1").readText())
        assertEquals(3000L, plain.getLong("duration_ms"))
        assertEquals("640x480", plain.getString("resolution"))
        assertFalse(plain.has("camera_intrinsics"))

        // focal_length_y is read back from the second of the four trailing floats, 501.
        LocalStorageManager.saveScanMetadata(context, "b1", "s1", 1000L, 4000L, 640, 480, 10, 30, 500f, 501f, 320f, 240f)
        val full = JSONObject(LocalStorageManager.getMetadataFile(context, "b1", "s1").readText())
        assertEquals(501.0, full.getJSONObject("camera_intrinsics").getDouble("focal_length_y"), 0.0)
    }

    @Test
    fun scanMetadataSavesAndLoads() {
        val dir = LocalStorageManager.getScanDir(context, "b1", "s1")
        // load returns null, without throwing, both when metadata.json is absent and when the file
        // is not valid JSON.
        assertNull(ScanMetadata.load(dir))
        val metadata = ScanMetadata("s1", "b1", 5L, "Maker Phone", "1.0", 3, 1234L, "640x480", 30, 90)
        // save reports true on success, and load then yields an object equal to the one saved.
        assertTrue(ScanMetadata.save(metadata, dir))
        assertEquals(metadata, ScanMetadata.load(dir))
        File(dir, "metadata.json").writeText("{not json")
        assertNull(ScanMetadata.load(dir))
    }
}
