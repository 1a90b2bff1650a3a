package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.writeSnCmd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * Runs the serial device test. Replies are taken from recvQueue, and image bytes gather in
 * imageData while streaming.
 */
class SerialDexDelegateImpl : ISerialDexDelegate, IActionReceiver, CoroutineScope {

    private val imgName = ""

    private val pos = 0
    private var manager: SerialConnectionManager? = null
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    private var slaveAddress = 0x01.toByte()
    private val gyroSet = HashSet<Int>()
    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming = false
    override var statusCb: ISerialDexStatusCallback? = null

    // Device test flow: gyro, SN (rewritten if factory default), versions, heater PWM,
    // camera delete/capture/info/stream, then the results are reported to the server.
    override suspend fun doKsfBuz() {
        // The result map is rebuilt from the params on every run, so values from an earlier run do
        // not carry over.
        getDatasMap().clear()
        getDatasMap().putAll(getParams())
        // The heartbeat stays stopped for the whole test. It restarts below only when every step
        // passed; any thrown exception skips end() and sendHeartBeat().
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")
        showUi("串口通信正常", 1)
        delay(1000)
        showUi("请转动摄像头", 1)
        gyroSet.clear()
        var startTime = System.currentTimeMillis()
        for (i in 0 .. 200){
            // Earlier replies are dropped before each request, so a stale reply cannot count as
            // the answer.
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame1(this)})
            val rData = notifyWaitKt()
            if(rData != null){
                if(rData.cmd==0xc2&&rData.isSuccess()){
                    val data = rData.data
                    if(rData.extraProperty==0xa1&&data!=null){
                        val ds = data.split("::")
                        if(ds.size==4){
                            gyroSet.add(ds[0].toIntOrNull() ?: 0)
                            // Needs three distinct readings of the first field. An unparseable
                            // field counts as 0, which can itself be one of the three.
                            if(gyroSet.size>=3){
                                showUi("陀螺仪检测通过.", 1)
                                break
                            }

                        }
                    }
                }
            }
            // Checked only after a non-passing reply, so a third distinct value on the final
            // attempt still passes. Fails after 201 attempts or once 30 s have passed, whichever
            // comes first.
            if(i==200||System.currentTimeMillis()-startTime>30*1000){
                throw Exception("陀螺仪检测失败.")
            }
            delay(100)
        }
        // The angles come out in HashSet iteration order, not the order the readings arrived in.
        getDatasMap()["angle1"] = gyroSet.toList().getOrNull(0)?.toString()?:""
        getDatasMap()["angle2"] = gyroSet.toList().getOrNull(1)?.toString()?:""
        getDatasMap()["angle3"] = gyroSet.toList().getOrNull(2)?.toString()?:""
        showUi("开始获取SN号", 1)

        var sOk = false
        var sn : String? = null
        var sKSFRecvData : KsfRecvData? = null
        // The stored image is removed before the test, so a failed run does not leave the previous
        // picture in place.
        deleteImg(MApp.app, imgName)
        for (i in 0..1){
            Logger.d("getSn1 $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame2(this)})
            sKSFRecvData = notifyWaitKt()
            if(sKSFRecvData!=null&&sKSFRecvData.cmd==0x02&&sKSFRecvData.isSuccess()&&sKSFRecvData.extraProperty ==0x03){
                sOk = true
                break
            }
            if(i==1)break
        }
        if(sOk&&sKSFRecvData!=null){
            sn = sKSFRecvData.data
            // The SN is reported under both keys.
            getDatasMap()["Gsm_Imei"] = sn?:""
            getDatasMap()["MAC"] = sn?:""
            showUi("获取SN成功,SN号:${sKSFRecvData.data}", 1)
        }else{
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }

        // An SN shorter than 6 characters after trimming, or 24 zeros, is treated as a factory
        // default and rewritten.
        if(sn==null||sn.trim().length<6||sn.trim()=="000000000000000000000000"){
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,${sn},正在尝试重新写入", 2)
            val pair = writeSnCmd(slaveAddress)
            manager?.send(ISendable{ksfFrame3(pair)})
            sKSFRecvData = notifyWaitKt()
            // The reply to the write is not checked. Success is decided only by the read-back
            // below matching pair.first.
            delay(3000)
            var writeSnOk = false
            for (i in 0..1){
                Logger.d("getSn2 $i")
                recvQueue.clear()
                manager?.send(ISendable{ksfFrame4(this)})
                sKSFRecvData = notifyWaitKt()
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
                getDatasMap()["Gsm_Imei"] = sn?:""
                getDatasMap()["MAC"] = sn?:""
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

        // At most three attempts, since the loop exits after i == 2.
        for (i in 0..5){
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame5(this)})
            sKSFRecvData2 = notifyWaitKt()
            if(sKSFRecvData2!=null&&sKSFRecvData2.cmd==0x02&&sKSFRecvData2.isSuccess()&&sKSFRecvData2.extraProperty==0x15){
                sOk2 = true
                break
            }
            if(i==2)break
        }
        if(sOk2&&sKSFRecvData2!=null){
            getDatasMap()["Linux_Ver"] = sKSFRecvData2.data?:""
            // VERSION mirrors Linux_Ver.
            getDatasMap()["VERSION"] = getDatasMap()["Linux_Ver"]?:""
            showUi("获取系统版本成功:${sKSFRecvData2.data}", 1)
        } else{
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        delay(200)

        var sOk3 = false
        var sKSFRecvData3 : KsfRecvData? = null
        for (i in 0..5){
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame6(this)})
            sKSFRecvData3 = notifyWaitKt()
            if(sKSFRecvData3!=null&&sKSFRecvData3.cmd==0xc2&&sKSFRecvData3.isSuccess()&&sKSFRecvData3.extraProperty==0xd4){
                sOk3 = true
                break
            }
            if(i==5)break
        }
        if(sOk3&&sKSFRecvData3!=null){
            getDatasMap()["App_Ver"] = sKSFRecvData3.data?:""
            showUi("获取App版本成功:${sKSFRecvData3.data}", 1)
        } else{
            showUi("获取App版本失败,请稍后重试", 0)
            throw Exception("get app-version failed")
        }
        delay(200)

        var sOk4 = false
        var sKSFRecvData4 : KsfRecvData? = null
        for (i in 0..2){
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame7(this)})
            sKSFRecvData4 = notifyWaitKt()
            if(sKSFRecvData4!=null&&sKSFRecvData4.cmd==0x02&&sKSFRecvData4.isSuccess()&&sKSFRecvData4.extraProperty==0x02){
                sOk4 = true
                break
            }
            if(i==2)break
        }
        if(sOk4&&sKSFRecvData4!=null){
            getDatasMap()["Software_Ver"] = sKSFRecvData4.data?:""
            showUi("获取SDK版本成功:${sKSFRecvData4.data}", 1)
        } else{
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }

        showUi("开始检测加热丝pwm占空比", 2)
        var ksfRecv5 : KsfRecvData? = null
        for (i in 0..1){
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame8(this)})
            ksfRecv5 = notifyWaitKt()
            if(ksfRecv5!=null&&ksfRecv5.cmd == 2&&ksfRecv5.isSuccess()){
                // Passes only at 40 or below. Data that does not parse becomes 100 and fails, e.g.
                // "35" passes and "abc" fails.
                if ((ksfRecv5.data?.toIntOrNull() ?: 100) <= 40) {
                    getDatasMap()["Pwm"] = (ksfRecv5.data?.toIntOrNull() ?: -1).toString()
                    showUi("加热丝pwm占空比检测通过，值:${ksfRecv5.data?.toIntOrNull() ?: -1}", 1)
                    break
                }

            }
            // Two attempts in all; the second one that fails throws with the last value read, or
            // -1.
            if(i==1){
                val msg ="加热丝pwm占空比检测失败，值:${ksfRecv5?.data?.toIntOrNull() ?: -1}"
                throw Exception(msg)
            }
        }


        showUi("开始删除摄像头图片", 2)
        var okD = false
        for (i in 0..5){
            Logger.d("delete1  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame9(this)})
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
        var okD1 = false
        for (i in 0..5){
            Logger.d("capture  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame10(this)})
            val ksfRecv61 = notifyWaitKt()
            if(ksfRecv61!=null&& ksfRecv61.cmd == 0x16 && ksfRecv61.isSuccess()){
                okD1 = true
                break
            }
            if(i==5)break
        }
        if(okD1){
            showUi("图片拍摄成功", 1)
        }else{
            showUi("图片拍摄失败",0)
            throw Exception("capture error")
        }
        delay(200)

        showUi("开始获取图片信息", 2)
        var okD2 = false
        var ksfEvt11 : KsfRecvData? = null
        for (i in 0..5){
            Logger.d("info  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame11(this)})
            ksfEvt11 = notifyWaitKt()
            if(ksfEvt11!=null&& ksfEvt11.cmd == 0x17 && ksfEvt11.isSuccess()){
                okD2 = true
                break
            }
            if(i==5)break
        }
        if(okD2){
            showUi("获取图片信息成功", 2)
        }else{
            showUi("获取图片信息失败",0)
            throw Exception("info error")
        }
        delay(200)

        Logger.d("${ksfEvt11?.data}  ${ksfEvt11?.cmd}")
        if(ksfEvt11 == null || ksfEvt11.data == null)throw Exception("info data error")
        // Expected as "id::size", e.g. "3::20480" gives picId 3 and picSize 20480.
        val picInfos = ksfEvt11.data?.split("::") ?: emptyList()
        if(picInfos.size != 2)throw Exception("picInfos size !=2")
        val picId = picInfos[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = picInfos[1].toIntOrNull() ?: throw Exception("picSize error")
        getDatasMap()["Picture"] = picSize.toString()
        showUi("图片信息内容：ID:$picId,大小:$picSize", 1)
        showUi("开始获取图片流", 2)
        var okD3 = false
        var ksfRecv7 : KsfRecvData? = null
        // A single attempt, so the longer first wait always applies.
        for (i in 0..0){
            Logger.d("streaming  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfStreamFrame(picId,picSize,this)})
            //第一次发送流链接请求，需要等待时间长点
            ksfRecv7 = notifyWaitKt(if(i==0)20 else 1)
            if(ksfRecv7!=null&& ksfRecv7.cmd == 0x19 && ksfRecv7.isSuccess()){
                okD3 = true
                break
            }
            // Reached only without a success reply, clearing the streaming flag.
            inImageStreaming = false
        }
        if(okD3){
            showUi("获取图片流成功", 1)
        }else{
            showUi("获取图片流失败",0)
            throw Exception("streaming error")
        }
        //重组图片
        val imgeDataArray = imageData?.toByteArray() ?: throw Exception("imageData null error")
        // Drops the first 9 bytes and the last 2 bytes of the collected stream; for 1000 bytes
        // that keeps indices 9..997, 989 bytes. Streams of 11 bytes or fewer give an empty range
        // and an empty array.
        val ch = imgeDataArray.sliceArray(9..<(imgeDataArray.size-2))
        //二进制流转图片
        val bitmap = BitmapFactory.decodeByteArray(ch, 0, ch.size)
        //保存到本地
        deleteImg(MApp.app,imgName)
        saveBitmapToInternal(MApp.app,bitmap,imgName)
        //展示在屏幕上
       showImg()



        showUi("开始清理摄像头内部测试图片", 2)
        var okD4 = false
        for (i in 0..5){
            Logger.d("delete2  $i")
            recvQueue.clear()
            manager?.send(ISendable{ksfFrame13(this)})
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
        val ret = doNet("dtuResultUp2", getDatasMap())
        showUi(ret,1)

        // Reported only after the server upload returned; every failure exits earlier by throwing.
        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()

    }
}
