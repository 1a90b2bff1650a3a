package com.syrafen.coldchainpad

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/**
 * The start command's run, not a test (surefire leaves it out unless named): the app under
 * Robolectric with the camera stand-in plugged in and the results server, one camera test to its
 * end, then the screen, the saved picture's path and what the server kept. Settings come as
 * system properties: serialport.dir, pad.baud, pad.server, pad.token, pad.userId, pad.deviceId,
 * pad.camera (camera.py's options).
 */
@RunWith(RobolectricTestRunner::class)
class PadStart {
    @Test
    fun run() {
        val dir = File(System.getProperty("serialport.dir") ?: Files.createTempDirectory("pad").toString())
        System.setProperty("serialport.dir", dir.path)
        val server = System.getProperty("pad.server") ?: StandIns.server()
        StandIns.camera(dir, *System.getProperty("pad.camera", "").split(" ").filter { it.isNotEmpty() }.toTypedArray())
        val extras = mutableMapOf("server" to server)
        for (key in listOf("token", "userId", "deviceId")) System.getProperty("pad.$key")?.let { extras[key] = it }
        System.getProperty("pad.baud")?.let { extras["BAUNDRATE"] = it }
        val app = PadApp(extras)
        try {
            app.runTest()
            val picture = File(File(app.activity.filesDir, "33images"), "a.png")
            println("== screen: ${app.status}\n${app.lines.trimEnd()}")
            println("== picture: ${if (picture.exists()) picture.absolutePath else "none"}")
            if (System.getProperty("pad.server") == null) println("== server kept:\n${StandIns.records(server)}")
        } finally {
            app.close()
            StandIns.stopAll()
        }
    }
}
