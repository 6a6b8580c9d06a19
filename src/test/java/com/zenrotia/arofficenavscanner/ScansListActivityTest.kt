/*
 * Robolectric tests of a building's scan list, working on folders under AROfficeNav/b1/scans in
 * the app's external files directory. Scans are made directly with LocalStorageManager; open then
 * starts the screen with the extras that BuildingsListActivity passes and waits for the add-scan
 * layout, which shows once loading ends. The tests cover row texts, the scan-id checks and their
 * toasts, confirmed deletion, opening the camera, closing, and a missing building id.
 */
package com.zenrotia.arofficenavscanner

import android.content.Intent
import android.view.View
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager
import device.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScansListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scansDir = File(app.getExternalFilesDir(null), "AROfficeNav/b1/scans")
    /**
     * Gives an empty set while the scans folder does not exist yet.
     */
    private fun folders() = scansDir.list()?.toSet() ?: emptySet()

    /** Opens the list as BuildingsListActivity does and waits until it has loaded. */
    private fun open() = Phone().start(Intent(app, ScansListActivity::class.java)
        .putExtra("building_id", "b1").putExtra("building_name", "HQ")).also { it.loaded() }

    private fun Phone.loaded() = assertTrue(waitFor { activity.findViewById<View>(R.id.addScanLayout).isShown })

    /**
     * Returns the newest toast once the list has reloaded, so each call sees the answer to its own
     * attempt.
     */
    private fun Phone.create(id: String): String {
        type("scanIdInput", id)
        tap("createScanButton")
        loaded()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun listsTheBuildingsScansWithDurationAndSize() {
        val frames = LocalStorageManager.getFramesDir(app, "b1", "walk")
        // 60 frames of 2048 bytes each must show as 2s and 120 KB, where 60 × 2048 = 122880 bytes
        // and 122880 / 1024 = 120.
        repeat(60) { File(frames, "frame_%05d.jpg".format(it)).writeBytes(ByteArray(2048)) }
        // A folder with no frames must read No video yet and offer Start Scan instead of Upload.
        LocalStorageManager.getScanDir(app, "b1", "empty")
        val screen = open().screen()
        assertTrue(screen, screen.contains("buildingNameHeader: HQ"))
        assertTrue(screen, screen.contains("scanIdText: walk\n  frameCountText: 2s • 120 KB\n  selectScanButton: Upload"))
        assertTrue(screen, screen.contains("scanIdText: empty\n  frameCountText: No video yet\n  selectScanButton: Start Scan"))
    }

    @Test
    fun createsAScanAndRefusesBadIds() {
        LocalStorageManager.getScanDir(app, "b1", "s1")
        val phone = open()
        // A blank id, an id with a space and punctuation, and an existing id are each refused, and
        // none of them creates a folder.
        assertEquals("Please enter a scan ID", phone.create(" "))
        assertEquals("Scan ID must contain only letters and numbers (no spaces or special characters)", phone.create("a b!"))
        assertEquals("Scan ID already exists. Please use a unique ID.", phone.create("s1"))
        assertEquals(setOf("s1"), folders())
        assertEquals("Scan created! Tap it to start capturing.", phone.create("s2"))
        assertEquals(setOf("s1", "s2"), folders())
        // After a successful create the input must be cleared and the new row listed.
        assertEquals("", phone.text("scanIdInput"))
        assertTrue(phone.screen().contains("scanIdText: s2"))
    }

    @Test
    fun deleteAsksFirst() {
        LocalStorageManager.getScanDir(app, "b1", "s1")
        val phone = open()
        phone.tapRow("scansRecyclerView", 0, "deleteScanButton")
        // Cancelling the dialog must leave the folder in place.
        phone.dialog(false)
        assertEquals(setOf("s1"), folders())
        phone.tapRow("scansRecyclerView", 0, "deleteScanButton")
        phone.dialog(true)
        assertTrue(phone.waitFor { phone.activity.findViewById<View>(R.id.emptyStateLayout).isShown })
        assertFalse(File(scansDir, "s1").exists())
        // Deleting an empty scan frees 0 B, and the toast reports that figure.
        assertEquals("Scan 's1' deleted (0 B removed)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startScanOpensTheCameraForThatScan() {
        LocalStorageManager.getScanDir(app, "b1", "s1")
        val phone = open()
        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        val camera = phone.activity
        assertTrue(camera is CameraActivity)
        // The camera must receive all three extras: the building id and name from this screen, and
        // the tapped row's scan id.
        assertEquals(listOf("b1", "HQ", "s1"), listOf("building_id", "building_name", "scan_id").map { camera.intent.getStringExtra(it) })
    }

    @Test
    fun backCloses() {
        val phone = open()
        val list = phone.activity
        phone.tap("backButton")
        assertTrue(list.isDestroyed)
    }

    @Test
    fun noBuildingIdClosesAtOnce() {
        // Built without extras and without Phone; create() alone must already have the activity
        // finishing.
        val list = Robolectric.buildActivity(ScansListActivity::class.java, Intent(app, ScansListActivity::class.java)).create().get()
        assertTrue(list.isFinishing)
        assertEquals("Error: No building ID provided", ShadowToast.getTextOfLatestToast())
    }
}
