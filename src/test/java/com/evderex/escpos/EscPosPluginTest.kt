/*
 * Sends ESC/POS jobs from the escpos plugin to a loopback ServerSocket that plays the printer. The
 * plugin is set up with init, composes text and commands through further calls, and sends the
 * composed bytes over TCP on execute. The tests read what the socket receives, and check the
 * rejections for calls made in the wrong state.
 */
package com.evderex.escpos

import com.getcapacitor.JSObject
import com.talvelor.pos.MainActivity
import com.talvelor.pos.call
import com.talvelor.pos.resolvedJson
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosPluginTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun escpos(method: String, data: String = "{}") = activity.call("CapacitorEscpos", method, data)

    @Test
    fun printsTheComposedReceiptOverTcp() {
        // Port 0 takes a free port; the reading thread collects bytes until execute closes its
        // connection.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            val received = Executors.newSingleThreadExecutor().submit<ByteArray> {
                printer.accept().use { it.getInputStream().readBytes() }
            }
            escpos("init", """{"ip":"127.0.0.1","port":${printer.localPort},"paperMm":58}""")
            escpos("println", """{"text":"Hi"}""")
            escpos("bold", """{"value":true}""")
            escpos("leftRight", """{"left":"Espresso","right":"1.20"}""")
            escpos("openCashDrawer")
            escpos("cut")

            val result = escpos("execute").resolvedJson()

            val expected = byteArrayOf(0x1B, 0x40) + "Hi\n".toByteArray() + byteArrayOf(0x1B, 0x45, 0x01) +
                "Espresso${" ".repeat(19)} 1.20\n".toByteArray() +
                byteArrayOf(0x1B, 0x70, 0x00, 50, 250.toByte(), 0x1B, 0x64, 0x03, 0x1D, 0x56, 0x00)
            assertArrayEquals(expected, received.get())
            assertEquals(expected.size, result.getInt("bytesWritten"))
            // The buffer starts again from ESC @ alone.
            assertEquals("rejected: buffer is empty", escpos("execute").toString())
        }
    }

    @Test
    fun whatIsComposedWhileAJobIsSendingWaitsForTheNextExecute() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            // Another till's two jobs fill the printer's queue, so this job waits to connect.
            val otherTill = List(2) { Socket(printer.inetAddress, printer.localPort) }
            escpos("init", """{"ip":"127.0.0.1","port":${printer.localPort}}""")
            escpos("println", """{"text":"First"}""")
            // invoke returns while the job still waits to connect, so the next println lands after
            // execute has taken its bytes.
            val sending = activity.invoke("CapacitorEscpos", "execute", JSObject())
            escpos("println", """{"text":"Second"}""")
            // Closing and accepting the other till's connections frees the queue, so the waiting
            // job connects.
            otherTill.forEach { it.close(); printer.accept().close() }

            val reset = byteArrayOf(0x1B, 0x40)
            assertArrayEquals(reset + "First\n".toByteArray(), printer.accept().use { it.getInputStream().readBytes() })
            // Waits for the first execute to settle before sending what was composed after it.
            while (!sending.isDone) Thread.sleep(5)
            escpos("execute").resolvedJson()
            assertArrayEquals(reset + "Second\n".toByteArray(), printer.accept().use { it.getInputStream().readBytes() })
        }
    }

    @Test
    fun clearDiscardsWhatIsComposed() {
        escpos("init", """{"ip":"127.0.0.1"}""")
        escpos("println", """{"text":"Hi"}""")
        escpos("clear")
        assertEquals("rejected: buffer is empty", escpos("execute").toString())
    }

    @Test
    fun mistakesComeBackAsRejections() {
        assertEquals("rejected: init() not called", escpos("execute").toString())
        assertEquals("rejected: ip is required", escpos("init", """{"port":9100}""").toString())

        // Opening and closing a server socket leaves a port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        escpos("init", """{"ip":"127.0.0.1","port":$closedPort,"timeoutMs":1000}""")
        escpos("println", """{"text":"Hi"}""")
        // The exception's class name is expected in the rejection's code slot.
        assertEquals("rejected ConnectException: Connection refused", escpos("execute").toString())
    }
}
