/*
 * Robolectric tests of the scanning screen with native graphics, driving Phone's simulated
 * permissions, sensors and camera frames and then reading the files that CameraActivity writes for
 * scan s1 of building b1 under the app's external files directory. scanning opens the camera with
 * all three extras, grants permissions and waits 5.5 seconds for the countdown to finish. Helpers
 * read poses.csv without its header, reach CameraActivity's private fields by reflection, and send
 * frames in batches of five until the progress text ends with a wanted status.
 */
package com.zenrotia.arofficenavscanner

import android.content.Intent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.google.ar.core.Session
import device.Phone
import java.io.DataInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scan = File(app.getExternalFilesDir(null), "AROfficeNav/b1/scans/s1")
    private fun file(name: String) = File(scan, name)
    /**
     * Splitting each row on commas gives columns matching the header checked below: index 1 is
     * frameNumber, 9 trackingState and 10 trackingGroup.
     */
    private fun poses() = file("poses.csv").readLines().drop(1).map { it.split(",") }

    /** Opens the camera for scan s1, grants its permissions and waits out the countdown. */
    private fun scanning() = Phone().start(Intent(app, CameraActivity::class.java)
        .putExtra("building_id", "b1").putExtra("building_name", "HQ").putExtra("scan_id", "s1"))
        .apply { allow(); waitSeconds(5.5); assertEquals("● SCANNING", text("streamingStatusText")) }

    /**
     * Reflection on CameraActivity's own declared fields; renaming one of those fields makes this
     * throw NoSuchFieldException.
     */
    private fun Phone.field(name: String) = CameraActivity::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(activity)

    /**
     * Sends five frames per check for up to 5 seconds; on timeout the assertion message is the
     * current progress text.
     */
    private fun Phone.capturesUntil(status: String) = waitFor(5.0) { frames(5); text("saveProgressText").endsWith(status) }
        .let { assertTrue(text("saveProgressText"), it) }

    @Test
    fun capturesAScanStartedFromTheList() {
        val phone = Phone().start(Intent(app, ScansListActivity::class.java)
            .putExtra("building_id", "b1").putExtra("building_name", "HQ"))
        assertTrue(phone.waitFor { phone.activity.findViewById<View>(R.id.addScanLayout).isShown })
        phone.type("scanIdInput", "s1")
        phone.tap("createScanButton")
        // Waits until the new row shows its Start Scan button before tapping it.
        assertTrue(phone.waitFor { phone.screen().contains("selectScanButton: Start Scan") })
        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        phone.allow()
        phone.waitSeconds(5.5)
        // A location and a pressure reading are given so that gps.csv and pressure.csv get rows
        // alongside the frames.
        phone.gps(59.91, 10.75)
        phone.pressure(1000f)
        phone.frames(40)
        phone.tap("stopButton")

        // metadata.json must hold the frame count and the camera intrinsics; the focal length is
        // compared within 0.01.
        val count = JSONObject(file("metadata.json").readText()).apply {
            assertEquals(499.2, getJSONObject("camera_intrinsics").getDouble("focal_length_x"), 0.01)
        }.getInt("frame_count")
        assertTrue(count > 10)
        // JPEGs may still be writing after stop, so the test waits for the folder to reach
        // frame_count.
        assertTrue(phone.waitFor { file("frames").list()!!.size == count })
        assertEquals("timestamp,frameNumber,x,y,z,qw,qx,qy,qz,trackingState,trackingGroup", file("poses.csv").readLines()[0])
        // Frame numbers in poses.csv must run from 0 to count-1 with no gaps, matching the
        // five-digit file names read below.
        assertEquals((0 until count).map { "$it" }, poses().map { it[1] })
        (0 until count).forEach { n ->
            val jpeg = file("frames/frame_%05d.jpg".format(n)).readBytes()
            // Each frame must begin with FF D8, the JPEG start-of-image marker.
            assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        }
        val depth = file("depth").listFiles()!!
        assertTrue(depth.isNotEmpty() && depth.all { it.name.matches(Regex("depth_\\d{5}\\.bin")) })
        depth.forEach { f ->
            DataInputStream(f.inputStream()).use { assertEquals(it.readInt() * it.readInt() * 2, it.readBytes().size) }
        }
        // One header line plus one row for each saved frame.
        assertEquals(count + 1, file("gps.csv").readLines().size)
        assertEquals(count + 1, file("pressure.csv").readLines().size)
        assertTrue(phone.activity is ScansListActivity)
        // Back on the list, the scan row must show a duration and a size in KB and offer Upload.
        assertTrue(phone.waitFor { Regex("frameCountText: \\d+s • \\d+ KB\n  selectScanButton: Upload").containsMatchIn(phone.screen()) })
    }

    @Test
    fun refusedPermissionsCloseTheScreen() {
        val phone = Phone().start(Intent(app, CameraActivity::class.java).putExtra("building_id", "b1").putExtra("scan_id", "s1"))
        val camera = phone.activity
        // Refusing the permissions must show the toast and destroy the camera screen.
        phone.allow(false)
        assertEquals("Permissions not granted", ShadowToast.getTextOfLatestToast())
        assertTrue(camera.isDestroyed)
    }

    @Test
    fun backWhileScanningSavesAndCloses() {
        val phone = scanning()
        phone.frames(5)
        val camera = phone.activity
        phone.tap("backButton")
        assertTrue(camera.isDestroyed)
        // Leaving with back must still write metadata whose frame_count equals the number of pose
        // rows.
        assertEquals(poses().size, JSONObject(file("metadata.json").readText()).getInt("frame_count"))
    }

    @Test
    fun recoveredTrackingStartsANewGroup() {
        val phone = scanning()
        phone.frames(10)
        val before = poses().last()[10].toInt()
        val rows = poses().size
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // A pause and resume through instrumentation interrupts tracking: the first row after
        // resume must read PAUSED, and the last row's group must be one higher than before the
        // pause.
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(phone.activity) }
        phone.waitSeconds(0.3)
        instrumentation.runOnMainSync { instrumentation.callActivityOnResume(phone.activity) }
        phone.frames(10)
        val after = poses().drop(rows)
        assertEquals("PAUSED", after.first()[9])
        assertEquals(before + 1, after.last()[10].toInt())
    }

    @Test
    fun depthFailuresSlowCaptureToFiveFpsAndRecoveryBringsBackThirty() {
        val phone = scanning()
        phone.capturesUntil("| Depth: OK | 30 fps")
        (phone.field("arSession") as Session).depthAvailable = false
        phone.capturesUntil("| Depth: NotYetAvailable | 5 fps")
        // Another 30 frames without depth must not bring back 30 fps.
        phone.frames(30)
        assertTrue(phone.text("saveProgressText"), phone.text("saveProgressText").endsWith("| 5 fps"))
        (phone.field("arSession") as Session).depthAvailable = true
        phone.capturesUntil("| Depth: OK | 30 fps")
    }

    @Test
    fun capturesAreSkippedWhileSavesBackUp() {
        val phone = scanning()
        val gate = CountDownLatch(1)
        // Two tasks that block on the latch occupy frameExecutor, so new saves back up and the
        // progress text must end with "(skip)".
        repeat(2) { (phone.field("frameExecutor") as ExecutorService).execute { gate.await() } }
        phone.frames(60)
        assertTrue(phone.text("saveProgressText"), phone.text("saveProgressText").endsWith("(skip)"))
        gate.countDown()
        // pendingFrames falling to 0 means every queued save has finished after the latch opened.
        assertTrue(phone.waitFor { (phone.field("pendingFrames") as AtomicInteger).get() == 0 })
        assertEquals(10, file("frames").list()!!.size)
        // Exactly 10 JPEGs are expected, while poses.csv must hold more than 10 rows, so rows are
        // logged even for captures that were skipped.
        assertTrue(poses().size > 10)
    }
}
