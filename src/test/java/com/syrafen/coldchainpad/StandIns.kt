package com.syrafen.coldchainpad

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

/** Starts the stand-ins of stubs/ and runs the main looper while the app works. */
object StandIns {
    private val processes = mutableListOf<Process>()

    /** The camera linked as dir/ttyUSB0, with camera.py's options. */
    fun camera(dir: File, vararg options: String): Process = start("ready", "stubs/camera.py", "--dir", dir.path, *options).first

    /** The results server's address. */
    fun server(): String = start("listening", "stubs/server.py").second.substringAfter(' ')

    fun records(server: String) = URL("$server/records").readText()

    fun stopAll() {
        processes.forEach { it.destroy(); it.waitFor() }
        processes.clear()
    }

    private fun start(ready: String, vararg command: String): Pair<Process, String> {
        val process = ProcessBuilder("python3", *command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        processes += process
        // Blocks until the process prints a line. A process that exits without output gives "",
        // which fails the check with an IllegalStateException.
        val line = process.inputStream.bufferedReader().readLine().orEmpty()
        check(line.startsWith(ready)) { "${command[0]} did not start: $line" }
        return process to line
    }

    fun idleUntil(seconds: Long = 120, done: () -> Boolean) {
        val deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep lets the serial and network threads make progress between
            // looper runs.
            Thread.sleep(10)
        }
    }
}
