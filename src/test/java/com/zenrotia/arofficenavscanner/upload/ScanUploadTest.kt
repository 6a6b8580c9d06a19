package com.zenrotia.arofficenavscanner.upload

import android.view.View
import com.zenrotia.arofficenavscanner.Accounts
import com.zenrotia.arofficenavscanner.ScansListActivity
import com.zenrotia.arofficenavscanner.ScriptedServer
import com.zenrotia.arofficenavscanner.models.ScanMetadata
import com.zenrotia.arofficenavscanner.models.UploadState
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager
import device.Phone
import device.StandInServer
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScanUploadTest {
    private val building = "bld-hq-001"
    /**
     * The server's data folder for this building; uploaded scans appear here as <scanId>
     * subfolders.
     */
    private val stored = File("target/server-data/$building")

    /** A signed-in user on the first building's scans list, holding the given local scans. */
    private fun scansList(vararg scanIds: String): Phone {
        val phone = Accounts.signedOutPhone()
        Accounts.signIn(phone, Accounts.verifiedUser(phone))
        scanIds.forEach { LocalScans.make(phone.app, building, it) }
        phone.waitFor { phone.view<View>("buildingsRecyclerView").isShown }
        phone.tapRow("buildingsRecyclerView", 0, "selectBuildingButton")
        phone.waitFor { phone.view<View>("createScanButton").isShown }
        return phone
    }

    /**
     * nanoTime gives each call a fresh id, so scan folders left in the shared server data folder
     * do not collide.
     */
    private fun scanId() = "scan${System.nanoTime()}"

    /** Runs the service off the main thread, whose looper its progress reports need. */
    private fun <T> Phone.call(block: suspend () -> T): T {
        // supplyAsync runs the suspend block on a pool thread while this thread keeps polling
        // waitFor(60.0), which lets progress callbacks posted to the main looper run. get() then
        // throws if the block failed.
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        waitFor(60.0) { result.isDone }
        return result.get()
    }

    /**
     * substringAfter returns the whole screen text when no "dialog:" marker is present, so
     * contains checks fall back to the whole screen.
     */
    private fun dialogText(phone: Phone): String = phone.screen().substringAfter("dialog:")

    @Test
    fun uploadFromTheListStoresEveryFileAndRemovesTheLocalScan() {
        val id = scanId()
        val phone = scansList(id)
        // Tapping the row's select button starts the upload straight away; the success dialog
        // reports the 12 frames that LocalScans.make writes.
        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        assertTrue(phone.waitFor { dialogText(phone).contains("Upload Successful") })
        assertTrue(dialogText(phone).contains("12 frames uploaded successfully!"))
        phone.dialog(positive = true)
        assertTrue(phone.waitFor { phone.view<View>("emptyStateLayout").isShown })
        // After success the local scan is gone, and the server folder holds the same six entries,
        // with 12 frames and 12 depth files.
        assertFalse(LocalStorageManager.getScansWithPendingData(phone.app, building).contains(id))
        val folder = File(stored, id)
        assertEquals(listOf("depth", "frames", "gps.csv", "metadata.json", "poses.csv", "pressure.csv"),
            folder.list()!!.sorted())
        assertEquals(12, File(folder, "frames").list()!!.size)
        assertEquals(12, File(folder, "depth").list()!!.size)
    }

    @Test
    fun aTakenIdOffersTheNextFreeOneAndCancelKeepsTheScan() {
        val id = scanId()
        val phone = scansList(id)
        val service = ScanUploadService(phone.app)
        val token = phone.accessToken()
        // Uploading once through the service makes the id taken on the server. LocalScans.make
        // then writes the scan locally again so the list has a row to tap.
        phone.call { service.uploadScan(building, id, authToken = token) }
        LocalScans.make(phone.app, building, id)
        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        assertTrue(phone.waitFor { dialogText(phone).contains("Scan Already Exists") })
        // Declining the conflict dialog leaves the local scan in place.
        phone.dialog(positive = false)
        assertTrue(LocalStorageManager.getScansWithPendingData(phone.app, building).contains(id))

        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        assertTrue(phone.waitFor { dialogText(phone).contains("Scan Already Exists") })
        // Accepting offers the next free id, the original with "-1" appended, and a second
        // confirmation uploads the scan under that id.
        phone.dialog(positive = true)
        assertTrue(phone.waitFor { dialogText(phone).contains("Upload scan as '$id-1'?") })
        phone.dialog(positive = true)
        assertTrue(phone.waitFor { dialogText(phone).contains("Upload Successful") })
        assertTrue(File(stored, "$id-1/poses.csv").exists())
    }

    @Test
    fun cancellingTheProgressDialogKeepsTheLocalScan() {
        val id = scanId()
        val phone = scansList(id)
        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        assertTrue(phone.waitFor { dialogText(phone).contains("Uploading Scan: $id") })
        // The negative button on the progress dialog cancels the upload. The dialog must close
        // within waitFor(5.0), and the scan folder is kept.
        phone.dialog(positive = false)
        assertTrue(phone.waitFor(5.0) { phone.dialogShowing() == null })
        assertTrue(LocalStorageManager.getScanDir(phone.app, building, id).exists())
    }

    @Test
    fun closingTheListStopsItsUpload() {
        val id = scanId()
        val phone = scansList(id)
        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        assertTrue(phone.waitFor { dialogText(phone).contains("Uploading Scan: $id") })
        val list = phone.activity.apply { finish() }
        phone.settle()
        // currentUploadJob is private, so it is read by reflection. Finishing the activity
        // mid-upload must clear it back to null and leave the scan pending locally.
        val job = ScansListActivity::class.java.getDeclaredField("currentUploadJob").apply { isAccessible = true }
        assertTrue(phone.waitFor(30.0) { job.get(list) == null })
        assertTrue(LocalStorageManager.getScansWithPendingData(phone.app, building).contains(id))
    }

    @Test
    fun aStoppedServerShowsTheErrorDialog() {
        val id = scanId()
        val phone = scansList(id)
        StandInServer.stop()
        phone.tapRow("scansRecyclerView", 0, "selectScanButton")
        assertTrue(phone.waitFor(30.0) { dialogText(phone).contains("Upload Failed") })
        assertTrue(dialogText(phone).contains("Failed to upload poses"))
        assertTrue(LocalStorageManager.getScanDir(phone.app, building, id).exists())
    }

    @Test
    fun uploadQueueReportsEachStateAndPicksAFreeId() {
        val id = scanId()
        val phone = scansList(id)
        val queue = UploadQueueManager.getInstance(phone.app)
        // The reports come in order: "QUEUED 0%", then "UPLOADING 0%" and at least one higher
        // UPLOADING value, and finally "COMPLETED 100%".
        val reports = phone.queue(id)
        assertEquals("QUEUED 0%", reports.first())
        assertEquals("UPLOADING 0%", reports[1])
        assertTrue(reports.any { it.startsWith("UPLOADING") && it != "UPLOADING 0%" })
        assertEquals("COMPLETED 100%", reports.last())
        val metadata = ScanMetadata.load(File(stored, id))!!
        assertEquals(id, metadata.scanId)
        // The server copy of metadata.json keeps the scan id and records 12 sensor samples, one
        // per frame written.
        assertEquals(12, metadata.sensorSampleCount)
        // Once the upload is done, the queue drops the scan: its state reads NONE and the queue is
        // empty.
        assertEquals(UploadState.NONE, queue.getUploadState(id))
        assertEquals(0, queue.getQueueSize())

        // Queueing the same id again still completes, with the scan stored under the id with "-1"
        // appended.
        LocalScans.make(phone.app, building, id)
        assertEquals("COMPLETED 100%", phone.queue(id).last())
        assertTrue(File(stored, "$id-1/metadata.json").exists())
    }

    @Test
    fun onlyAQueuedUploadCanBeCancelled() {
        val (running, waiting) = scanId() to scanId()
        val phone = scansList(running, waiting)
        val queue = UploadQueueManager.getInstance(phone.app)
        val token = phone.accessToken()
        val seen = mutableListOf<Any>()
        // The seen.isEmpty() guard makes the block run only on the first UPLOADING report. A
        // second scan is queued behind the running one at that point.
        queue.queueUpload(building, running, token) { _, state ->
            if (state == UploadState.UPLOADING && seen.isEmpty()) {
                queue.queueUpload(building, waiting, token) { _, _ -> }
                // Expected values: running is UPLOADING, waiting is QUEUED and the size is 2.
                // Cancelling waiting returns true, cancelling running returns false, and the size
                // drops to 1.
                seen.addAll(listOf(queue.getUploadState(running), queue.getUploadState(waiting), queue.getQueueSize(),
                    queue.cancelUpload(waiting), queue.cancelUpload(running), queue.getQueueSize()))
            }
            if (state == UploadState.COMPLETED) seen.add(state)
        }
        assertTrue(phone.waitFor(60.0) { seen.lastOrNull() == UploadState.COMPLETED })
        assertEquals(listOf(UploadState.UPLOADING, UploadState.QUEUED, 2, true, false, 1, UploadState.COMPLETED), seen)
        // The cancelled scan stays local and never reaches the server.
        assertTrue(LocalStorageManager.getScansWithPendingData(phone.app, building).contains(waiting))
        assertFalse(File(stored, waiting).exists())
    }

    @Test
    fun checkAndFindAvailableScanId() {
        val phone = scansList()
        val service = ScanUploadService(phone.app)
        val token = phone.accessToken()
        val id = scanId()
        phone.call {
            // A fresh id has no conflict, and findAvailableScanId returns that same id.
            assertFalse(service.checkScanExists(building, id, token).conflict)
            assertEquals(id, service.findAvailableScanId(building, id, token))
            // Uploading both id and id-1 makes findAvailableScanId skip them and return id-2. With
            // maxAttempts = 1 it returns null instead.
            for (taken in listOf(id, "$id-1")) {
                LocalScans.make(phone.app, building, taken)
                assertTrue(service.uploadScan(building, taken, authToken = token).success)
            }
            val conflict = service.checkScanExists(building, id, token)
            // A taken id reports conflict, exists and hasData, together with the 12 frames it
            // holds.
            assertTrue(conflict.conflict && conflict.exists && conflict.hasData)
            assertEquals(12, conflict.frameCount)
            assertEquals("$id-2", service.findAvailableScanId(building, id, token))
            assertNull(service.findAvailableScanId(building, id, token, maxAttempts = 1))

            // A bad token comes back as errorCode 401. An unreachable server gives no conflict and
            // a null errorCode, so an offline check reads like a free id.
            assertEquals(401, service.checkScanExists(building, id, "not-a-token").errorCode)
            StandInServer.stop()
            val offline = service.checkScanExists(building, id, token)
            assertFalse(offline.conflict)
            assertNull(offline.errorCode)
        }
    }

    @Test
    fun aConflictAnswerAFailedFrameBatchAndAFailedDepthBatch() {
        val phone = scansList()
        val service = ScanUploadService(phone.app)
        val token = phone.accessToken()
        val (framesFail, depthFails) = scanId() to scanId()
        LocalScans.make(phone.app, building, framesFail)
        LocalScans.make(phone.app, building, depthFails)
        try {
            // ScriptedServer answers the listed paths with the given status and body: a 409 check
            // carrying frameCount 7 and message "Taken", and HTTP 500 for frame uploads.
            ScriptedServer.start(mapOf(
                "/api/scans/check/$building/$framesFail" to (409 to """{"frameCount":7,"message":"Taken"}"""),
                "/api/scans/upload/frames" to (500 to "")))
            phone.call {
                val conflict = service.checkScanExists(building, framesFail, token)
                assertEquals(listOf(true, 409, 7, "Taken"), listOf(conflict.conflict, conflict.errorCode, conflict.frameCount, conflict.message))
                // A failed frame batch fails the whole upload, with the status in both the message
                // and errorCode, and the local data stays pending.
                val failed = service.uploadScan(building, framesFail, authToken = token)
                assertEquals("Failed to upload frames: HTTP 500", failed.message)
                assertEquals(500, failed.errorCode)
            }
            assertTrue(LocalStorageManager.hasPendingData(phone.app, building, framesFail))

            // A failed depth batch does not fail the upload: success is still returned and the
            // local scan is removed.
            ScriptedServer.start(mapOf("/api/scans/upload/depth" to (500 to "")))
            assertTrue(phone.call { service.uploadScan(building, depthFails, authToken = token) }.success)
            assertFalse(LocalStorageManager.getScansWithPendingData(phone.app, building).contains(depthFails))
        } finally {
            // Stopping in finally ensures the scripted answers do not outlive this test, even when
            // an assertion fails.
            ScriptedServer.stop()
        }
    }

    @Test
    fun uploadScanNeedsPosesAndFrames() {
        val phone = scansList()
        val service = ScanUploadService(phone.app)
        val token = phone.accessToken()
        phone.call {
            val id = scanId()
            LocalScans.make(phone.app, building, id)
            // A rejected token stops the upload at the poses step with 401. No frames folder
            // appears on the server, and the local scan remains.
            val refused = service.uploadScan(building, id, authToken = "not-a-token")
            assertEquals("Failed to upload poses: HTTP 401", refused.message)
            assertEquals(401, refused.errorCode)
            assertTrue(LocalStorageManager.getScanDir(phone.app, building, id).exists())
            assertFalse(File(stored, "$id/frames").exists())

            // With the frames folder removed, uploadScan refuses with "No frame files found".
            File(LocalStorageManager.getFramesDir(phone.app, building, id).path).deleteRecursively()
            assertEquals("No frame files found", service.uploadScan(building, id, authToken = token).message)
        }
    }
}
