package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.widget.Toast

import android_serialport_api.SerialPortFinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Serial link delegate that sends a heartbeat every 200 ms and uses the replies to broadcast link
 * state on "com.syrafen.serialcamera".
 */
class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {
    companion object {
        const val TOK = "token"
        const val UID = "userId"
        const val DID = "deviceId"

        const val KEY_BEEP = 1000
    }

    fun String.strToBytes(): ByteArray {
        return android.util.Base64.decode(this, KsfUtils.BASE64_FLAG)
    }

    /**
     * Cuts at the first zero byte, e.g. [41 42 00 43] gives [41 42]; with no zero the same array
     * is returned.
     */
    fun ByteArray.trimAfterZero(): ByteArray {
        val idx = indexOf(0)
        return if (idx >= 0) copyOfRange(0, idx) else this
    }

    /**
     * Two uppercase hex digits per byte, e.g. [0x0A, 0xFF] gives "0A FF".
     */
    fun ByteArray.toHexString(sperator: String = " "): String {
        return joinToString(sperator) {
            "%02X".format(it)
        }
    }
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext get()=scope.coroutineContext
    val pos=0
    private lateinit var options: Options
    private var manager: SerialConnectionManager? = null
    private var slaveAddress: Byte = 0x01
    private lateinit var receiver: BroadcastReceiver

    data class KsfRecvData(val isSuccess: Boolean, val cmd: Int, val data: String?=null, val extraProperty: Int?=null)
    private var netCb: ISerialDexNetCallback? = null
    var statusCb:ISerialDexStatusCallback?=null
    private var uiCb: ISerialDexUiValueCallback? =null
    private var heartBeatTask: HeartBeatTask? = null

    private lateinit var recvQueue: LinkedBlockingQueue<KsfRecvData>

    data class KsfHBData(val time:Long)
    private lateinit var heartbeatStack: LinkedBlockingDeque<KsfHBData>

    override fun onRecvAction(byteArray: ByteArray) {
        Logger.d(byteArray)
        val onePack = decodeMBusResponse(byteArray) ?: return
        Logger.d(onePack.mbusRegisterData)
        //heartbeat pack begin
        if (onePack.components.isEmpty()) {
            Logger.d(  "heart beating...")
            // Clear before push so the deque holds at most the latest reply time.
            heartbeatStack.clear()

            val hbdt = KsfHBData(System.currentTimeMillis())
            heartbeatStack.push(hbdt)

            return   //heartbeat return
        }else{

            Logger.d(  "receive mbus-ml, call all")

            callMethodInfo(pos = pos,isCan = true, bri=onePack)

        }
    }

    val lanCodeExcep="00000203"
    val lanCodeList="00000201"
    fun sendHeartBeat(){
        heartBeatTask?.let {
            it.interrupt()

            while(it.isAlive){
                Thread.sleep(100L)
            }
            return
        }

        heartBeatTask= HeartBeatTask()
        heartBeatTask?.start()

    }
    fun stopHeartBeat(){
        heartBeatTask?.let {
            heartBeatTask=null
            it.interrupt()
            // Blocks the caller until the thread has exited, checking every 100 ms.
            while(it.isAlive){
                Thread.sleep(100L)
            }
        }
    }
    private inner class HeartBeatTask : Thread() {

        override fun run() {
            val heartBeatDuration = 200L
            var lastUnlinkCount = 0L
            heartbeatStack.clear()

            while (!Thread.currentThread().isInterrupted) {
                try {
                    manager?.send(ISendable {
                        heartBeatCmd( slaveAddress)
                    })

                    sleep(heartBeatDuration)

                    // Takes the single reply recorded during the sleep, or null if none arrived in
                    // that 200 ms window.
                    val lastHbData = heartbeatStack.pollLast()
                    heartbeatStack.clear()
                    if (lastHbData == null) {
                        lastUnlinkCount++

                        LocalBroadcastManager.getInstance(MApp.app)
                        .sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("HeartBeat", false))

                        continue
                    }

                    LocalBroadcastManager.getInstance(MApp.app)
                        .sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("HeartBeat", true))

                    // link is back after more than 6 missed heartbeats
                    if(lastUnlinkCount>6){
                        lastUnlinkCount=0
                        Logger.d("send StartBuz")
                        LocalBroadcastManager.getInstance(MApp.app)
                            .sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("StartBuz", true))
                    } else {
                        lastUnlinkCount = 0
                    }
                } catch (e: InterruptedException) {
                    Logger.d("in interrupt exception")
                    // sleep clears the interrupt flag when it throws, so it is set again to make
                    // the loop condition end the thread.
                    currentThread().interrupt()
                }
            }

            Logger.d("heartbeat task end")
        }
    }

    fun open() {
        manager?.close()

        val serialPortFinder = SerialPortFinder()
        val devices: Array<String> = serialPortFinder.allDevicesPath

        // Uses the first device path containing "ttyUSB"; with none the port is not opened.
        val file = devices.firstOrNull { it.contains("ttyUSB") }?:run {
            Toast.makeText(MApp.app, "串口号未知,请先插入串口工具后重新打开app", Toast.LENGTH_SHORT).show()

            return

        }

        val cfgs=getParams()
        // A missing BAUNDRATE falls back to 460800; a non-numeric value makes toInt throw.
        val baundrate=cfgs["BAUNDRATE"]?.toInt()?:run{
            460800
        }
        // options and receiver are lateinit and must be set before open, or access throws.
        manager = SerialConnectionManager(options, file, baundrate)
        manager?.open()
        manager?.registerReceiver(this)
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(receiver,
            IntentFilter("com.syrafen.serialcamera")
        )
        sendHeartBeat()
    }

    fun close() {
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(receiver)
        stopHeartBeat()

        manager?.unRegisterReceiver(this)
        manager?.close()
        manager = null

    }

    fun delieveUiValue(callback: ISerialDexUiValueCallback?) {
        uiCb=callback
    }
    fun delieveNetEvent(callback: ISerialDexNetCallback?) {
        netCb=callback
    }
    fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback?) {
        statusCb=statusCallback
    }

    fun deleteImg(context: Context, fileName: String) {
        val parentDir = context.filesDir
        val dir = File(parentDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        file.delete()
    }

    fun saveBitmapToInternal(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 50
    ): File {
        val parentDir = context.filesDir
        val dir = File(parentDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { out ->
            bitmap.compress(compressFormat, quality, out)
            out.flush()
        }
        return file
    }

    suspend fun notifyWaitKt(timeout:Long=2L)=suspendCancellableCoroutine<KsfRecvData?> { cont ->
        if(cont.isActive){
            // poll blocks the current thread for up to timeout seconds and yields null when
            // nothing arrives.
            cont.resume(recvQueue.poll(timeout,TimeUnit.SECONDS))
        }
    }

    suspend fun doNet(methodName: String,
                              datas: HashMap<String, String>
    ) = suspendCancellableCoroutine<String?> { cont ->
        if (isActive) {
            // With no callback the coroutine fails at once and the safe call below does nothing.
            if(netCb==null){
                cont.resumeWithException(Exception("netCallback null"))
            }
            netCb?.net(methodName, datas,pos, listener = object : ISerialDexNetListener {

                override fun onSuccess(body: String) {
                    cont.resume( body)
                }

                override fun onFailed(errmsg: String) {
                    // Failure text is resumed as a normal result, so callers get an error message
                    // and a body as the same type.
                    cont.resume( errmsg)
                }

            })
            cont.invokeOnCancellation {
                Logger.d("request Canceled")
            }
        }
    }

}
