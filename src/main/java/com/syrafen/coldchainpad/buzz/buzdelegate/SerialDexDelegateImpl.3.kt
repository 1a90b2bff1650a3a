package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getPwmValue
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import kotlinx.coroutines.CoroutineScope

// Private helpers that build the byte command frames sent to the KSF device.
class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    /**
     * These extensions can read the private slaveAddress because the companion is nested in the
     * class.
     */
    companion object {
        private fun SerialDexDelegateImpl.whenExecute02() = getKsfHdInfo(slaveAddress)

        private fun SerialDexDelegateImpl.whenExecute03() = getSnCmd(slaveAddress)

        /**
         * Drops the first element and returns the second array itself, not a copy.
         */
        private fun whenExecute03Pair(pair: Pair<*, ByteArray>): ByteArray = pair.second

        /**
         * Builds the same frame as whenExecute03.
         */
        private fun SerialDexDelegateImpl.whenExecute04() = getSnCmd(slaveAddress)

        private fun SerialDexDelegateImpl.whenExecute05() = versionCmd(21, slaveAddress)

        private fun SerialDexDelegateImpl.whenExecute06() = getKsfAppVersion(slaveAddress)

        /**
         * Differs from whenExecute05 only in the first versionCmd argument.
         */
        private fun SerialDexDelegateImpl.whenExecute07() = versionCmd(2, slaveAddress)

        private fun SerialDexDelegateImpl.whenExecute09() = getPwmValue(slaveAddress)

        private fun SerialDexDelegateImpl.whenExecute10() = deleteKsfImgCmd(slaveAddress)

        private fun SerialDexDelegateImpl.whenExecute11() = captureKsfImgCmd(slaveAddress)

        private fun SerialDexDelegateImpl.whenExecute14_1() = infoKsfCmd(slaveAddress)

        // Image id, four zero bytes, then the image size as little-endian 32-bit value.
        private fun SerialDexDelegateImpl.whenExecute14_2(imgId: Int, imgSize: Int) = imgStreamKsfCmd(
            byteArrayOf(
                imgId.toByte(), 0, 0, 0, 0, (imgSize and 0xFF).toByte(), (imgSize.shr(8) and 0xFF).toByte(), (imgSize.shr(16) and 0xFF).toByte(),
                (imgSize.shr(24) and 0xFF).toByte()
            ), slaveAddress
        )

        /**
         * Builds the same frame as whenExecute10.
         */
        private fun SerialDexDelegateImpl.whenExecute14_3() = deleteKsfImgCmd(slaveAddress)
    }

    /**
     * Every builder reads this when called, so a change applies to all frames built afterwards;
     * until it is set, frames carry 0x00.
     */
    private var slaveAddress: Byte = 0x00

}
