/*
 * Upload outcome: either the server's response body or an error message.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

interface ISerialDexNetListener {
    fun onSuccess(body: String)

    fun onFailed(errmsg: String)
}
