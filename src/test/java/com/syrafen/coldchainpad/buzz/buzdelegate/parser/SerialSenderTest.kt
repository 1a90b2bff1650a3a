/*
 * Checks the exact bytes of built command frames. Each frame is the aa 5a header, then address,
 * cmd, a four-byte little-endian data length, the data, and a CRC-16/XMODEM sent low byte first.
 * It also checks that writeSnCmd returns the SN that it embeds.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SerialSenderTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02x".format(it) }

    @Test
    fun framesCarryHeaderAddressLengthDataAndCrcLowByteFirst() {
        // CRC-16/XMODEM, worked out apart from the app's code.
        assertEquals("aa 5a 01 01 01 00 00 00 00 5e fa", hex(heartBeatCmd(1)))
        // Rate 50 shows as the data 06 32, since 0x32 is 50.
        assertEquals("aa 5a 01 03 02 00 00 00 06 32 e1 02", hex(setRateCmd(50, 1)))
        assertEquals("aa 5a ee 06 00 00 00 00 52 c8", hex(captureImgCmd(0xee.toByte())))
    }

    @Test
    fun lengthFieldIsFourBytesLittleEndian() {
        val frame = imgStreamCmd(ByteArray(0x012345), 1)
        assertEquals("45 23 01 00", hex(frame.copyOfRange(4, 8)))
        // Header 2 + address 1 + cmd 1 + length 4 + CRC 2 gives 10 bytes around the data. Here the
        // length 0x012345 is written as 45 23 01 00.
        assertEquals(0x012345 + 10, frame.size)
    }

    @Test
    fun snFrameCarriesTheNewSnItReturns() {
        val (sn, frame) = writeSnCmd(0xee.toByte())
        assertTrue(sn, sn.matches(Regex("[0-9a-f]{16}")))
        // The length is 0x11 = 17 bytes: the property byte 03 plus the 16 SN characters.
        assertEquals("aa 5a ee 03 11 00 00 00 03", hex(frame.copyOfRange(0, 9)))
        assertEquals(sn, String(frame, 9, 16))
        // Two calls give different SNs, so each write carries a new one.
        assertNotEquals(sn, writeSnCmd(0xee.toByte()).first)
        assertEquals("8f00b204e9800998", MD5.md5_16(""))
    }
}
