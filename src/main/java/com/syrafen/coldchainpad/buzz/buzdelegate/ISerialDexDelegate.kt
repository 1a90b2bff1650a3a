/*
 * Delegate contract: init takes params, doKsfBuz runs suspended and manualResult takes manual
 * results. The status callback and the serial manager are settable.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair
import com.bugull.okserial.SerialConnectionManager

/** The camera-test delegate as the app sees it. */
interface ISerialDexDelegate {
    val pos: Int
    var statusCb: ISerialDexStatusCallback?
    var manager: SerialConnectionManager?

    fun init(params: HashMap<String, String>?)

    suspend fun doKsfBuz()

    fun manualResult(value: Pair<String, String>?, pos: Int?)
}
