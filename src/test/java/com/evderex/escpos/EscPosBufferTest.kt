/*
 * Checks the bytes EscPosBuffer composes, read back with snapshot, for padded text, text scale and
 * Code 128 barcodes.
 */
package com.evderex.escpos

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EscPosBufferTest {
    private fun composed(width: Int = 48, compose: EscPosBuffer.() -> Unit) =
        EscPosBuffer(width = width).apply(compose).snapshot()

    @Test
    fun leftRightPadsToTheWidthAndCutsWhatDoesNotFit() {
        assertEquals("Tea         2.50\n", String(composed(16) { leftRight("Tea", "2.50") }))
        // At width 15 the right text and one space take 6 columns, so the left text is cut to its
        // first 9 characters.
        assertEquals("Cappuccin 12.50\n", String(composed(15) { leftRight("Cappuccino grande", "12.50") }))
    }

    @Test
    fun setTextScalePutsWidthInTheHighBitsAndHeightInTheLow() {
        assertArrayEquals(byteArrayOf(0x1D, 0x21, 0x12), composed { setTextScale(2, 3) })
        // Scale 2 by 3 gives (2-1)<<4 | (3-1) = 0x12; 9 by 0 is expected to give 0x70, which is
        // width 8 and height 1.
        assertArrayEquals(byteArrayOf(0x1D, 0x21, 0x70), composed { setTextScale(9, 0) })
    }

    @Test
    fun code128IsSentInFormBWithItsLength() {
        val header = byteArrayOf(0x1D, 0x48, 0x02, 0x1D, 0x68, 80, 0x1D, 0x77, 0x02, 0x1D, 0x6B, 0x49, 5)
        // The text is trimmed, the five data bytes are {B plus AB1, and blank text writes nothing.
        assertArrayEquals(header + "{BAB1\n".toByteArray(), composed { barcodeCode128(" AB1 ") })
        assertArrayEquals(ByteArray(0), composed { barcodeCode128("  ") })
    }
}
