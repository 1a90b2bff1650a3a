package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getJmlHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getPwmValue
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import kotlinx.coroutines.CoroutineScope

// 代理为设备准备串口帧时使用的字节命令构建器，
// 每个构建器都由当前使用的从地址构建。
class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {
    /**
     * Starts at 0 until changed. Each builder below reads it at call time, so frames always carry
     * the address current when built.
     */
    private var slaveAddress: Byte = 0

    private fun jmlHdInfoBytes() = getJmlHdInfo(slaveAddress)
    private fun snCmdBytes() = getSnCmd(slaveAddress)
    private fun versionCmd21Bytes() = versionCmd(21, slaveAddress)
    private fun versionCmd2Bytes() = versionCmd(2, slaveAddress)
    private fun setRateCmd70Bytes() = setRateCmd(70, slaveAddress)
    private fun pwmValueBytes() = getPwmValue(slaveAddress)
    private fun deleteImgCmdBytes() = deleteImgCmd(slaveAddress)
    private fun captureImgCmdBytes() = captureImgCmd(slaveAddress)
    private fun infoCmdBytes() = infoCmd(slaveAddress)

    private fun imgStreamCmdBytes(imgId: Int, imgSize: Int): ByteArray {
        // Nine bytes: imgId keeps only its low 8 bits, then four zero bytes, then imgSize
        // little-endian. For example, imgSize 0x012345 gives 45 23 01 00.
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
        // slaveAddress is read here, when the frame is built.
        return imgStreamCmd(dataPayload, slaveAddress)
    }

    private fun deleteImgCmdRetryBytes() = deleteImgCmd(slaveAddress)
}
