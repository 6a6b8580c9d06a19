/*
 * Robolectric tests of the buildings list, each signing a new user in against StandInServer
 * serving a JSON file in target, then checking the rows, the empty and error states, selecting a
 * building and logging out. signedIn copies the stub file fresh every time, so a rewrite made by
 * one test does not reach the next one. The After hook stops both servers, so every test begins
 * with no server running. Several tests open a second Phone directly on BuildingsListActivity to
 * watch how a fresh load reacts to a changed server or session.
 */
package com.zenrotia.arofficenavscanner

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrotia.arofficenavscanner.Accounts.shows
import device.Phone
import device.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BuildingsListActivityTest {
    /**
     * The working copy the server is started with; tests rewrite it while the server runs to
     * change what the next fetch returns.
     */
    private val buildings = File("target/buildings-test.json")

    @After
    fun restoreServer() {
        StandInServer.stop()
        ScriptedServer.stop()
    }

    /** Signs a new user in against a server that serves the given buildings file. */
    private fun signedIn(buildingsJson: String? = null): Phone {
        // Stops any server left by an earlier test so that it restarts serving this file.
        StandInServer.stop()
        File("stubs/server/buildings.json").copyTo(buildings, overwrite = true)
        // null keeps the stub's content; any other string replaces it, even text that is not JSON.
        buildingsJson?.let { buildings.writeText(it) }
        StandInServer.start(buildings.path)
        val phone = Accounts.signedOutPhone()
        Accounts.signIn(phone, Accounts.verifiedUser(phone, "Grace Hopper"))
        // Waits until loading has finished so that the assertions see the loaded list or the error
        // state.
        phone.waitFor { !phone.shows("loadingLayout") }
        return phone
    }

    @Test
    fun welcomeRowsSelectAndLogOut() {
        val phone = signedIn()
        assertTrue(phone.waitFor { phone.text("welcomeText") == "Welcome, Grace Hopper" })
        val list = phone.view<RecyclerView>("buildingsRecyclerView")
        // The stub file holds three buildings; the one at index 2 is the unpublished one.
        assertEquals(3, list.adapter!!.itemCount)
        // A layout pass is needed before RecyclerView binds view holders; without it
        // findViewHolderForAdapterPosition returns null.
        phone.layout()
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("Logistics Warehouse", row.findViewById<TextView>(R.id.buildingNameText).text)
        assertEquals("bld-wh-003", row.findViewById<TextView>(R.id.buildingIdText).text)
        assertEquals("Not Published", row.findViewById<TextView>(R.id.publishStatusText).text)

        // Row 0's building id and name must reach ScansListActivity as the building_id and
        // building_name extras.
        phone.tapRow("buildingsRecyclerView", 0, "selectBuildingButton")
        assertTrue(phone.activity is ScansListActivity)
        assertEquals("bld-hq-001", phone.activity.intent.getStringExtra("building_id"))
        assertEquals("Zenrotia Headquarters", phone.activity.intent.getStringExtra("building_name"))
        phone.back()

        phone.tap("logoutButton")
        assertTrue(phone.waitFor { phone.activity is MainActivity })
        assertEquals("Signed out successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyFileShowsTheEmptyStateAndRefreshLoadsNewBuildings() {
        val phone = signedIn("[]")
        assertEquals("No buildings yet", phone.text("emptyStateTitle"))

        // Restoring the stub file changes the server's answer without a restart; the pull must
        // refetch it.
        File("stubs/server/buildings.json").copyTo(buildings, overwrite = true)
        phone.pull("swipeRefreshLayout")
        assertTrue(phone.waitFor { phone.view<RecyclerView>("buildingsRecyclerView").adapter!!.itemCount == 3 })
    }

    @Test
    fun errorStates() {
        val phone = signedIn("not json")
        // With the served file unreadable, the screen must show the status code and reason of the
        // server's answer.
        assertEquals("Error 500: Internal Server Error", phone.text("emptyStateTitle"))

        StandInServer.stop()
        // With no server listening, the fetch fails at the network level; 30 seconds leaves room
        // for the connection timeout.
        val offline = Phone().start(Intent(phone.app, BuildingsListActivity::class.java))
        assertTrue(offline.waitFor(30.0) { offline.text("emptyStateTitle") == "Network Error" })

        StandInServer.start(buildings.path)
        // The server is started again so that signOut can finish; the next screen then has no
        // session, and the token lookup fails before any fetch.
        Accounts.signOut(offline)
        val signedOut = Phone().start(Intent(phone.app, BuildingsListActivity::class.java))
        assertTrue(signedOut.waitFor { ShadowToast.getTextOfLatestToast() == "Unable to get authentication token" })
        assertEquals("Authentication Error", signedOut.text("emptyStateTitle"))
    }

    @Test
    fun answersThatAreNotAListOfBuildings() {
        val phone = signedIn()
        // ScriptedServer takes the server's place: a 200 answer whose success is false must still
        // count as a refusal, with its message field shown.
        ScriptedServer.start(mapOf("/api/buildings" to (200 to """{"success":false,"data":[],"message":"Maintenance"}""")))
        val refused = Phone().start(Intent(phone.app, BuildingsListActivity::class.java))
        assertTrue(refused.waitFor { refused.text("emptyStateTitle") == "API Error" })
        assertEquals("Maintenance", refused.text("emptyStateMessage"))

        // A 200 answer whose body is not JSON must end in the Data Error state together with the
        // parse toast.
        ScriptedServer.start(mapOf("/api/buildings" to (200 to "<html>")))
        val unreadable = Phone().start(Intent(phone.app, BuildingsListActivity::class.java))
        assertTrue(unreadable.waitFor { unreadable.text("emptyStateTitle") == "Data Error" })
        assertEquals("Error parsing buildings data", ShadowToast.getTextOfLatestToast())
    }
}
