package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.io.ByteArrayOutputStream
import java.util.HashSet
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.CoroutineContext

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {
    private val job = kotlinx.coroutines.Job()
    var statusCb: ISerialDexStatusCallback? = null
    override val coroutineContext: CoroutineContext
        get() = job + CoroutineName("SerialDexDelegateImpl")

    override val pos: Int = 0

    private var slaveAddress: Byte=0x00.toByte()

    override var manager: SerialConnectionManager? = null

    private var imageData: ByteArrayOutputStream? = null

    private var inImageStreaming = false

    /**
     * A set, so repeated readings of the same angle count once; the check needs three different
     * angles.
     */
    private val gyroSet = HashSet<Int>()

    private val imgName: String = "serial_dex.jpg"

    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

    suspend fun doBuz() {
        // Starts from params on every run so that values from an earlier run do not carry over.
        datasMap.clear()
        datasMap.putAll(params)
        Logger.d(datasMap)
        // The heartbeat is paused for the whole test and resumed only after a successful end; on
        // any exception neither end nor the heartbeat restart happens here.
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
            // Drops replies left from earlier commands so that a stale reply cannot be taken as
            // the answer to this send.
            recvQueue.clear()
            manager?.send(ISendable { sendSteeringCommandAdc(0x22) })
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

        var angle1=datasMap["angle1"];
        var angle2=datasMap["angle2"];
        var angle3=datasMap["angle3"];
        val s = "角度1:"+angle1+";角度2:"+angle2+";角度3:"+angle3+";"
        showUi(s,1)


        val sn: String?
        showUi("开始获取SN号",1)
        var res1 :KsfRecvData?=null
        for (i in 0..1) {
            Logger.d("getSn1 $i" )
            recvQueue.clear()
            manager?.send(ISendable { sendSerialNumCommand() })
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
            // The SN is stored under both Gsm_Imei and MAC.
            datasMap["Gsm_Imei"] = sn ?: ""
            datasMap["MAC"] = sn ?: ""
            showUi("获取SN成功,SN号:${res1.data}",1)
        }
        // Stored values are already written above, but the run still stops here when the SN is
        // empty, shorter than 6 after trimming, or equals the factory default string.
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
        for (i in 0 until 3) {
            // The bytes of versionCmd are only logged here; the command sent is the one built by
            // sendSystemVersionCommand.
            Logger.d("System $i ${ByteUtils.byteToHex(versionCmd(0x15, slaveAddress))}")
            recvQueue.clear()
            manager?.send(ISendable { sendSystemVersionCommand() })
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
            // VERSION mirrors Linux_Ver.
            datasMap["VERSION"] = datasMap["Linux_Ver"] ?: ""
            showUi("获取系统版本成功:${res2.data}",1)
        }
        delay(200)
        //获取sdk版本
        var res3 :KsfRecvData?=null
        for (i in 0 until 3) {
            recvQueue.clear()
            manager?.send(ISendable { sendSDKVersionCommand() })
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
        for (i in 0 until 2) {
            recvQueue.clear()
            manager?.send(ISendable { sendCompression() })
            val res6 = notifyWaitKt()
            if (res6 != null
                && res6.cmd == 3)
            {
                // A reply value of 6 counts as success. When both tries fail the run goes on; the
                // outcome is only logged.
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
        recvQueue.clear()
        manager?.send(ISendable { sendAdcValue(2) })
        var res7  = notifyWaitKt()
        // Passes only on a successful cmd 2 reply with a value of at most 40; a missing or
        // non-numeric value counts as 100 and fails. The second failing reply throws, so there are
        // two attempts in all.
        while (!(res7 != null
                        && res7.cmd == 2
                        && res7.isSuccess() == true
                        && (res7.data?.toIntOrNull() ?: 100) <= 40)
        ) {
            if (x == 1) {
                var retry = res7?.data?.toIntOrNull() ?: -1
                throw Exception("加热丝pwm占空比检测失败，值:$retry")
            }
            x++
            if (x >= 2 ) {
                break
            }
            recvQueue.clear()
            manager?.send(ISendable { sendAdcValue(2) })
            res7 = notifyWaitKt()
        }
        var pwm=res7?.data?.toIntOrNull() ?: -1
        datasMap["Pwm"] = pwm.toString()
        showUi("加热丝pwm占空比检测通过，值:$pwm",1)

        showUi("开始删除摄像头图片",2)
        var deleteres = false
        var res11:KsfRecvData ? =null
        for (i in 0 until 6) {
            Logger.d("delete1  $i" )
            recvQueue.clear()
            manager?.send(ISendable { deleteImage() })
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
            manager?.send(ISendable { takePicture() })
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
            manager?.send(ISendable { getPictureInfo() })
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
        // Picture info data has the form "id::size"; "3::620000" gives a size of 620000, which is
        // over the limit and triggers the adjustment.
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
            manager?.send(ISendable { getPictureFlow(picId,picSize) })
            // The picture stream is given a longer wait argument than the other commands.
            res14 = notifyWaitKt(if (i == 0)  20L else 1L)
            if (res14 != null
                && res14.cmd == 9
                && res14.isSuccess() == true
            ) {
                getRes = true
                break
            }
            // Clears the streaming flag after a failed attempt.
            inImageStreaming = false
        }
        if (!getRes) {
            showUi("获取图片流失败",0)
            throw Exception("streaming error")
        } else {
            showUi("获取图片流成功",1)
        }


        // The picture bytes come from imageData; with nothing collected the run stops here.
        val arrayRes = imageData?.toByteArray() ?: throw Exception("imageData null error")
        // Drops the first 9 bytes and the last 2 of the collected stream before decoding; for 1000
        // bytes the range is 9..997, leaving 989 bytes.
        var sss = arrayRes.sliceArray(9..arrayRes.size-3);
        val bitmap = BitmapFactory.decodeByteArray(sss, 0, sss.size)
        // Removes the previous file of the same name so that the saved image is the new capture.
        deleteImg(MApp.app, imgName)
        val app = MApp.app
        saveBitmapToInternal(app, bitmap,imgName)
        showImg()

        // A second delete removes the test picture from the camera once it has been read.
        showUi("开始清理摄像头内部测试图片",2)
        deleteres = false
        var i2=0
        while ((i2 < 6)) {
            Logger.d("delete2  $i2" )
            recvQueue.clear()
            manager?.send(ISendable { deleteImage() })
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


        // Reports success only after the server upload has returned.
        statusCb?.end(true, this@SerialDexDelegateImpl.pos)
        Logger.d("end")
        sendHeartBeat()
    }


}
