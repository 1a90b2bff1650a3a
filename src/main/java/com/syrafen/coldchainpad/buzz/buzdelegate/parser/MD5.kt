package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import java.security.MessageDigest

object MD5 {
    /** The 16-character MD5: the middle 16 of its 32 lowercase hex digits, or null on failure. */
    fun md5_16(text: String): String? = runCatching {
        MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }.substring(8, 24)
    }.getOrNull()
}
