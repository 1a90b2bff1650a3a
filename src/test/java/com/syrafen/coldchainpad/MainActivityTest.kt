package com.syrafen.coldchainpad

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var app: PadApp

    private fun launch(server: String) {
        val dir = tmp.newFolder()
        StandIns.camera(dir, "--sn", "SN-PAD-0042")
        // This must be set before launching, since the serial port finder lists the devices of
        // this folder.
        System.setProperty("serialport.dir", dir.path)
        app = PadApp(mapOf("server" to server, "token" to "tk", "userId" to "u7", "deviceId" to "pad-1"))
        app.runTest()
    }

    @After
    fun tearDown() {
        // Runs even after a failed assertion, and stopAll kills the python processes so none
        // outlive the test.
        app.close()
        StandIns.stopAll()
    }

    @Test
    fun padTestsTheCameraAndTheServerKeepsItsRecord() {
        val server = StandIns.server()
        launch(server)
        assertEquals(app.activity.getString(R.string.test_passed), app.status)
        assertTrue(app.lines, app.lines.contains("saved dtuResultUp2 #1"))
        assertTrue(app.showsPicture)
        val records = StandIns.records(server)
        assertTrue(records, records.contains("\"MAC\": \"SN-PAD-0042\""))
        assertTrue(records, records.contains("\"deviceId\": \"pad-1\""))
    }

    @Test
    fun serverNotAnsweringFailsTheTestWithTheFailureTextOnScreen() {
        // Binding port 0 picks a free port, and closing it right away leaves nothing listening
        // there, so the app's connect is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        launch("http://127.0.0.1:$closedPort")
        assertEquals(app.activity.getString(R.string.test_failed), app.status)
        assertTrue(app.lines, app.lines.contains("Connection refused"))
    }
}
