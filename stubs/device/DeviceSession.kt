// The device session: runs the app under Robolectric (the phone's stand-in) while it plays a
// script, one action a line (README). Started by stubs/device/run.
package device

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    @Test
    fun play() {
        val script = File(System.getProperty("device.script") ?: error("no script: -Ddevice.script=FILE"))
        StandInServer.start(System.getProperty("device.buildings") ?: "stubs/server/buildings.json")
        val phone = Phone().start()
        phone.waitSeconds(1.0)  // the app's start-up
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = line.split(Regex("\\s+"))
            // The user reads the code from the mail that the stand-in server printed.
            if (words[0] == "code") phone.type(words[1], StandInServer.codeFor(words[2])) else phone.perform(line)
        }
    }
}
