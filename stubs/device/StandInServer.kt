// Starts the stand-in server (stubs/server/server.py: Cognito's user pool and the company's API) as
// its own process on this machine, for the device session and the tests, and reads the codes that
// it "mails".
package device

import java.io.File
import java.net.Socket

object StandInServer {
    val log = File("target/server.log")
    private const val PID = "standin.server.pid"

    /** Starts the server unless it already runs; a run may name another buildings file. */
    fun start(buildings: String = "stubs/server/buildings.json") {
        if (System.getProperty(PID) != null) return
        log.parentFile.mkdirs()
        val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "443",
            "--cert", "target/certs/cert.pem", "--key", "target/certs/key.pem",
            "--buildings", buildings, "--data", "target/server-data")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        System.setProperty(PID, process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        awaitPort(process, "the stand-in server (see $log)")
    }

    /** Waits until a server process listens on this machine's port 443. */
    fun awaitPort(process: Process, name: String) {
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
            if (!process.isAlive) throw IllegalStateException("$name stopped")
            Thread.sleep(100)
        }
        throw IllegalStateException("$name did not start")
    }

    fun stop() {
        val pid = System.clearProperty(PID) ?: return
        ProcessHandle.of(pid.toLong()).ifPresent { it.destroy(); it.onExit().get() }
    }

    /** The last verification code mailed to that address. */
    fun codeFor(email: String): String =
        log.readLines().last { it.startsWith("CODE $email ") }.split(" ")[2]
}
