/*
 * Builds command frames for a slave-addressed serial protocol: each builder picks a command byte
 * and a payload, and combineCmd wraps them into one frame. A frame holds two start bytes, the
 * slave address, the command, a 4-byte little-endian payload length, the payload, and a CRC-16
 * stored low byte first. The builders share no state and can be called in any order.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import com.orhanobut.logger.Logger
import java.util.UUID

fun getPwmValue(slaveAddress: Byte): ByteArray {
    return combineCmd(0x02.toByte(), byteArrayOf(0x0F.toByte()), slaveAddress)
}

fun getJmlHdInfo(slaveAddress: Byte): ByteArray {
    return combineCmd(0x02.toByte(), byteArrayOf(0x16.toByte()), slaveAddress)
}

fun getKsfAppVersion(slaveAddress: Byte): ByteArray {
    return combineCmd(0xC2.toByte(), byteArrayOf(0xD4.toByte()), slaveAddress)
}

fun getKsfHdInfo(slaveAddress: Byte): ByteArray {
    return combineCmd(0xC2.toByte(), byteArrayOf(0xA1.toByte()), slaveAddress)
}

fun heartBeatCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x01.toByte(), byteArrayOf(0x00.toByte()), slaveAddress)
}

fun getSnCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x02.toByte(), byteArrayOf(0x03.toByte()), slaveAddress)
}

// 生成写入Sn的数据
fun writeSnCmd(slaveAddress: Byte): Pair<String, ByteArray> {
    // The SN is the MD5 helper's result on a random UUID. A null result throws instead of falling
    // back.
    val sn = MD5.md5_16(UUID.randomUUID().toString()) ?: throw Exception("generate sn failed")
    val data = ByteArray(1 + 16)
    Logger.d("set sn:$sn")
    data[0] = 0x03.toByte()
    // Each SN character's byte is copied after the type byte at index 0.
    for ((index, b) in sn.toByteArray().withIndex()) {
        data[index + 1] = b
    }
    // The generated SN is returned with the frame so the caller can keep the value it writes.
    return Pair(sn, combineCmd(0x03.toByte(), data, slaveAddress))
}

fun setRateCmd(rate: Int, slaveAddress: Byte): ByteArray {
    // toByte keeps only the low 8 bits of rate, so 300 is sent as 44.
    return combineCmd(0x03.toByte(), byteArrayOf(0x06.toByte(), rate.toByte()), slaveAddress)
}

fun deleteImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x08.toByte(), byteArrayOf(0xFF.toByte()), slaveAddress)
}

fun deleteKsfImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x18.toByte(), byteArrayOf(0xFF.toByte()), slaveAddress)
}


fun setSnCmd(slaveAddress: Byte): ByteArray {
    // Unlike writeSnCmd, a null MD5 result falls back to a fixed string, and the SN is only
    // logged, not returned.
    val sn = MD5.md5_16(UUID.randomUUID().toString()) ?: "c8b2c8b2c8b2c8b2"
    // 构建数据部分：Type + 16字节SN
    val data = ByteArray(1 + 16)
    Logger.d("set sn:$sn")
    data[0] = 0x03.toByte()  // Type为03
    for ((index, b) in sn.toByteArray().withIndex()) {
        data[index + 1] = b
    }
    return combineCmd(0x03.toByte(), data, slaveAddress)
}

fun versionCmd(propertyId: Byte, slaveAddress: Byte): ByteArray {
    return combineCmd(0x02.toByte(), byteArrayOf(propertyId), slaveAddress)
}

fun captureImgCmd(slaveAddress: Byte): ByteArray {
    // An empty payload gives a zero length field and a 10-byte frame.
    return combineCmd(0x06.toByte(), "".toByteArray(), slaveAddress)
}

fun captureKsfImgCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x16.toByte(), "".toByteArray(), slaveAddress)
}

fun infoCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x07.toByte(), "".toByteArray(), slaveAddress)
}

fun imgStreamCmd(data: ByteArray, slaveAddress: Byte): ByteArray {
    return combineCmd(0x09.toByte(), data, slaveAddress)
}

fun infoKsfCmd(slaveAddress: Byte): ByteArray {
    return combineCmd(0x17.toByte(), "".toByteArray(), slaveAddress)
}

fun imgStreamKsfCmd(data: ByteArray, slaveAddress: Byte): ByteArray {
    return combineCmd(0x19.toByte(), data, slaveAddress)
}

// 命令拼接
internal fun combineCmd(cmd: Byte, data: ByteArray, slaveAddress: Byte): ByteArray {
    // 构建基础数据部分
    val mData = ByteArray(8 + data.size + 2)
    mData[0] = 0xAA.toByte() // 起始字节
    mData[1] = 0x5A.toByte() // 起始字节
    mData[2] = slaveAddress  // 从机地址
    mData[3] = cmd // 命令类型

    // 数据长度（4字节，小端序）
    mData[4] = (data.size and 0xFF).toByte()
    mData[5] = ((data.size shr 8) and 0xFF).toByte()
    mData[6] = ((data.size shr 16) and 0xFF).toByte()
    mData[7] = ((data.size shr 24) and 0xFF).toByte()

    // 数据内容
    for ((index, b) in data.withIndex()) {
        mData[index + 8] = b
    }

    // 计算CRC(末尾两个CRC字节不参与校验)
    val crc = crc16CcittBitwise(mData)
    // The CRC is stored low byte first, like the length field.
    mData[mData.size - 2] = (crc and 0xFF).toByte()
    mData[mData.size - 1] = ((crc shr 8) and 0xFF).toByte()
    return mData
}

/**
 * CRC-16-CCITT 位运算实现（无查表）
 *
 * @param data 输入数据
 * @param init 初始值，默认 0x0000
 * @param poly 多项式，默认 0x1021
 * @return CRC 结果
 */
private fun crc16CcittBitwise(data: ByteArray, init: Int = 0x0000, poly: Int = 0x1021): Int {
    var crc = init and 0xFFFF
    // The loop skips the last two bytes, so the array must be at least 2 long; every frame from
    // combineCmd is at least 10.
    for (i in 0 until data.size - 2) {
        // 将当前字节与 CRC 高字节异或
        crc = crc xor (data[i].toInt() and 0xFF shl 8)
        // 处理每一位
        for (j in 0 until 8) {
            // Each shift is masked back to 16 bits, so crc stays within 0..0xFFFF.
            crc = if ((crc and 0x8000) != 0) {
                // 高位为 1，左移并异或多项式
                ((crc shl 1) xor poly) and 0xFFFF
            } else {
                // 高位为 0，仅左移
                (crc shl 1) and 0xFFFF
            }
        }
    }
    return crc and 0xFFFF
}
