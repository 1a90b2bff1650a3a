package com.syrafen.coldchainpad.utils

object ByteUtils {
    /** Two uppercase hex digits per byte, joined by separator. */
    fun byteToHex(bytes: ByteArray, separator: String = ""): String =
        bytes.joinToString(separator) { "%02X".format(it) }
}
