/*
 * Sends one byte payload over a new TCP connection per call, closing the socket whether or not
 * sending fails.
 */
package com.evderex.escpos

import java.net.InetSocketAddress
import java.net.Socket

object EscPosSocket {
    /** Writes [payload] to ip:port and flushes. Returns bytes written. */
    fun write(ip: String, port: Int, payload: ByteArray, timeoutMs: Int): Int {
        val socket = Socket()
        try {
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(ip, port), timeoutMs)
            val out = socket.getOutputStream()
            out.write(payload)
            out.flush()
            // The full size is reported because write either sends every byte or throws.
            return payload.size
        } finally {
            // Close errors are swallowed so they never hide the returned count or an earlier
            // exception.
            runCatching { socket.close() }
        }
    }
}
