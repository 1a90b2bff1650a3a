/*
 * Tests a camera module over a USB serial port: it opens the port, keeps a heartbeat running, and
 * when the link comes back after an outage it runs a step-by-step test that queries the module,
 * takes and downloads a picture, and uploads the collected values. Incoming bytes reach
 * onRecvAction, are accepted only as whole frames, and are parsed in onReceive into KsfRecvData
 * entries on recvQueue. Each test step clears that queue, sends one command and waits for one
 * entry with notifyWaitKt. The HeartBeatTask thread sends heartbeat frames, watches heartbeatStack
 * and broadcasts the link state locally; its StartBuz broadcast reaches receiver, which launches a
 * flow on the main scope. A flow stops the heartbeat while it runs and starts it again when it
 * ends, either on success or after receiverOnStartBuz catches its exception; init supplies the
 * params that open and the flows read, and sets the address used in every frame.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Pair
import android.widget.Toast

import android_serialport_api.SerialPortFinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.combineCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getJmlHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getPwmValue
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.writeSnCmd
import com.syrafen.coldchainpad.utils.ByteUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The scope is delegated to MainScope, so the launch in receiver runs the test flows on the main
 * dispatcher, and showUi and showImg switch to Main before calling the UI callback.
 */
class SerialDexDelegateImpl : ISerialDexDelegate, CoroutineScope by MainScope(),
    IActionReceiver {

    /**
     * Pushed when a heartbeat reply arrives; HeartBeatTask only checks whether one is present and
     * never reads the time.
     */
    data class KsfHBData(
        val time: Long
    )

    /**
     * The running heartbeat thread, or null; stopHeartBeat sets it back to null, and sendHeartBeat
     * starts a new thread only while it is null.
     */
    private var heartBeatTask: HeartBeatTask? = null
    /**
     * Holds one image stream from its first frame (command 9 or 25) to its last chunk; the flows
     * read it after the stream reply has been queued.
     */
    private var imageData: ByteArrayOutputStream? = null
    /**
     * While true, onReceive appends every incoming chunk to imageData without checking any header,
     * and skips all other parsing.
     */
    private var inImageStreaming = false
    /**
     * Set from the last picture information reply (command 7 or 23); picSize also sets the byte
     * count that ends an image stream.
     */
    private var picId: Byte? = null
    private var picSize: Int? = null

    /**
     * Passed along with every UI, status and network callback this class makes.
     */
    override val pos = 3

    /**
     * Configuration given to init; open reads "BAUNDRATE" from it and each flow copies all of its
     * entries into datasMap.
     */
    private val params by lazy { HashMap<String, String>() }
    /**
     * The values sent to the server: params plus what a flow measures, such as angle1 to angle3,
     * Gsm_Imei, Linux_Ver, Pwm and Picture.
     */
    private val datasMap by lazy { HashMap<String, String>() }
    /**
     * Built once and handed to each SerialConnectionManager that open creates.
     */
    val options = Options.OptionsBuilder()
        .isDebug(true).parser(null).readInterval(200)
        .writeDelay(100).build()
    /**
     * Null before open and after close; every send goes through manager?.send, so without a
     * manager nothing is sent and each step runs into the notifyWaitKt timeout.
     */
    override var manager: SerialConnectionManager? = null
    private var uiCb: ISerialDexUiValueCallback? = null
    override var statusCb: ISerialDexStatusCallback? = null
    /**
     * If null, doNet fails at once with "netCallback null", which ends the flow as failed.
     */
    private var netCb: ISerialDexNetCallback? = null

    /**
     * Distinct gyro readings; a set, so the same angle read twice counts once and the step needs
     * three different values.
     */
    private val gyroSet = HashSet<Int>()
    /**
     * Stays 1 until init sets 0xee; each frame this class builds carries it, and replies are
     * accepted only with it at byte 2.
     */
    private var slaveAddress: Byte = 1

    /**
     * Selects doKsfBuz over doBuz and the command stored for a finished image stream (25 instead
     * of 9); init sets it to true and nothing in this class sets it back.
     */
    internal var isKSF = false

    //相机临时图片文件名
    private val imgName = "a.png"


    override fun init(params: HashMap<String, String>?) {
        Logger.d("camera init")
        // Cleared first so that keys from an earlier init do not carry over into the next
        // datasMap.
        this.params.clear()
        params?.let { this.params.putAll(it) }

        //刷脸版相机强制指定通信地址为0xee
        isKSF = true
        slaveAddress = 0xee.toByte()
    }

    //广播消息接收
    private var receiver = object : BroadcastReceiver() {
        // HeartBeat broadcasts use the same action and also arrive here; only an intent with
        // StartBuz set to true starts a flow.
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.getBooleanExtra("StartBuz", false)) {
                Logger.d("recv startBuz")
                // The handler only logs what escapes, since receiverOnStartBuz already catches
                // every Exception.
                launch(CoroutineExceptionHandler { _, throwable ->
                    Logger.e(throwable, "recv startBuz")
                }) {
                    receiverOnStartBuz()
                }
            }
        }
    }

    // A failed step ends the test: its message is shown, the end reported and the heartbeat
    // resumed, so that the next camera plugged in starts a new test.
    private suspend fun receiverOnStartBuz() {
        try {
            if (isKSF) doKsfBuz() else doBuz()
        } catch (e: Exception) {
            // A null message is shown as an empty string, because showUi replaces null with "".
            showUi(e.message, 0)
            statusCb?.end(false, pos)
            sendHeartBeat()
        }
    }

    /**
     * Written by the receive callbacks and drained by the HeartBeatTask thread every cycle, so a
     * blocking deque is used for access from both sides.
     */
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    /**
     * Parsed replies; each step clears it before sending, so a late reply to an earlier try or
     * step is not taken as the answer to the new command.
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()


    companion object {
        const val TOK = "token"
        const val UID = "userId"
        const val DID = "deviceId"

        const val KEY_BEEP = 1000

        // These extensions read slaveAddress when they run, which for the ISendable lambdas in
        // doKsfBuz is when the lambda builds the frame.
        private fun SerialDexDelegateImpl.ksfHdInfoBytes() = getKsfHdInfo(slaveAddress)

        private fun SerialDexDelegateImpl.ksfSnCmdBytes() = getSnCmd(slaveAddress)

        // Only the frame bytes are sent; the first element of the pair is what doKsfBuz later
        // compares with the SN read back.
        private fun writeSnCmdBytes(pair: kotlin.Pair<*, ByteArray>): ByteArray = pair.second

        /**
         * Builds the same frame as ksfSnCmdBytes.
         */
        private fun SerialDexDelegateImpl.ksfSnCmdRetryBytes() = getSnCmd(slaveAddress)

        private fun SerialDexDelegateImpl.ksfVersionCmd21Bytes() = versionCmd(21, slaveAddress)

        private fun SerialDexDelegateImpl.ksfAppVersionBytes() = getKsfAppVersion(slaveAddress)

        /**
         * Differs from ksfVersionCmd21Bytes only in the first versionCmd argument.
         */
        private fun SerialDexDelegateImpl.ksfVersionCmd2Bytes() = versionCmd(2, slaveAddress)

        private fun SerialDexDelegateImpl.ksfPwmValueBytes() = getPwmValue(slaveAddress)

        private fun SerialDexDelegateImpl.ksfDeleteImgCmdBytes() = deleteKsfImgCmd(slaveAddress)

        private fun SerialDexDelegateImpl.ksfCaptureImgCmdBytes() = captureKsfImgCmd(slaveAddress)

        private fun SerialDexDelegateImpl.ksfInfoCmdBytes() = infoKsfCmd(slaveAddress)

        // Image id, four zero bytes, then the image size as little-endian 32-bit value.
        private fun SerialDexDelegateImpl.ksfImgStreamCmdBytes(imgId: Int, imgSize: Int) = imgStreamKsfCmd(
            byteArrayOf(
                imgId.toByte(), 0, 0, 0, 0, (imgSize and 0xFF).toByte(), (imgSize.shr(8) and 0xFF).toByte(), (imgSize.shr(16) and 0xFF).toByte(),
                (imgSize.shr(24) and 0xFF).toByte()
            ), slaveAddress
        )

        /**
         * Builds the same frame as ksfDeleteImgCmdBytes.
         */
        private fun SerialDexDelegateImpl.ksfDeleteImgCmdRetryBytes() = deleteKsfImgCmd(slaveAddress)
    }

    /**
     * Decodes base64 text with the flag from KsfUtils into raw bytes.
     */
    fun String.strToBytes(): ByteArray {
        return android.util.Base64.decode(this, KsfUtils.BASE64_FLAG)
    }

    /**
     * Cuts at the first zero byte: [0x41, 0x42, 0x00, 0x43] gives [0x41, 0x42]; with no zero the
     * same array is returned.
     */
    fun ByteArray.trimAfterZero(): ByteArray {
        val idx = indexOf(0)
        return if (idx >= 0) copyOfRange(0, idx) else this
    }

    /**
     * Two upper-case hex digits per byte, so byteArrayOf(0x0A, -1) becomes "0A FF" with the
     * default separator.
     */
    fun ByteArray.toHexString(sperator: String = " "): String {
        return joinToString(sperator) {
            "%02X".format(it)
        }
    }

    /**
     * cmd is the reply's command byte, except finished image streams (9 or 25) and 0xc2 replies
     * stored as 194; extraProperty holds the sub-command for replies of command 2 or 0xc2.
     */
    data class KsfRecvData(val isSuccess: Boolean, val cmd: Int, val data: String?=null, val extraProperty: Int?=null)
    private fun KsfRecvData.isSuccess() = isSuccess

    /** One whole frame of this bus: its bytes, its data bytes, and those in hex for the log. */
    class MBusPack(val frame: ByteArray, val components: ByteArray, val mbusRegisterData: String)

    /**
     * Entry point for bytes from the serial connection: a frame with no data bytes counts as a
     * heartbeat, any other valid frame goes on to onReceive.
     */
    override fun onRecvAction(byteArray: ByteArray) {
        Logger.d(byteArray)
        /**
         * A read that is not exactly one valid frame is dropped here after being logged.
         */
        val onePack = decodeMBusResponse(byteArray) ?: return
        Logger.d(onePack.mbusRegisterData)
        //heartbeat pack begin
        if (onePack.components.isEmpty()) {
            Logger.d(  "heart beating...")
            // Cleared before the push, so the deque holds at most this one entry until
            // HeartBeatTask drains it.
            heartbeatStack.clear()

            val hbdt = KsfHBData(System.currentTimeMillis())
            heartbeatStack.push(hbdt)

            return   //heartbeat return
        }else{

            Logger.d(  "receive mbus-ml, call all")

            // Hands on the whole frame; pos and isCan are not used by callMethodInfo.
            callMethodInfo(pos = pos,isCan = true, bri=onePack)

        }
    }

    // Null unless the bytes are exactly one frame for slaveAddress, as combineCmd builds it:
    // address, length field and CRC included.
    private fun decodeMBusResponse(bytes: ByteArray): MBusPack? {
        // Eight header bytes plus the two trailing bytes need at least 10; a 12-byte frame gives
        // data from index 8 to 9, two bytes.
        if (bytes.size < 10) return null
        val data = bytes.copyOfRange(8, bytes.size - 2)
        // Rebuilding the frame from its command byte and data and comparing whole arrays also
        // rejects reads holding a partial frame or more than one frame.
        if (!combineCmd(bytes[3], data, slaveAddress).contentEquals(bytes)) return null
        return MBusPack(bytes, data, ByteUtils.byteToHex(data, " "))
    }

    // Every reply is handled by onReceive.
    private fun callMethodInfo(pos: Int, isCan: Boolean, bri: MBusPack) {
        // Within this class onReceive is reached through here, with the frame that was just
        // validated.
        onReceive(SerialData(bri.frame))
    }

    val lanCodeExcep="00000203"
    val lanCodeList="00000201"
    /**
     * Starts a heartbeat thread when none is recorded; if one is recorded it is interrupted and
     * waited for, and the method returns without starting another.
     */
    fun sendHeartBeat(){
        heartBeatTask?.let {
            it.interrupt()

            // Polls every 100 ms until the thread has ended, blocking the caller until then.
            while(it.isAlive){
                Thread.sleep(100L)
            }
            return
        }

        heartBeatTask= HeartBeatTask()
        heartBeatTask?.start()

    }
    /**
     * Setting the field to null before interrupting lets the next sendHeartBeat start a fresh
     * thread; the caller waits until the old thread has finished.
     */
    fun stopHeartBeat(){
        heartBeatTask?.let {
            heartBeatTask=null
            it.interrupt()
            while(it.isAlive){
                Thread.sleep(100L)
            }
        }
    }
    /**
     * Each cycle sends a heartbeat frame, sleeps 200 ms, then reports "HeartBeat" true or false by
     * local broadcast depending on whether any reply arrived in that time.
     */
    private inner class HeartBeatTask : Thread() {

        override fun run() {
            val heartBeatDuration = 200L
            var lastUnlinkCount = 0L
            // Entries left from before the start would otherwise count as a reply in the first
            // cycle.
            heartbeatStack.clear()

            while (!Thread.currentThread().isInterrupted) {
                try {
                    manager?.send(ISendable {
                        heartBeatCmd( slaveAddress)
                    })

                    // Interrupts from stopHeartBeat usually land in this sleep.
                    sleep(heartBeatDuration)

                    // Only whether anything arrived during the sleep matters; the deque is emptied
                    // so the next cycle starts from nothing.
                    val lastHbData = heartbeatStack.pollLast()
                    heartbeatStack.clear()
                    if (lastHbData == null) {
                        // Counts consecutive cycles without a reply; a cycle with a reply resets
                        // it below.
                        lastUnlinkCount++

                        LocalBroadcastManager.getInstance(MApp.app)
                        .sendBroadcast(Intent("com.syrafen.serialcamera").putExtra("HeartBeat", false))

                        continue
                    }

                    // A reply after seven or more missed cycles in a row, at least about 1.4 s of
                    // silence at 200 ms each, also broadcasts StartBuz, so a camera that
                    // reconnects starts a test.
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
                    // The InterruptedException cleared the interrupt flag; setting it again makes
                    // the while condition end the loop.
                    currentThread().interrupt()
                }
            }

            Logger.d("heartbeat task end")
        }
    }

    fun open() {
        // A connection from an earlier open is closed before it is replaced.
        manager?.close()

        val serialPortFinder = SerialPortFinder()
        val devices: Array<String> = serialPortFinder.allDevicesPath

        // Takes the first device path containing "ttyUSB"; with none, a toast is shown and nothing
        // is opened, registered or started.
        val file = devices.firstOrNull { it.contains("ttyUSB") }?:run {
            Toast.makeText(MApp.app, "串口号未知,请先插入串口工具后重新打开app", Toast.LENGTH_SHORT).show()

            return

        }

        val cfgs=params
        // Defaults to 460800 when the key is missing; a value that is not a whole number makes
        // toInt throw NumberFormatException out of open.
        val baundrate=cfgs["BAUNDRATE"]?.toInt()?:run{
            460800
        }
        manager = SerialConnectionManager(options, file, baundrate)
        manager?.open()
        // From here onRecvAction receives the data read from the port.
        manager?.registerReceiver(this)
        // Registered before the heartbeat starts, so a StartBuz sent by its first cycles is not
        // missed.
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(receiver,
            IntentFilter("com.syrafen.serialcamera")
        )
        // Only starts a thread if heartBeatTask is null at this point.
        sendHeartBeat()
    }

    fun close() {
        // Runs open's steps in reverse: no more StartBuz handling, the heartbeat thread has ended,
        // and only then is the connection released.
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(receiver)
        stopHeartBeat()

        manager?.unRegisterReceiver(this)
        manager?.close()
        manager = null

    }

    /**
     * These setters store the callbacks; every call site uses ?. on them, so null switches that
     * channel off, except that a null netCb makes doNet fail.
     */
    fun delieveUiValue(callback: ISerialDexUiValueCallback?) {
        uiCb=callback
    }
    fun delieveNetEvent(callback: ISerialDexNetCallback?) {
        netCb=callback
    }
    fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback?) {
        statusCb=statusCallback
    }

    /**
     * Creates the "33images" folder if needed; deleting a file that is not there just returns
     * false, which is ignored.
     */
    fun deleteImg(context: Context, fileName: String) {
        val parentDir = context.filesDir
        val dir = File(parentDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        file.delete()
    }

    /**
     * Writes into the same "33images" folder that showImg reads from, replacing a file of the same
     * name; for PNG the quality value is ignored by Bitmap.compress.
     */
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

    /**
     * Returns the next parsed reply, or null if none arrived within timeout seconds.
     */
    suspend fun notifyWaitKt(timeout:Long=2L)=suspendCancellableCoroutine<KsfRecvData?> { cont ->
        if(cont.isActive){
            // poll waits on the calling thread for up to the timeout.
            cont.resume(recvQueue.poll(timeout,TimeUnit.SECONDS))
        }
    }

    /**
     * Suspends until the network callback answers: the body on success, an exception carrying
     * errmsg on failure.
     */
    suspend fun doNet(methodName: String,
                              datas: HashMap<String, String>
    ) = suspendCancellableCoroutine<String?> { cont ->
        if (isActive) {
            // Fails at once when no network callback was set, and net is then not called because
            // of the ?. below.
            if(netCb==null){
                cont.resumeWithException(Exception("netCallback null"))
            }
            netCb?.net(methodName, datas,pos, listener = object : ISerialDexNetListener {

                override fun onSuccess(body: String) {
                    cont.resume( body)
                }

                override fun onFailed(errmsg: String) {
                    // A refused upload fails the flow: receiverOnStartBuz shows errmsg and reports
                    // the end as failed.
                    cont.resumeWithException(Exception(errmsg))
                }

            })
            // Cancelling the coroutine only logs here; nothing else is undone.
            cont.invokeOnCancellation {
                Logger.d("request Canceled")
            }
        }
    }

    /**
     * Frame layout: 0xaa, 0x5a, address, command at byte 3, little-endian length at bytes 4 to 7,
     * sub-command or result at byte 8, status at byte 9, data from byte 10. Each call queues at
     * most one reply, and unknown commands queue nothing.
     */
    override fun onReceive(serialData: SerialData?) {
        if (serialData == null) return

        if (serialData.rawData == null) return

        val dst = serialData.rawData
        // Stream mode: the stream ends when the collected bytes equal picSize + 11; with picSize
        // 1000 that is 1011 bytes, including the first frame's header and trailer.
        if (inImageStreaming) {
            val s = picSize ?: return
            imageData?.write(dst)
            val expected = s.toLong() + 11
            val current = (imageData?.size() ?: 0).toLong()
            if (current == expected) {
                Logger.d("33")
                recvQueue.put(KsfRecvData(true, if (isKSF) 25 else 9))
                inImageStreaming = false
            } else if (current > expected) {
                Logger.d("rawsize:${current},cl:${expected}")
                inImageStreaming = false
                imageData = null
            }
            return
        }
        // Anything without this header, or meant for another address, is ignored.
        if (dst.size >= 4 && dst[0] == 0xaa.toByte() && dst[1] == 0x5a.toByte() && dst[2] == slaveAddress) {

        } else {
            return
        }
        // Any framed reply ends stream mode; only commands 9 and 25 below turn it on again.
        inImageStreaming = false
        if (dst[3] == 2.toByte()) {
            if (dst.size >= 4 + 4) {
                Logger.d(ByteUtils.byteToHex(dst))
                // Little-endian: bytes 06 00 00 00 give len 6.
                val len = ((dst[4].toInt() and 0xff) +
                        (dst[5].toInt() and 0xff) * 256 +
                        (dst[6].toInt() and 0xff) * 256 * 256 +
                        (dst[7].toInt() and 0xff) * 256 * 256 * 256)
                // len below 2 leaves no room for sub-command and status; len above the bytes after
                // the header means the frame is cut short.
                if (len < 2 || len > dst.size - 8) {
                    return
                }
                // Sub-command 3 with status 0: len minus 2 data bytes from index 10, cut at the
                // first zero byte; len 6 gives bytes 10 to 13.
                if(dst.size >= 8 + len && dst[8] == 3.toByte() && dst[9] == 0.toByte()) {
                    val data = ByteArray(len - 2)
                    System.arraycopy(dst, 10, data, 0, data.size)
                    Logger.d(dst.toHexString(" "))
                    Logger.d(String(data))
                    recvQueue.put(KsfRecvData(true, 2, String(data.trimAfterZero(), Charsets.UTF_8), 3))
                }
                // Sub-command 2: same layout, but the text is not cut at a zero byte.
                if(dst.size >= 8 + len && dst[8] == 2.toByte() && dst[9] == 0.toByte()) {
                    val data = ByteArray(len - 2)
                    System.arraycopy(dst, 10, data, 0, data.size)
                    recvQueue.put(KsfRecvData(true, 2, String(data, Charsets.UTF_8), 2))

                }
                // Sub-command 15: the single byte at index 10, read unsigned and queued as decimal
                // text, so 0xC8 becomes "200".
                if(dst.size >= 8 + len && dst.size > 10 && dst[8] == 15.toByte() && dst[9] == 0.toByte()) {
                    val n:Int = dst[10].toInt().and(0xff)
                    Logger.d("get pwd:${n}")
                    recvQueue.put(KsfRecvData(true, 2, n.toString(), 15))

                }

                // Sub-command 21: len minus 2 bytes of text from index 10, not cut at a zero byte.
                if(dst.size >= 8 + len && dst[8] == 21.toByte() && dst[9] == 0.toByte()) {
                    val data = ByteArray(len - 2)
                    System.arraycopy(dst, 10, data, 0, data.size)
                    recvQueue.put(KsfRecvData(true, 2, String(data, Charsets.UTF_8), 21))

                }
                // Sub-command 22: a signed 16-bit little-endian value, since the high byte keeps
                // its sign; bytes FE FF give -2.
                if(dst.size >= 8 + len && dst.size > 11 && dst[8] == 22.toByte() && dst[9] == 0.toByte()) {
                    val zs = (dst[11].toInt().shl(8)) or (dst[10].toInt().and(0xff))
                    Logger.d("jml-degree:${zs}")
                    recvQueue.put(KsfRecvData(true, 2, zs.toString(), 22))
                }
            }
        } else if (dst[3] == 3.toByte()) {
            // Success when byte 9 is 0; data is byte 8 as signed decimal, so 0x06 becomes "6", the
            // value handlePicTooBig and doBuz compare with 6. A reply shorter than 10 bytes is
            // queued as success with no data.
            if (dst.size >= 10) {
                recvQueue.put(KsfRecvData(dst[9] == 0.toByte(), 3, dst[8].toString()))
                return
            }
            recvQueue.put(KsfRecvData(true, 3))
        } else if (dst[3] == 8.toByte()) {
            // Byte 8 equal to 0 means success; a reply too short to hold it is queued as a
            // failure.
            if (dst.size >= 9 && dst[8] == 0x00.toByte()) {
                recvQueue.put(KsfRecvData(true, 8))
            } else {
                recvQueue.put(KsfRecvData(false, 8))
            }
        } else if (dst[3] == 6.toByte()) {
            // Any reply with this command counts as success.
            recvQueue.put(KsfRecvData(true, 6))
        } else if (dst[3] == 7.toByte()) {
            // Picture information: id at byte 9, size little-endian at bytes 16 to 19, queued as
            // "id::size". The id prints signed, so 0xC8 gives "-56", which the flows parse to -56
            // and toByte turns back into 0xC8 in the stream request.
            if (dst.size > 19) {
                picId = dst[9]
                picSize = (((dst[16]).toInt() and 0xff) +
                        ((dst[17]).toInt() and 0xff) * 256 +
                        ((dst[18]).toInt() and 0xff) * 256 * 256 +
                        ((dst[19]).toInt() and 0xff)  * 256 * 256 * 256)
                recvQueue.put(KsfRecvData(true, 7, "${picId}::${picSize}"))
            }
        } else if (dst[3] == 9.toByte()) {
            // The first stream frame is kept whole, so its header counts towards picSize + 11 and
            // is cut off again when the picture is rebuilt.
            inImageStreaming = true
            imageData = ByteArrayOutputStream()
            imageData?.write(dst) // 这是第一包数据
        } else if (dst[3] == 24.toByte()) {
            // Same rule as command 8: byte 8 equal to 0 means success.
            if (dst.size >= 9 && dst[8] == 0x00.toByte()) {
                recvQueue.put(KsfRecvData(true, 24))
            } else {
                recvQueue.put(KsfRecvData(false, 24))
            }
        } else if (dst[3] == 22.toByte()) {
            // Any reply with this command counts as success.
            recvQueue.put(KsfRecvData(true, 22))
        } else if (dst[3] == 23.toByte()) {
            // Same layout and "id::size" format as command 7.
            if (dst.size > 19) {
                picId = dst[9]
                picSize = (((dst[16]).toInt() and 0xff) +
                        ((dst[17]).toInt() and 0xff) * 256 +
                        ((dst[18]).toInt() and 0xff) * 256 * 256 +
                        ((dst[19]).toInt() and 0xff) * 256 * 256 * 256)
                recvQueue.put(KsfRecvData(true, 23, "${picId}::${picSize}"))
            }
        } else if (dst[3] == 25.toByte()) {
            inImageStreaming = true
            imageData = ByteArrayOutputStream()
            imageData?.write(dst) // 这是第一包数据
        } else if (dst[3] == 1.toByte()) {
            // A heartbeat reply that carries data bytes is still counted as a heartbeat.
            heartbeatStack.push(KsfHBData(System.currentTimeMillis()))
        }
        else if(dst[3] == 0xc2.toByte()) {
            // Replies to the 0xc2 queries, queued with cmd 194 and the sub-command from byte 8 as
            // extraProperty.
            Logger.d(ByteUtils.byteToHex(dst, " "))
            if(dst.size > 4 + 4) {
                val len = ((dst[4].toInt() and 0xff) +
                        (dst[5].toInt() and 0xff) * 256 +
                        (dst[6].toInt() and 0xff) * 256 * 256 +
                        (dst[7].toInt() and 0xff) * 256 * 256 * 256)
                // Only sub-commands 0xa1 and 0xd4 with status 0 are used; len above the received
                // bytes is only logged.
                if(len >= 0 && len <= dst.size - 8) {
                    if (dst.size < 10 || ((dst[8].toInt()).and(0xff) != 0xa1 && (dst[8].toInt()).and(0xff) != 0xd4) || dst[9] != 0.toByte()) {
                        return
                    }
                    if ((dst.get(8).toInt().and(0xff)) == 0xd4) {
                        // 0xd4: version text from index 10 to len + 7, that is len minus 2 bytes,
                        // cut at the first zero; len 10 gives bytes 10 to 17.
                        val versionByte = dst.sliceArray(10..(len + 10 - 2 - 1))
                        val version = String(getTargetByteArray(versionByte), Charsets.UTF_8)
                        Logger.d("appVer:${version}")
                        recvQueue.put(KsfRecvData(true, 194, version, 0xd4))
                    } else {
                        // 0xa1 needs bytes up to index 13 for degree, direction and sa.
                        if (dst.size < 14) {
                            return
                        }
                        // Degree is signed 16-bit little-endian, direction unsigned, sa in hex
                        // without a leading zero, so 0x0A becomes "a".
                        val zs = (dst[11].toInt() shl 8) or (dst[10].toInt() and 0xff)
                        val direction = dst[12].toInt() and 0xff
                        val sa = (dst[13].toInt() and 0xff).toString(16)

                        // Version text from index 14 to len + 7, that is len minus 6 bytes.
                        val versionByte = dst.sliceArray(14..(len + 14 - 6 - 1))
                        val version = String(getTargetByteArray(versionByte), Charsets.UTF_8)
                        Logger.d("degree:${zs},direction:${direction},sa:${sa},ver:${version}")
                        // Four parts joined with "::", which doKsfBuz splits and checks for
                        // exactly four.
                        recvQueue.put(KsfRecvData(true, 194, "${zs}::${direction}::${sa}::${version}", 0xa1))
                    }
                } else {
                    Logger.d("rawsize:${dst.size},cl:${len}")
                }
            }
        }
    }

    /**
     * Same result as trimAfterZero: the bytes before the first zero, or the whole array when there
     * is none.
     */
    fun getTargetByteArray(data: ByteArray): ByteArray {
        val index = data.indexOf(0)

        if (index >= 0) {
            return data.copyOfRange(0, index)
        } else {
            // 如果在数组中找不到"00"元素，返回原始数组
            return data
        }
    }

    override fun manualResult(value: Pair<String, String>?, pos: Int?) {

    }

    /**
     * Builds the same path that saveBitmapToInternal writes, so it shows the picture the flow just
     * saved.
     */
    suspend fun showImg() {
        withContext(Dispatchers.Main) {
            val path = File(File(MApp.app.filesDir, "33images"), imgName).absolutePath
            uiCb?.delieveUiValue(Pair(Pair("", 1), path), pos)
        }
    }

    /**
     * Runs the UI callback on Main; content null becomes "" and statusCode is passed on as given.
     */
    suspend fun showUi(content: String?, statusCode: Int) {
        withContext(Dispatchers.Main) {
            uiCb?.delieveUiValue(Pair(Pair(content ?: "", statusCode), ""), pos)
        }
    }

    /**
     * Frame builders for doBuz; like the companion ones, each reads slaveAddress when called.
     */
    private fun jmlHdInfoBytes() = getJmlHdInfo(slaveAddress)
    private fun snCmdBytes() = getSnCmd(slaveAddress)
    private fun versionCmd21Bytes() = versionCmd(21, slaveAddress)
    private fun versionCmd2Bytes() = versionCmd(2, slaveAddress)
    private fun setRateCmd70Bytes() = setRateCmd(70, slaveAddress)
    private fun pwmValueBytes() = getPwmValue(slaveAddress)
    private fun deleteImgCmdBytes() = deleteImgCmd(slaveAddress)
    private fun captureImgCmdBytes() = captureImgCmd(slaveAddress)
    private fun infoCmdBytes() = infoCmd(slaveAddress)

    /**
     * Image id, four zero bytes, then the size little-endian: imgSize 70000 (0x11170) gives 0x70,
     * 0x11, 0x01, 0x00; imgId keeps only its low 8 bits.
     */
    private fun imgStreamCmdBytes(imgId: Int, imgSize: Int): ByteArray {
        val dataPayload = byteArrayOf(
            imgId.toByte(),
            0,
            0,
            0,
            0,
            (imgSize and 0xFF).toByte(),
            ((imgSize shr 8) and 0xFF).toByte(),
            ((imgSize shr 16) and 0xFF).toByte(),
            ((imgSize shr 24) and 0xFF).toByte()
        )
        return imgStreamCmd(dataPayload, slaveAddress)
    }

    private fun deleteImgCmdRetryBytes() = deleteImgCmd(slaveAddress)

    // Re-sets the compression rate, deletes the oversized picture from the camera,
    // captures a small picture and reads back its information.
    private suspend fun handlePicTooBig(): KsfRecvData? {

        // Each part below clears recvQueue, sends, and waits before checking the reply.
        showUi("重新设置压缩率50", 2)
        // Two tries; if neither succeeds, the method carries on without throwing.
        for (i in 0 until 2) {
            recvQueue.clear()
            manager?.send(ISendable { setRateCmd(50, slaveAddress) })
            val rec = notifyWaitKt()
            if (rec != null && rec.cmd == 0x03) {
                val rate = rec.data?.toIntOrNull() ?: -1
                if (rate == 6 && rec.isSuccess) {
                    showUi("设置压缩率50成功", 1)
                    Logger.d("rate set 50 ok")
                    break
                }
            }
        }

        delay(1000)

        showUi("删除摄像头内部过大图片", 2)
        var rec_ok = false
        // Up to three tries; without a success the picture step fails with an exception.
        for (i in 0 until 3) {
            Logger.d("delete-in-Too-Big  " + i)
            recvQueue.clear()
            manager?.send(ISendable { deleteImgCmdBytes() })
            val rec = notifyWaitKt()
            if (rec != null && rec.cmd == 0x08 && rec.isSuccess) {
                rec_ok = true
                break
            }
        }
        if (rec_ok) {
            showUi("删除摄像头内部过大图片成功", 1)
        } else {
            showUi("删除摄像头内部过大图片失败", 0)
            throw Exception("delete-in-Too-Big error")
        }
        delay(200)

        showUi("开始拍摄摄像头小图", 2)
        rec_ok = false
        // Up to six tries for the new capture.
        for (i in 0 until 6) {
            Logger.d("capture-in-Too-Big  " + i)
            recvQueue.clear()
            manager?.send(ISendable { captureImgCmdBytes() })
            val rec = notifyWaitKt()
            if (rec != null && rec.cmd == 0x06 && rec.isSuccess) {
                rec_ok = true
                break
            }
        }
        if (rec_ok) {
            showUi("拍摄摄像头小图成功", 1)
        } else {
            showUi("拍摄摄像头小图失败", 0)
            throw Exception("capture-in-Too-Big error")
        }
        delay(200)

        showUi("开始抓取摄像头小图信息", 2)
        rec_ok = false
        var rec: KsfRecvData? = null
        // Up to six tries; rec keeps the last reply so it can be returned.
        for (i in 0 until 6) {
            Logger.d("info-in-Too-Big  " + i)
            recvQueue.clear()
            manager?.send(ISendable { infoCmdBytes() })
            rec = notifyWaitKt()
            if (rec != null && rec.cmd == 0x07 && rec.isSuccess) {
                rec_ok = true
                break
            }
        }
        if (rec_ok) {
            showUi("抓取摄像头小图信息成功", 1)
        } else {
            showUi("抓取摄像头小图信息失败", 0)
            throw Exception("info-in-Too-Big error")
        }
        // The size part of "id::size"; a picture still above 500000 after the retake ends the
        // flow.
        val maxPic = (rec?.data?.split("::")?.get(1)?.toIntOrNull() ?: 0)
        if (maxPic > 500_000) {
            throw Exception("info-in-Too-Big  bigger than 50w")
        }
        delay(200)

        return rec
    }

    // Device test flow: gyro, SN (rewritten if factory default), versions, heater PWM,
    // camera delete/capture/info/stream, then the results are reported to the server.
    override suspend fun doKsfBuz() {
        // Reset to params each run, so values from a previous test are not uploaded again.
        datasMap.clear()
        datasMap.putAll(params)
        // Stopped first so that no heartbeat frames are sent while the flow is waiting for
        // replies.
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")
        showUi("串口通信正常", 1)
        delay(1000)
        showUi("请转动摄像头", 1)
        gyroSet.clear()
        var startTime = System.currentTimeMillis()
        // Up to 201 tries about 100 ms apart plus each wait; it fails on the last try or once 30 s
        // have passed without three distinct angles.
        for (i in 0 .. 200){
            recvQueue.clear()
            manager?.send(ISendable{ksfHdInfoBytes()})
            val rData = notifyWaitKt()
            if(rData != null){
                if(rData.cmd==0xc2&&rData.isSuccess()){
                    val data = rData.data
                    // Only 0xa1 replies with four parts are used; the degree is the first part,
                    // and text that is not a number counts as 0.
                    if(rData.extraProperty==0xa1&&data!=null){
                        val ds = data.split("::")
                        if(ds.size==4){
                            gyroSet.add(ds[0].toIntOrNull() ?: 0)
                            if(gyroSet.size>=3){
                                showUi("陀螺仪检测通过.", 1)
                                break
                            }

                        }
                    }
                }
            }
            if(i==200||System.currentTimeMillis()-startTime>30*1000){
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
        }
        // Angles are taken in the set's iteration order, which need not be the order they were
        // read.
        datasMap["angle1"] = gyroSet.toList().getOrNull(0)?.toString()?:""
        datasMap["angle2"] = gyroSet.toList().getOrNull(1)?.toString()?:""
        datasMap["angle3"] = gyroSet.toList().getOrNull(2)?.toString()?:""
        showUi("开始获取SN号", 1)

        var sOk = false
        var sn : String? = null
        var sKSFRecvData : KsfRecvData? = null
        // Removes the previous run's saved picture before the new test.
        deleteImg(MApp.app, imgName)
        for (i in 0..1){
            Logger.d("getSn1 $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfSnCmdBytes()})
            sKSFRecvData = notifyWaitKt()
            if(sKSFRecvData!=null&&sKSFRecvData.cmd==0x02&&sKSFRecvData.isSuccess()&&sKSFRecvData.extraProperty ==0x03){
                sOk = true
                break
            }
            if(i==1)break
        }
        if(sOk&&sKSFRecvData!=null){
            sn = sKSFRecvData.data
            datasMap["Gsm_Imei"] = sn?:""
            datasMap["MAC"] = sn?:""
            showUi("获取SN成功,SN号:${sKSFRecvData.data}", 1)
        }else{
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }

        // Treated as a factory default: null, shorter than 6 characters after trimming, or 24
        // zeros.
        if(sn==null||sn.trim().length<6||sn.trim()=="000000000000000000000000"){
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,${sn},正在尝试重新写入", 2)
            // pair.first is the SN expected back, pair.second the frame that writes it.
            val pair = writeSnCmd(slaveAddress)
            manager?.send(ISendable{writeSnCmdBytes(pair)})
            // The reply to the write is waited for but not checked; the 3 s delay comes before the
            // SN is read again.
            sKSFRecvData = notifyWaitKt()
            delay(3000)
            var writeSnOk = false
            for (i in 0..1){
                Logger.d("getSn2 $i")
                recvQueue.clear()
                manager?.send(ISendable{ksfSnCmdRetryBytes()})
                sKSFRecvData = notifyWaitKt()
                // The rewrite counts only if the SN read back equals pair.first.
                if(sKSFRecvData!=null&&sKSFRecvData.cmd==0x02&&sKSFRecvData.isSuccess()&&sKSFRecvData.extraProperty == 0x03&&sKSFRecvData.data==pair.first){
                    writeSnOk = true
                    break
                }
                if(i==1)break
            }
            if(writeSnOk.not()){
                throw Exception("write sn failed")
            }else{
                sn = sKSFRecvData?.data
                datasMap["Gsm_Imei"] = sn?:""
                datasMap["MAC"] = sn?:""
                showUi("写入SN成功,SN号:${sn}", 1)
            }
        }
        if(sn==null||sn.isEmpty()){
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }
        delay(200)


        var sOk2 = false
        var sKSFRecvData2 : KsfRecvData? = null

        // The loop stops after i == 2, so at most three requests are sent.
        for (i in 0..5){
            recvQueue.clear()
            manager?.send(ISendable{ksfVersionCmd21Bytes()})
            sKSFRecvData2 = notifyWaitKt()
            if(sKSFRecvData2!=null&&sKSFRecvData2.cmd==0x02&&sKSFRecvData2.isSuccess()&&sKSFRecvData2.extraProperty==0x15){
                sOk2 = true
                break
            }
            if(i==2)break
        }
        if(sOk2&&sKSFRecvData2!=null){
            datasMap["Linux_Ver"] = sKSFRecvData2.data?:""
            datasMap["VERSION"] = datasMap["Linux_Ver"]?:""
            showUi("获取系统版本成功:${sKSFRecvData2.data}", 1)
        } else{
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        delay(200)

        var sOk3 = false
        var sKSFRecvData3 : KsfRecvData? = null
        // Up to six requests for the app version.
        for (i in 0..5){
            recvQueue.clear()
            manager?.send(ISendable{ksfAppVersionBytes()})
            sKSFRecvData3 = notifyWaitKt()
            if(sKSFRecvData3!=null&&sKSFRecvData3.cmd==0xc2&&sKSFRecvData3.isSuccess()&&sKSFRecvData3.extraProperty==0xd4){
                sOk3 = true
                break
            }
            if(i==5)break
        }
        if(sOk3&&sKSFRecvData3!=null){
            datasMap["App_Ver"] = sKSFRecvData3.data?:""
            showUi("获取App版本成功:${sKSFRecvData3.data}", 1)
        } else{
            showUi("获取App版本失败,请稍后重试", 0)
            throw Exception("get app-version failed")
        }
        delay(200)

        var sOk4 = false
        var sKSFRecvData4 : KsfRecvData? = null
        // Up to three requests for the SDK version.
        for (i in 0..2){
            recvQueue.clear()
            manager?.send(ISendable{ksfVersionCmd2Bytes()})
            sKSFRecvData4 = notifyWaitKt()
            if(sKSFRecvData4!=null&&sKSFRecvData4.cmd==0x02&&sKSFRecvData4.isSuccess()&&sKSFRecvData4.extraProperty==0x02){
                sOk4 = true
                break
            }
            if(i==2)break
        }
        if(sOk4&&sKSFRecvData4!=null){
            datasMap["Software_Ver"] = sKSFRecvData4.data?:""
            showUi("获取SDK版本成功:${sKSFRecvData4.data}", 1)
        } else{
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }

        showUi("开始检测加热丝pwm占空比", 2)
        var ksfRecv5 : KsfRecvData? = null
        // Two tries; a value of 40 or less passes, and a missing or non-numeric value is read as
        // 100 and fails. After the second failing try the exception shows the value, or -1.
        for (i in 0..1){
            recvQueue.clear()
            manager?.send(ISendable{ksfPwmValueBytes()})
            ksfRecv5 = notifyWaitKt()
            if(ksfRecv5!=null&&ksfRecv5.cmd == 2&&ksfRecv5.isSuccess()){
                if ((ksfRecv5.data?.toIntOrNull() ?: 100) <= 40) {
                    datasMap["Pwm"] = (ksfRecv5.data?.toIntOrNull() ?: -1).toString()
                    showUi("加热丝pwm占空比检测通过，值:${ksfRecv5.data?.toIntOrNull() ?: -1}", 1)
                    break
                }

            }
            if(i==1){
                val msg ="加热丝pwm占空比检测失败，值:${ksfRecv5?.data?.toIntOrNull() ?: -1}"
                throw Exception(msg)
            }
        }


        showUi("开始删除摄像头图片", 2)
        var okD = false
        // Up to six delete requests; success is a reply with command 0x18, which is 24.
        for (i in 0..5){
            Logger.d("delete1  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfDeleteImgCmdBytes()})
            val ksfRecv6 = notifyWaitKt()
            if(ksfRecv6!=null&& ksfRecv6.cmd == 0x18 && ksfRecv6.isSuccess()){
                okD = true
                break
            }
            if(i==5)break
        }
        if(okD){
            showUi("删除成功", 1)
        }else{
            showUi("删除失败",0)
            throw Exception("delete1 error")
        }
        delay(200)

        showUi("开始拍摄图片", 2)
        var captureOk = false
        // Capture success is a reply with command 0x16, which is 22.
        for (i in 0..5){
            Logger.d("capture  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfCaptureImgCmdBytes()})
            val captureRec = notifyWaitKt()
            if(captureRec!=null&& captureRec.cmd == 0x16 && captureRec.isSuccess()){
                captureOk = true
                break
            }
            if(i==5)break
        }
        if(captureOk){
            showUi("图片拍摄成功", 1)
        }else{
            showUi("图片拍摄失败",0)
            throw Exception("capture error")
        }
        delay(200)

        showUi("开始获取图片信息", 2)
        var infoOk = false
        var infoRec : KsfRecvData? = null
        // Information success is a reply with command 0x17, which is 23, carrying "id::size".
        for (i in 0..5){
            Logger.d("info  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfInfoCmdBytes()})
            infoRec = notifyWaitKt()
            if(infoRec!=null&& infoRec.cmd == 0x17 && infoRec.isSuccess()){
                infoOk = true
                break
            }
            if(i==5)break
        }
        if(infoOk){
            showUi("获取图片信息成功", 2)
        }else{
            showUi("获取图片信息失败",0)
            throw Exception("info error")
        }
        delay(200)

        Logger.d("${infoRec?.data}  ${infoRec?.cmd}")
        // The stream request needs both numbers, so any missing or malformed part ends the flow
        // here.
        if(infoRec == null || infoRec.data == null)throw Exception("info data error")
        val picInfos = infoRec.data?.split("::") ?: emptyList()
        if(picInfos.size != 2)throw Exception("picInfos size !=2")
        val picId = picInfos[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = picInfos[1].toIntOrNull() ?: throw Exception("picSize error")
        datasMap["Picture"] = picSize.toString()
        showUi("图片信息内容：ID:$picId,大小:$picSize", 1)
        showUi("开始获取图片流", 2)
        var streamOk = false
        var ksfRecv7 : KsfRecvData? = null
        // One try, with 20 s to wait for the whole image to arrive.
        for (i in 0..0){
            Logger.d("streaming  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfImgStreamCmdBytes(picId, picSize)})
            //第一次发送流链接请求，需要等待时间长点
            ksfRecv7 = notifyWaitKt(if(i==0)20 else 1)
            if(ksfRecv7!=null&& ksfRecv7.cmd == 0x19 && ksfRecv7.isSuccess()){
                streamOk = true
                break
            }
            // Leaves stream mode after a failed try, so later bytes are parsed as frames again.
            inImageStreaming = false
        }
        if(streamOk){
            showUi("获取图片流成功", 1)
        }else{
            showUi("获取图片流失败",0)
            throw Exception("streaming error")
        }
        //重组图片
        val imgeDataArray = imageData?.toByteArray() ?: throw Exception("imageData null error")
        // Drops the 9 header bytes and the last 2; a 1011-byte stream gives indices 9 to 1008, the
        // 1000 bytes of picSize.
        val pictureBytes = imgeDataArray.sliceArray(9..<(imgeDataArray.size-2))
        //二进制流转图片
        val bitmap = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.size)
        //保存到本地
        deleteImg(MApp.app,imgName)
        // Saved under imgName in "33images", the path showImg then sends to the UI.
        saveBitmapToInternal(MApp.app,bitmap,imgName)
        //展示在屏幕上
       showImg()



        showUi("开始清理摄像头内部测试图片", 2)
        var okD4 = false
        for (i in 0..5){
            Logger.d("delete2  $i")
            recvQueue.clear()
            // Builds the same frame as the first delete, removing the test picture from the
            // camera.
            manager?.send(ISendable{ksfDeleteImgCmdRetryBytes()})
            val ksfRecv6 = notifyWaitKt()
            if(ksfRecv6!=null&& ksfRecv6.cmd == 0x18 && ksfRecv6.isSuccess()){
                okD4 = true
                break
            }
            if(i==5)break
        }
        if(okD4){
            showUi("清理成功", 1)
        }else{
            showUi("清理失败", 0)
            throw Exception("delete2 error")
        }
        delay(100)


        showUi("摄像头流程结束，开始上报服务器", 2)
        // Uploads datasMap; a failure throws the server's message, and the returned body is shown
        // on success.
        val ret = doNet("dtuResultUp2", datasMap)
        showUi(ret,1)

        // Reported only after the server upload succeeded; every failure exits earlier by throwing.
        statusCb?.end(true, pos)
        Logger.d("end")
        // Restarts the heartbeat, so the next link-up can start another test.
        sendHeartBeat()

    }

    /**
     * Same order of steps as doKsfBuz with the plain frame builders, except that a default SN
     * fails instead of being rewritten, there is no app version step, the compression rate is set
     * to 70, and an oversized picture is retaken through handlePicTooBig.
     */
    suspend fun doBuz() {
        datasMap.clear()
        datasMap.putAll(params)
        Logger.d(datasMap)
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")
        showUi("串口通信正常",1)
        delay(1000)
        showUi("请转动摄像头",1)
        gyroSet.clear()
        val startTime = System.currentTimeMillis()
        //最多201次，每次间隔100ms，超过30s判定失败
        for (timesInRange in 0..200) {
            // Only command 2 replies with sub-command 22 and a numeric value are counted, as
            // signed degrees.
            recvQueue.clear()
            manager?.send(ISendable { jmlHdInfoBytes() })
            val res = notifyWaitKt()
            if (res != null
                && res.cmd == 2
                && res.isSuccess()
                && res.extraProperty == 22)
            {
                val angleData = res.data
                if (angleData?.toIntOrNull() != null)
                {
                    gyroSet.add(angleData.toInt())
                    if (gyroSet.size>=3)
                    {
                        showUi("陀螺仪检测通过.",1)
                        break
                    }
                }
            }
            if(timesInRange == 200 || (System.currentTimeMillis() - startTime) > 30000L)
            {
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
        }
        //保存陀螺仪角度值
        datasMap["angle1"] = gyroSet.elementAtOrNull(0)?.toString() ?: ""
        datasMap["angle2"] = gyroSet.elementAtOrNull(1)?.toString() ?: ""
        datasMap["angle3"] = gyroSet.elementAtOrNull(2)?.toString() ?: ""

        // All three angles are shown together once the gyro step passes.
        var angle1=datasMap["angle1"];
        var angle2=datasMap["angle2"];
        var angle3=datasMap["angle3"];
        val s = "角度1:"+angle1+";角度2:"+angle2+";角度3:"+angle3+";"
        showUi(s,1)


        val sn: String?
        showUi("开始获取SN号",1)
        var res1 :KsfRecvData?=null
        // Two tries; res1 stays null unless a reply with sub-command 3 arrives.
        for (i in 0..1) {
            Logger.d("getSn1 $i" )
            recvQueue.clear()
            manager?.send(ISendable { snCmdBytes() })
            val res  = notifyWaitKt()
            if (res != null
                && res.cmd == 2
                && res.isSuccess() == true
                && res.extraProperty == 3) {
                res1= res
                break
            }
        }
        if (res1 == null) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        } else {
            sn = res1.data
            datasMap["Gsm_Imei"] = sn ?: ""
            datasMap["MAC"] = sn ?: ""
            showUi("获取SN成功,SN号:${res1.data}",1)
        }
        // A default SN (empty, shorter than 6 after trimming, or "0123456789abcdef") ends the flow
        // here without being rewritten.
        if (sn == null || sn.isEmpty()
            || sn.trim().length < 6
            || sn.trim()== "0123456789abcdef"
        ) {
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,$sn,请重新写入",0)
            throw Exception("get sn failed")
        }
        if (sn.isNotEmpty()) {
            delay(200)
        } else {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }

        //获取系统版本
        var res2 :KsfRecvData?=null
        // Up to three requests for the system version.
        for (i in 0 until 3) {
            // This frame is built only for the log; the one sent is built again by versionCmd21Bytes.
            Logger.d("System $i ${ByteUtils.byteToHex(versionCmd(0x15, slaveAddress))}")
            recvQueue.clear()
            manager?.send(ISendable { versionCmd21Bytes() })
            val res  = notifyWaitKt()
            if (res != null
                && res.cmd == 2
                && res.isSuccess() == true
                && res.extraProperty == 21) {
                res2= res
                break
            }
        }
        if (res2 == null) {
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        } else {
            datasMap["Linux_Ver"] = res2.data ?: ""
            datasMap["VERSION"] = datasMap["Linux_Ver"] ?: ""
            showUi("获取系统版本成功:${res2.data}",1)
        }
        delay(200)
        //获取sdk版本
        var res3 :KsfRecvData?=null
        for (i in 0 until 3) {
            recvQueue.clear()
            manager?.send(ISendable { versionCmd2Bytes() })
            val res  = notifyWaitKt()
            if (res != null
                && res.cmd == 2
                && res.isSuccess() == true
                && res.extraProperty == 2) {
                res3= res
                break
            }
        }
        if (res3 == null) {
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        } else {
            datasMap["Software_Ver"] = res3.data ?: ""
            showUi("获取SDK版本成功:${res3.data}",1)
        }

        //设置压缩率
        var rateOk = false
        // Two tries; if neither succeeds, nothing is shown and the flow goes on.
        for (i in 0 until 2) {
            recvQueue.clear()
            manager?.send(ISendable { setRateCmd70Bytes() })
            val res6 = notifyWaitKt()
            if (res6 != null
                && res6.cmd == 3)
            {
                val rate = res6.data?.toIntOrNull() ?: -1
                if (rate == 6 && res6.isSuccess())
                {
                    showUi("设置压缩率为70",1)
                    rateOk = true
                    break
                }
            }
        }
        if (rateOk) {
            Logger.d("rate set 70 ok")
        }

        //加热丝PWM
        showUi("开始检测加热丝pwm占空比",2)
        //占空比不大于40为通过
        var x=0
        // Traced: a first failing reply moves x from 0 to 1 and sends again; a second failing
        // reply throws with its value. A passing reply ends the loop with res7 holding it.
        recvQueue.clear()
        manager?.send(ISendable { pwmValueBytes() })
        var res7  = notifyWaitKt()
        while (!(res7 != null
                        && res7.cmd == 2
                        && res7.isSuccess() == true
                        && (res7.data?.toIntOrNull() ?: 100) <= 40)
        ) {
            if (x == 1) {
                var pwm = res7?.data?.toIntOrNull() ?: -1
                throw Exception("加热丝pwm占空比检测失败，值:$pwm")
            }
            x++
            if (x >= 2 ) {
                break
            }
            recvQueue.clear()
            manager?.send(ISendable { pwmValueBytes() })
            res7 = notifyWaitKt()
        }
        var pwm=res7?.data?.toIntOrNull() ?: -1
        datasMap["Pwm"] = pwm.toString()
        showUi("加热丝pwm占空比检测通过，值:$pwm",1)

        showUi("开始删除摄像头图片",2)
        var deleteres = false
        var res11:KsfRecvData ? =null
        // Up to six delete requests; success is a command 8 reply.
        for (i in 0 until 6) {
            Logger.d("delete1  $i" )
            recvQueue.clear()
            manager?.send(ISendable { deleteImgCmdBytes() })
            res11 = notifyWaitKt()
            if (res11 != null
                && res11.cmd == 8
                && res11.isSuccess() == true
            ) {
                deleteres = true
                break
            }
        }
        if (!deleteres) {
            showUi("删除失败",0)
            throw Exception("delete1 error")
        } else {
            showUi("删除成功",1)

        }
        delay(200)


        showUi("开始拍摄图片",2)
        var capture=false
        for (i in 0 until 6) {
            Logger.d("capture  $i")
            recvQueue.clear()
            manager?.send(ISendable { captureImgCmdBytes() })
            val res12  = notifyWaitKt()
            if (res12 != null
                && res12.cmd == 6
                && res12.isSuccess() == true
            ) {
                capture = true
                break
            }
        }
        if (!capture) {
            showUi("图片拍摄失败",0)
            throw Exception("capture error")
        } else {
            showUi("图片拍摄成功",1)

        }
        delay(200)

        showUi("开始获取图片信息",2)
        var info:KsfRecvData?=null;
        var recvPicInfo=false
        for (i in 0 until 6) {
            Logger.d("info  $i" )
            recvQueue.clear()
            manager?.send(ISendable { infoCmdBytes() })
            val res12  = notifyWaitKt()
            if (res12 != null
                && res12.cmd == 7
                && res12.isSuccess() == true
            ) {
                info = res12
                recvPicInfo=true
                break
            }
        }
        if (!recvPicInfo) {
            showUi("获取图片信息失败",0)
            throw Exception("info error")
        } else {
            showUi("获取图片信息成功",2)

        }
        // A size above 500000 is retaken with handlePicTooBig, whose reply replaces info.
        var picLimit=info?.data?.split("::")?.get(1)?.toIntOrNull()?:0
        //不超过500000为正常，否则进行调整
        if ( picLimit<= 500000) {
            delay(200)
        }
        else {
            delay(200)
            var picSize  = info?.data?.split("::")?.get(1)?.toIntOrNull()
            showUi("图片大小过大,大小:$picSize，进行调整",0)
            Logger.d("${info?.data}  ${info?.cmd}")
            // Throws if the retake fails, so the code below sees only the new, smaller picture.
            val value = handlePicTooBig()
            info=value
        }
        Logger.d("${info?.data}  ${info?.cmd}")
        var picId:Int=0
        var picSize:Int=0
        if (info != null && info.data != null) {
            var picInfos = info.data?.split("::") ?: emptyList()
            if(picInfos.size==2)
            {
                picId =picInfos[0].toIntOrNull()?: throw Exception("picId error")
                picSize=picInfos[1].toIntOrNull()?: throw Exception("picSize error")
            }
            else
            {
                throw Exception("picInfos size !=2")
            }

        }
        else
        {
            throw Exception("info data error")
        }
        datasMap["Picture"] =picSize.toString()
        showUi("图片信息内容：ID:$picId,大小:$picSize",1)

        showUi("开始获取图片流",2)
        var getRes=false;
        var res14: KsfRecvData?
        for (i in 0 until 1){
            Logger.d("streaming  $i" )
            recvQueue.clear()
            // The stream request is sent once, with a 20 s wait for the image.
            manager?.send(ISendable { imgStreamCmdBytes(picId,picSize) })
            res14 = notifyWaitKt(if (i == 0)  20L else 1L)
            if (res14 != null
                && res14.cmd == 9
                && res14.isSuccess() == true
            ) {
                getRes = true
                break
            }
            // Leaves stream mode after a failed try, so later bytes are parsed as frames again.
            inImageStreaming = false
        }
        if (!getRes) {
            showUi("获取图片流失败",0)
            throw Exception("streaming error")
        } else {
            showUi("获取图片流成功",1)
        }


        val arrayRes = imageData?.toByteArray() ?: throw Exception("imageData null error")
        // 9 up to size - 3 inclusive keeps the same bytes as the slice in doKsfBuz: header and
        // trailer removed, picSize bytes left.
        var pictureBytes = arrayRes.sliceArray(9..arrayRes.size-3);
        val bitmap = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.size)
        deleteImg(MApp.app, imgName)
        saveBitmapToInternal(MApp.app, bitmap,imgName)
        showImg()

        showUi("开始清理摄像头内部测试图片",2)
        deleteres = false
        var i2=0
        // Up to six tries, counted by i2.
        while ((i2 < 6)) {
            Logger.d("delete2  $i2" )
            recvQueue.clear()
            manager?.send(ISendable { deleteImgCmdRetryBytes() })
            res11  = notifyWaitKt()
            if (res11 != null
                && res11.cmd == 8
                && res11.isSuccess() == true
            ) {
                deleteres = true
                break
            }
            i2++
        }
        if (!deleteres) {
            showUi("清理失败",0)
            throw Exception("delete2 error")
        } else {
            showUi("清理成功",1)
        }
        delay(100)

        showUi("摄像头流程结束，开始上报服务器",2)
        val v3Res = doNet("dtuResultUp2", datasMap)
        showUi(v3Res,1)


        // Reports success only after the server upload has succeeded.
        statusCb?.end(true, pos)
        Logger.d("end")
        // Restarts the heartbeat, so the next camera link-up can start another test.
        sendHeartBeat()
    }
}
