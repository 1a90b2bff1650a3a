package com.syrafen.coldchainpad.buzz.buzdelegate

/** Told when a camera test starts and how it ended. */
interface ISerialDexStatusCallback {
    fun start(pos: Int)

    fun end(success: Boolean, pos: Int)
}
