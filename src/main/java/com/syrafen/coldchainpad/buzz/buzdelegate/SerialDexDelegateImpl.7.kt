package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SerialDexDelegateImpl(val pos: Int) : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming  = false
    var isKSF = false
    private var picId: Byte? = null
    private var picSize: Int? = null
    private var uiCb: ISerialDexUiValueCallback? = null
    private var slaveAddress: Byte = 0
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

    data class KsfHBData(val time: Long)

    override fun onReceive(serialData: SerialData?) {
        if (serialData == null) return

        if (serialData.rawData == null) return

        val dst = serialData.rawData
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
        if (dst.size >= 4 && dst[0] == 0xaa.toByte() && dst[1] == 0x5a.toByte() && dst[2] == slaveAddress) {

        } else {
            return
        }
        inImageStreaming = false
        if (dst[3] == 2.toByte()) {
            if (dst.size >= 4 + 4) {
                Logger.d(ByteUtils.byteToHex(dst))
                val len = ((dst[4].toInt() and 0xff) +
                        (dst[5].toInt() and 0xff) * 256 +
                        (dst[6].toInt() and 0xff) * 256 * 256 +
                        (dst[7].toInt() and 0xff) * 256 * 256 * 256)
                if (len < 2 || len > dst.size - 8) {
                    return
                }
                if(dst.size >= 8 + len && dst[8] == 3.toByte() && dst[9] == 0.toByte()) {
                    val data = ByteArray(len - 2)
                    System.arraycopy(dst, 10, data, 0, data.size)
                    Logger.d(dst.toHexString(" "))
                    Logger.d(String(data))
                    recvQueue.put(KsfRecvData(true, 2, String(data.trimAfterZero(), Charsets.UTF_8), 3))
                }
                if(dst.size >= 8 + len && dst[8] == 2.toByte() && dst[9] == 0.toByte()) {
                    val data = ByteArray(len - 2)
                    System.arraycopy(dst, 10, data, 0, data.size)
                    recvQueue.put(KsfRecvData(true, 2, String(data, Charsets.UTF_8), 2))

                }
                if(dst.size >= 8 + len && dst.size > 10 && dst[8] == 15.toByte() && dst[9] == 0.toByte()) {
                    val n:Int = dst[10].toInt().and(0xff)
                    Logger.d("get pwd:${n}")
                    recvQueue.put(KsfRecvData(true, 2, n.toString(), 15))

                }

                if(dst.size >= 8 + len && dst[8] == 21.toByte() && dst[9] == 0.toByte()) {
                    val data = ByteArray(len - 2)
                    System.arraycopy(dst, 10, data, 0, data.size)
                    recvQueue.put(KsfRecvData(true, 2, String(data, Charsets.UTF_8), 21))

                }
                if(dst.size >= 8 + len && dst.size > 11 && dst[8] == 22.toByte() && dst[9] == 0.toByte()) {
                    val zs = (dst[11].toInt().shl(8)) or (dst[10].toInt().and(0xff))
                    Logger.d("jml-degree:${zs}")
                    recvQueue.put(KsfRecvData(true, 2, zs.toString(), 22))
                }
            }
        } else if (dst[3] == 3.toByte()) {
            if (dst.size >= 10) {
                recvQueue.put(KsfRecvData(dst[9] == 0.toByte(), 3, dst[8].toString()))
                return
            }
            recvQueue.put(KsfRecvData(true, 3))
        } else if (dst[3] == 8.toByte()) {
            if (dst.size >= 9 && dst[8] == 0x00.toByte()) {
                recvQueue.put(KsfRecvData(true, 8))
            } else {
                recvQueue.put(KsfRecvData(false, 8))
            }
        } else if (dst[3] == 6.toByte()) {
            recvQueue.put(KsfRecvData(true, 6))
        } else if (dst[3] == 7.toByte()) {
            if (dst.size > 19) {
                picId = dst[9]
                picSize = (((dst[16]).toInt() and 0xff) +
                        ((dst[17]).toInt() and 0xff) * 256 +
                        ((dst[18]).toInt() and 0xff) * 256 * 256 +
                        ((dst[19]).toInt() and 0xff)  * 256 * 256 * 256)
                recvQueue.put(KsfRecvData(true, 7, "${picId}::${picSize}"))
            }
        } else if (dst[3] == 9.toByte()) {
            inImageStreaming = true
            imageData = ByteArrayOutputStream()
            imageData?.write(dst) // 这是第一包数据
        } else if (dst[3] == 24.toByte()) {
            if (dst.size >= 9 && dst[8] == 0x00.toByte()) {
                recvQueue.put(KsfRecvData(true, 24))
            } else {
                recvQueue.put(KsfRecvData(false, 24))
            }
        } else if (dst[3] == 22.toByte()) {
            recvQueue.put(KsfRecvData(true, 22))
        } else if (dst[3] == 23.toByte()) {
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
            heartbeatStack.push(KsfHBData(System.currentTimeMillis()))
        }
        else if(dst[3] == 0xc2.toByte()) {
            Logger.d(ByteUtils.byteToHex(dst, " "))
            if(dst.size > 4 + 4) {
                val len = ((dst[4].toInt() and 0xff) +
                        (dst[5].toInt() and 0xff) * 256 +
                        (dst[6].toInt() and 0xff) * 256 * 256 +
                        (dst[7].toInt() and 0xff) * 256 * 256 * 256)
                if(len >= 0 && len <= dst.size - 8) {
                    if (dst.size < 10 || ((dst[8].toInt()).and(0xff) != 0xa1 && (dst[8].toInt()).and(0xff) != 0xd4) || dst[9] != 0.toByte()) {
                        return
                    }
                    if ((dst.get(8).toInt().and(0xff)) == 0xd4) {
                        val versionByte = dst.sliceArray(10..(len + 10 - 2 - 1))
                        val version = String(getTargetByteArray(versionByte), Charsets.UTF_8)
                        Logger.d("appVer:${version}")
                        recvQueue.put(KsfRecvData(true, 194, version, 0xd4))
                    } else {
                        if (dst.size < 14) {
                            return
                        }
                        val zs = (dst[11].toInt() shl 8) or (dst[10].toInt() and 0xff)
                        val direction = dst[12].toInt() and 0xff
                        val sa = (dst[13].toInt() and 0xff).toString(16)

                        val versionByte = dst.sliceArray(14..(len + 14 - 6 - 1))
                        val version = String(getTargetByteArray(versionByte), Charsets.UTF_8)
                        Logger.d("degree:${zs},direction:${direction},sa:${sa},ver:${version}")
                        recvQueue.put(KsfRecvData(true, 194, "${zs}::${direction}::${sa}::${version}", 0xa1))
                    }
                } else {
                    Logger.d("rawsize:${dst.size},cl:${len}")
                }
            }
        }
    }

    fun getTargetByteArray(data: ByteArray): ByteArray {
        val index = data.indexOf(0)

        if (index >= 0) {
            val trimmedArray = data.copyOfRange(0, index)
            return trimmedArray
        } else {
            // 如果在数组中找不到"00"元素，返回原始数组
            return data
        }
    }

    override fun manualResult(value: Pair<String, String>?, pos: Int?) {

    }

    suspend fun showImg() {
        withContext(Dispatchers.Main) {
        }
    }

    suspend fun showUi(content: String?, statusCode: Int) {
        withContext(Dispatchers.Main) {
            uiCb.apply {
                this?.delieveUiValue(Pair(Pair(content ?: "", statusCode), ""), pos)
            }
        }
    }

}
