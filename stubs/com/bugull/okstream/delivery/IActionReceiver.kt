// Stand-in for the okstream serial library's receiver type (not served).
package com.bugull.okstream.delivery

import com.bugull.okstream.pojo.SerialData

interface IActionReceiver {
    /** One read from the port, when no parser is set. */
    fun onReceive(serialData: SerialData?)

    /** One frame cut by the Options' parser. */
    fun onRecvAction(byteArray: ByteArray)
}
