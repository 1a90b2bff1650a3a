package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syrafen.coldchainpad.StandIns
import com.syrafen.coldchainpad.StandIns.idleUntil
import com.syrafen.coldchainpad.app.MApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A camera stand-in plugged in: open, heartbeat, StartBuz and the test flow, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class CameraTestFlowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val delegate = SerialDexDelegateImpl()
    /**
     * Each plain line with its status int, in arrival order, so lines.last() is the test's final
     * line.
     */
    private val lines = mutableListOf<kotlin.Pair<String, Int>>()
    /**
     * The path from the last callback value whose path was not empty.
     */
    private var picture: String? = null
    private var starts = 0
    /**
     * The (success, pos) of the last end. It is reset to null by start, so waits and the beat
     * counter only see the current test.
     */
    private var ended: kotlin.Pair<Boolean, Int>? = null
    private var uploaded: Map<String, String>? = null
    /**
     * Only beats that arrive while ended is set are counted, so a wait on this needs a beat after
     * the test has ended.
     */
    private var beatsAfterEnd = 0
    private lateinit var camera: Process

    private val beats = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Intents without the HeartBeat extra read as false and are not counted.
            if (ended != null && intent.getBooleanExtra("HeartBeat", false)) beatsAfterEnd++
        }
    }

    private fun plugIn(ksf: Boolean, vararg cameraOptions: String) {
        val dir = tmp.newFolder()
        camera = StandIns.camera(dir, *cameraOptions)
        System.setProperty("serialport.dir", dir.path)
        // Only the KSF runs call init, and the token given here is expected back in the upload's
        // token field.
        if (ksf) delegate.init(hashMapOf("token" to "t-1"))
        delegate.delieveUiValue(object : ISerialDexUiValueCallback {
            override fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int) {
                if (value.second.isEmpty()) lines += value.first.first to value.first.second else picture = value.second
            }
        })
        delegate.delieveStatusEvent(object : ISerialDexStatusCallback {
            override fun start(pos: Int) {
                starts++
                ended = null
            }

            override fun end(success: Boolean, pos: Int) {
                ended = success to pos
            }
        })
        delegate.delieveNetEvent(object : ISerialDexNetCallback {
            override fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener) {
                // A copy is kept, and onSuccess is answered at once on the calling thread, so no
                // request goes over the network.
                uploaded = HashMap(datas)
                listener.onSuccess("kept $methodName")
            }
        })
        // Registered before open so that no heartbeat is missed. The stub delivers on the main
        // looper, which idleUntil runs.
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(beats, IntentFilter("com.syrafen.serialcamera"))
        delegate.open()
        // Waits up to 120 s, so every test's assertions run only after its first test has ended,
        // whether it passed or failed.
        idleUntil { ended != null }
    }

    @After
    fun unplug() {
        // Unregistered first, so beats still queued during close are dropped; the stub checks
        // registration at delivery.
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(beats)
        delegate.close()
        StandIns.stopAll()
    }

    @Test
    fun ksfCameraIsTestedToTheEndWithItsFactorySnRewritten() {
        // Given an SN of 24 zeros, the upload must carry a new 16-digit lowercase hex MAC.
        // Gsm_Imei must hold the same value.
        plugIn(true, "--sn", "0".repeat(24), "--angles", "10,20,30")
        assertEquals(true to 3, ended)
        val results = uploaded!!
        assertTrue(results.toString(), results["MAC"]!!.matches(Regex("[0-9a-f]{16}")))
        assertEquals(results["MAC"], results["Gsm_Imei"])
        // Compared as sets, so the order in which the three angles land in angle1 to angle3
        // doesn't matter.
        assertEquals(setOf("10", "20", "30"), setOf(results["angle1"], results["angle2"], results["angle3"]))
        assertEquals("linux-1.0.3", results["Linux_Ver"])
        assertEquals("app-2.1.0", results["App_Ver"])
        assertEquals("sdk-3.2.1", results["Software_Ver"])
        assertEquals("30", results["Pwm"])
        assertEquals(File("stubs/camera.png").length().toString(), results["Picture"])
        assertEquals("t-1", results["token"])
        val saved = File(File(MApp.app.filesDir, "33images"), "a.png")
        assertEquals(saved.absolutePath, picture)
        assertTrue(saved.length() > 0)
        // The final line is the net listener's body, shown with status 1.
        assertEquals("kept dtuResultUp2" to 1, lines.last())
        idleUntil { beatsAfterEnd > 0 }
    }

    @Test
    fun jmlCameraIsTestedThroughItsOversizedPicture() {
        plugIn(false, "--big-size", "600000")
        assertEquals(true to 3, ended)
        assertTrue(lines.toString(), ("设置压缩率50成功" to 1) in lines)
        assertEquals(File("stubs/camera.png").length().toString(), uploaded!!["Picture"])
    }

    @Test
    fun failedStepEndsTheTestAndTheNextCameraPluggedInStartsAnother() {
        // A PWM of 55 must fail the test: the last line quotes the value with status 0, and
        // nothing is uploaded.
        plugIn(true, "--pwm", "55")
        assertEquals(false to 3, ended)
        assertEquals("加热丝pwm占空比检测失败，值:55" to 0, lines.last())
        assertNull(uploaded)
        idleUntil { beatsAfterEnd > 0 }
        // Sends SIGUSR1 to the camera process. The delegate must then start a second test on its
        // open link, so starts reaches 2.
        ProcessBuilder("kill", "-USR1", camera.pid().toString()).start().waitFor()
        idleUntil { starts == 2 }
    }

    @Test
    fun jmlFactoryDefaultSnIsRefused() {
        // A JML camera that reports this SN gets status 0 and a line naming the SN as the factory
        // default.
        plugIn(false, "--sn", "0123456789abcdef")
        assertEquals(false to 3, ended)
        assertTrue(lines.toString(), ("获取SN为出厂型默认值,0123456789abcdef,请重新写入" to 0) in lines)
    }

    @Test
    fun noDeviceShowsTheToastAndOpensNothing() {
        // The device folder is empty, so open must show the toast and leave manager null.
        System.setProperty("serialport.dir", tmp.newFolder().path)
        delegate.open()
        assertEquals("串口号未知,请先插入串口工具后重新打开app", ShadowToast.getTextOfLatestToast())
        assertNull(delegate.manager)
    }
}
