// Stand-in for the okstream serial library's ISendable (not served): gives the bytes to write.
package com.bugull.okstream.iocore

fun interface ISendable {
    fun bytes(): ByteArray
}
