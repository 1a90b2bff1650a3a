package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class SerialDexDelegateImpl: ISerialDexDelegate, IActionReceiver,CoroutineScope by CoroutineScope(Dispatchers.IO) {
      private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
      private var manager: SerialConnectionManager? = null

    // Re-sets the compression rate, deletes the oversized picture from the camera,
    // captures a small picture and reads back its information.
    private suspend fun handlePicTooBig(): KsfRecvData? {

        showUi("重新设置压缩率50", 2)
        // After two failed tries no exception is raised; the method goes on to the delete step.
        for (i in 0 until 2) {
            // Earlier replies are dropped so each try only sees what arrives after its own send.
            recvQueue.clear()
            manager?.send(ISendable { setCompressRateCmd() })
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
        // Delete gets three tries, capture and info six each; running out throws after the failure
        // is shown.
        for (i in 0 until 3) {
            Logger.d("delete-in-Too-Big  " + i)
            recvQueue.clear()
            manager?.send(ISendable { deleteBigPicCmd() })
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
        for (i in 0 until 6) {
            Logger.d("capture-in-Too-Big  " + i)
            recvQueue.clear()
            manager?.send(ISendable { captureSmallPicCmd() })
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
        // Declared outside the loop so the successful info reply can be returned.
        var rec: KsfRecvData? = null
        for (i in 0 until 6) {
            Logger.d("info-in-Too-Big  " + i)
            recvQueue.clear()
            manager?.send(ISendable { smallPicInfoCmd() })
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
        // The second "::" field of the info reply is read as the picture size; a non-numeric value
        // becomes 0 and passes the check, e.g. "a::480000" gives 480000.
        val maxPic = (rec?.data?.split("::")?.get(1)?.toIntOrNull() ?: 0)
        // Sizes above 500000 throw even though the info step itself succeeded.
        if (maxPic > 500_000) {
            throw Exception("info-in-Too-Big  bigger than 50w")
        }
        delay(200)

        return rec
    }


}
