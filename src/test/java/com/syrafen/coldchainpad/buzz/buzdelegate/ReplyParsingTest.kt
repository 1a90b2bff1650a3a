/*
 * Feeds reply frames built with combineCmd straight into the delegate's receive methods without
 * opening a port. Each parsed KsfRecvData is read back through notifyWaitKt(0) inside runBlocking.
 * reply() sends address 1 by default, text() turns a string into its bytes, and receive() delivers
 * one or more reads then takes the next parsed reply. The asserts rely on that call giving null
 * when nothing was parsed.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.pojo.SerialData
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl.KsfRecvData
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.combineCmd
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** onReceive and onRecvAction on reply frames built here, read back as the flows read them. */
@RunWith(RobolectricTestRunner::class)
class ReplyParsingTest {
    private val camera = SerialDexDelegateImpl()

    private fun reply(cmd: Int, vararg data: Int, address: Int = 1) =
        combineCmd(cmd.toByte(), ByteArray(data.size) { data[it].toByte() }, address.toByte())

    private fun text(s: String) = s.toByteArray().map { it.toInt() }.toIntArray()

    private fun next(): KsfRecvData? = runBlocking { camera.notifyWaitKt(0) }

    private fun receive(vararg reads: ByteArray): KsfRecvData? {
        reads.forEach { camera.onReceive(SerialData(it)) }
        return next()
    }

    @Test
    fun propertyRepliesCarryTheirValues() {
        // The data starts with the property id, then status 0, then the value. Trailing zero bytes
        // of a text value are dropped: id 3 with "SN01",0,0 gives "SN01".
        assertEquals(KsfRecvData(true, 2, "SN01", 3), receive(reply(2, 3, 0, *text("SN01"), 0, 0)))
        assertEquals(KsfRecvData(true, 2, "v1.2", 21), receive(reply(2, 21, 0, *text("v1.2"))))
        assertEquals(KsfRecvData(true, 2, "s9", 2), receive(reply(2, 2, 0, *text("s9"))))
        // A single value byte reads as unsigned, so 200 stays 200.
        assertEquals(KsfRecvData(true, 2, "200", 15), receive(reply(2, 15, 0, 200)))
        // Two value bytes f6 ff read as a little-endian signed 16-bit number: 0xfff6 is -10.
        assertEquals(KsfRecvData(true, 2, "-10", 22), receive(reply(2, 22, 0, 0xf6, 0xff)))
    }

    @Test
    fun commandRepliesCarryTheirStatus() {
        // For cmd 3 the second data byte is the status: 0 gives success with the first byte as
        // text, and 1 gives failure.
        assertEquals(KsfRecvData(true, 3, "6"), receive(reply(3, 6, 0)))
        assertEquals(KsfRecvData(false, 3, "3"), receive(reply(3, 3, 1)))
        // Cmds 8 and 6 carry only a status byte, 0 for success and 1 for failure.
        assertEquals(KsfRecvData(true, 8), receive(reply(8, 0)))
        assertEquals(KsfRecvData(false, 8), receive(reply(8, 1)))
        assertEquals(KsfRecvData(true, 6), receive(reply(6, 0)))
    }

    @Test
    fun ksfRepliesCarryGyroAndAppVersion() {
        camera.init(null)
        // After init, replies come from address 0xee. In the gyro reply, bytes 1e 00 read as 30,
        // then come 2, ab as hex, and "v1", all joined by "::". Cmd 0xc2 is 194.
        val gyro = reply(0xc2, 0xa1, 0, 0x1e, 0, 2, 0xab, *text("v1"), 0, address = 0xee)
        assertEquals(KsfRecvData(true, 194, "30::2::ab::v1", 0xa1), receive(gyro))
        assertEquals(KsfRecvData(true, 194, "a1", 0xd4), receive(reply(0xc2, 0xd4, 0, *text("a1"), 0, address = 0xee)))
        // Cmd 0x16 (22) with one zero byte gives success with no value.
        assertEquals(KsfRecvData(true, 22), receive(reply(0x16, 0, address = 0xee)))
    }

    @Test
    fun pictureInfoThenItsStreamInTwoReads() {
        // The two numbers in the picture info data come back joined as "7::5".
        assertEquals(KsfRecvData(true, 7, "7::5"), receive(reply(7, 0, 7, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0)))
        val stream = reply(9, 0, 1, 2, 3, 4, 5)
        // The first 9 bytes alone give null, and the rest completes the frame. onReceive therefore
        // holds a partial frame until a later read finishes it.
        assertNull(receive(stream.copyOfRange(0, 9)))
        assertEquals(KsfRecvData(true, 9), receive(stream.copyOfRange(9, stream.size)))
    }

    @Test
    fun frameForAnotherAddressIsIgnored() {
        // Without init, a frame must carry address 1, so address 2 yields nothing.
        assertNull(receive(reply(2, 3, 0, *text("SN01"), address = 2)))
    }

    @Test
    fun onRecvActionHandsOnlyWholeFramesToOnReceive() {
        val sn = reply(2, 3, 0, *text("SN01"))
        camera.onRecvAction(sn)
        assertEquals(KsfRecvData(true, 2, "SN01", 3), next())
        camera.onRecvAction(sn.copyOf(sn.size - 1))
        // it[10] is a data byte, the 'S' of the SN, so changing it breaks the CRC and the frame is
        // dropped.
        camera.onRecvAction(sn.copyOf().also { it[10]++ })
        // A cmd 1 reply with no data reaches onReceive but leaves nothing for notifyWaitKt.
        camera.onRecvAction(reply(1))
        assertNull("cut, damaged and heartbeat frames", next())
    }
}
