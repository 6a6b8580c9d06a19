package com.zenrotia.arofficenavscanner

import com.google.gson.Gson
import device.StandInServer

/**
 * Test double of the company's server for answers the stand-in never gives: in its place on this
 * machine's port 443, it answers each given path with a fixed status and body.
 */
object ScriptedServer {
    private var process: Process? = null

    fun start(answers: Map<String, Pair<Int, String>>) {
        // Frees port 443 by stopping the StandInServer and any earlier scripted server.
        StandInServer.stop()
        stop()
        // Each answer is sent as a [status, body] array, not as a Pair object.
        val json = Gson().toJson(answers.mapValues { listOf(it.value.first, it.value.second) })
        process = ProcessBuilder("python3", "src/test/resources/scripted_server.py",
            "target/certs/cert.pem", "target/certs/key.pem", json).inheritIO().start()
        StandInServer.awaitPort(process!!, "the scripted server")
    }

    fun stop() {
        // Waits for the process to exit, so the port is released before the next start.
        process?.let { it.destroy(); it.waitFor() }
        process = null
    }
}
