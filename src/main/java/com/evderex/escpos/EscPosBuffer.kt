package com.evderex.escpos

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Pre-flight payload for an ESC/POS print job.
 *
 * Mutating commands (text, bold, drawLine, ...) only touch this buffer; nothing
 * leaves the device until the plugin reads `snapshot()` and writes it to the
 * TCP socket in one shot.
 */
class EscPosBuffer(
    var width: Int = 48,
    var charset: Charset = Charsets.UTF_8,
) {
    /**
     * dropSent locks on this stream while it rebuilds the contents.
     */
    private val out = ByteArrayOutputStream(2048)

    /**
     * Only the low byte is written, e.g. 256 becomes 0x00 and -1 becomes 0xFF.
     */
    fun raw(vararg b: Int) {
        for (x in b) out.write(x and 0xFF)
    }

    fun raw(bytes: ByteArray) {
        out.write(bytes)
    }

    fun text(s: String) {
        if (s.isEmpty()) return
        out.write(s.toByteArray(charset))
    }

    fun textln(s: String) {
        text(s)
        newLine()
    }

    fun newLine() {
        out.write(LF)
    }

    fun init() {
        raw(ESC, '@'.code)
    }

    fun alignLeft() {
        raw(ESC, 'a'.code, 0x00)
    }

    fun alignCenter() {
        raw(ESC, 'a'.code, 0x01)
    }

    fun alignRight() {
        raw(ESC, 'a'.code, 0x02)
    }

    fun bold(on: Boolean) {
        raw(ESC, 'E'.code, if (on) 0x01 else 0x00)
    }

    // GS ! n  bits 4-6 width, bits 0-2 height (0..7, each +1 = magnification)
    fun setTextScale(widthScale: Int = 1, heightScale: Int = 1) {
        val w = (widthScale.coerceIn(1, 8) - 1) shl 4
        val h = (heightScale.coerceIn(1, 8) - 1)
        raw(GS, '!'.code, w or h)
    }

    /**
     * Resets both the GS ! and ESC ! modes, and bold.
     */
    fun setTextNormal() {
        raw(GS, '!'.code, 0)
        raw(ESC, '!'.code, 0)
        bold(false)
    }

    fun cutFull() {
        raw(GS, 'V'.code, 0x00)
    }

    fun feedLines(n: Int) {
        raw(ESC, 'd'.code, n.coerceIn(0, 255))
    }

    fun cashDrawerKick(pin: Int = 0) {
        val m = if (pin == 1) 1 else 0
        raw(ESC, 'p'.code, m, 50, 250)
    }

    fun drawLine(c: Char = '-') {
        textln(c.toString().repeat(width))
    }

    /**
     * The line is exactly width characters long. E.g. with width 10, "Total" and "9.99" give
     * "Total 9.99". A right side longer than the line is cut to width - 1, and the left side is
     * cut or padded to fill the gap.
     */
    fun leftRight(left: String, right: String) {
        val w = width
        val r = if (right.length >= w) right.substring(0, (w - 1).coerceAtLeast(0)) else right
        val gapMax = (w - r.length - 1).coerceAtLeast(0)
        val l = if (left.length > gapMax) left.substring(0, gapMax)
                else left + " ".repeat(gapMax - left.length)
        textln("$l $r")
    }

    // GS k m n  (CODE128 form B). Caller passes raw alnum string; we wrap with {B.
    fun barcodeCode128(value: String) {
        val clean = value.trim()
        if (clean.isEmpty()) return
        val data = "{B$clean".toByteArray(charset)
        raw(GS, 'H'.code, 0x02)         // HRI below
        raw(GS, 'h'.code, 80)           // height dots
        raw(GS, 'w'.code, 2)            // module width
        // The length byte counts the "{B" prefix too, e.g. "ABC" gives 5.
        raw(GS, 'k'.code, 'I'.code, data.size)
        raw(data)
        newLine()
    }

    /**
     * The ESC @ reset is removed as well; callers add it back with init().
     */
    fun clear() {
        out.reset()
    }

    // Takes a sent job off the front; what was composed while it was sending stays, after ESC @.
    fun dropSent(sent: ByteArray) {
        synchronized(out) {
            val all = out.toByteArray()
            // If the buffer no longer starts with the sent bytes (cleared or rewritten), nothing
            // is removed.
            if (all.size < sent.size || !all.copyOf(sent.size).contentEquals(sent)) return
            out.reset()
            init()
            out.write(all, sent.size, all.size - sent.size)
        }
    }

    // Nothing composed but the printer reset that init() writes.
    val isEmpty: Boolean get() = out.size() == 0 || snapshot().contentEquals(byteArrayOf(ESC.toByte(), '@'.code.toByte()))

    fun snapshot(): ByteArray = out.toByteArray()

    companion object {
        const val LF = 0x0A
        const val ESC = 0x1B
        const val GS = 0x1D
    }
}
