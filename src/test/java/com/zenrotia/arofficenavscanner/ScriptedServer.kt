package com.zenrotia.arofficenavscanner

import com.google.gson.Gson
import device.StandInServer
import java.net.Socket

/**
 * Test double of the company's server for answers the stand-in never gives: in its place on this
 * machine's port 443, it answers each given path with a fixed status and body.
 */
object ScriptedServer {
    private var process: Process? = null

    fun start(answers: Map<String, Pair<Int, String>>) {
        StandInServer.stop()
        stop()
        val json = Gson().toJson(answers.mapValues { listOf(it.value.first, it.value.second) })
        process = ProcessBuilder("python3", "src/test/resources/scripted_server.py",
            "target/certs/cert.pem", "target/certs/key.pem", json).inheritIO().start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
            Thread.sleep(100)
        }
        throw IllegalStateException("the scripted server did not start")
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor() }
        process = null
    }
}
