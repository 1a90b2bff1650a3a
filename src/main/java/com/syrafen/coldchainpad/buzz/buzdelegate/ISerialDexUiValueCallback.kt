package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair

/** Receives ((line, status), picture path) for the screen; the path is "" for a plain line. */
interface ISerialDexUiValueCallback {
    fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int)
}
