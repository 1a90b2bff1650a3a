package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger

import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * launch calls here run on the main dispatcher that MainScope supplies.
 */
class SerialDexDelegateImpl : ISerialDexDelegate, CoroutineScope by MainScope(),
    IActionReceiver {

    data class KsfHBData(
        val time: Long
    )

    private var heartBeatTask: HeartBeatTask? = null
    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming = false
    private var picId: Byte? = null
    private var picSize: Int? = null

    internal val pos = 3

    private val params by lazy { HashMap<String, String>() }
    private val datasMap by lazy { HashMap<String, String>() }
    val options = Options.OptionsBuilder()
        .isDebug(true).parser(null).readInterval(200)
        .writeDelay(100).build()
    private var manager: SerialConnectionManager? = null
    private var uiCb: ISerialDexUiValueCallback? = null
    internal var statusCb: ISerialDexStatusCallback? = null
    private var netCb: ISerialDexNetCallback? = null

    private val gyroSet = HashSet<Int>()
    private var slaveAddress: Byte = 1

    internal var isKSF = false

    //相机临时图片文件名
    private val imgName = "a.png"


    override fun init(params: HashMap<String, String>?) {
        Logger.d("camera init")
        // The map is cleared first so keys from an earlier init call do not linger. A null
        // argument leaves it empty.
        this.params.clear()
        params?.let { this.params.putAll(it) }

        //刷脸版相机强制指定通信地址为0xee
        isKSF = true
        // This runs after params are copied and ignores them, so no init argument can change the
        // address; the default of 1 only holds until init is first called.
        slaveAddress = 0xee.toByte()
    }

    //广播消息接收
    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Intents without the StartBuz extra, or with it set to false, are ignored.
            if (intent.getBooleanExtra("StartBuz", false)) {
                Logger.d("recv startBuz")
                // The handler only logs failures from receiverOnStartBuz. MainScope uses a
                // SupervisorJob, so a failure does not cancel other coroutines in this scope.
                launch(CoroutineExceptionHandler { _, throwable ->
                    Logger.e(throwable, "recv startBuz")
                }) {
                    receiverOnStartBuz()
                }
            }
        }
    }

    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

}
