/*
 * Lets the web layer compose an ESC/POS receipt and send it to a network printer. Each formatting
 * method appends bytes to the current EscPosBuffer and resolves at once, without touching the
 * network. init must be called first: it stores the address, port and timeout and starts a fresh
 * buffer that begins with a printer reset. execute sends a snapshot of the buffer on one
 * background thread. After a successful send, it removes exactly those bytes from the buffer it
 * sent from.
 */
package com.evderex.escpos

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors

@CapacitorPlugin(name = "CapacitorEscpos")
class EscPosPlugin : Plugin() {

    /**
     * init replaces the whole buffer; execute keeps a reference to the instance it sent from.
     */
    private var buffer = EscPosBuffer()
    private var ip: String? = null
    private var port: Int = 9100
    private var timeoutMs: Int = 5000
    private val executor = Executors.newSingleThreadExecutor()

    @PluginMethod
    fun init(call: PluginCall) {
        val ipArg = call.getString("ip")
        if (ipArg.isNullOrBlank()) {
            call.reject("ip is required"); return
        }
        port = call.getInt("port") ?: 9100
        val paperMm = call.getInt("paperMm") ?: 80
        val widthArg = call.getInt("width")
        // paperMm 58 gives 32 columns and any other value gives 48; an explicit width overrides
        // both.
        val defaultWidth = if (paperMm == 58) 32 else 48
        timeoutMs = call.getInt("timeoutMs") ?: 5000
        ip = ipArg
        buffer = EscPosBuffer(width = widthArg ?: defaultWidth)
        buffer.init()
        call.resolve()
    }

    @PluginMethod
    fun print(call: PluginCall) {
        // A missing text becomes "", for which EscPosBuffer.text writes nothing.
        buffer.text(call.getString("text") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun println(call: PluginCall) {
        buffer.textln(call.getString("text") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun bold(call: PluginCall) {
        buffer.bold(call.getBoolean("value") ?: false)
        call.resolve()
    }

    @PluginMethod
    fun setTextNormal(call: PluginCall) {
        buffer.setTextNormal()
        call.resolve()
    }

    @PluginMethod
    fun setTextScale(call: PluginCall) {
        buffer.setTextScale(call.getInt("width") ?: 1, call.getInt("height") ?: 1)
        call.resolve()
    }

    @PluginMethod
    fun alignLeft(call: PluginCall) { buffer.alignLeft(); call.resolve() }

    @PluginMethod
    fun alignCenter(call: PluginCall) { buffer.alignCenter(); call.resolve() }

    @PluginMethod
    fun alignRight(call: PluginCall) { buffer.alignRight(); call.resolve() }

    @PluginMethod
    fun newLine(call: PluginCall) { buffer.newLine(); call.resolve() }

    @PluginMethod
    fun drawLine(call: PluginCall) { buffer.drawLine(); call.resolve() }

    @PluginMethod
    fun leftRight(call: PluginCall) {
        buffer.leftRight(call.getString("left") ?: "", call.getString("right") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun printBarcode(call: PluginCall) {
        buffer.barcodeCode128(call.getString("data") ?: "")
        call.resolve()
    }

    @PluginMethod
    fun cut(call: PluginCall) {
        buffer.feedLines(3)           // chiudi scontrino prima del taglio
        buffer.cutFull()
        call.resolve()
    }

    @PluginMethod
    fun openCashDrawer(call: PluginCall) {
        buffer.cashDrawerKick(0)
        call.resolve()
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        buffer.clear()
        buffer.init()
        call.resolve()
    }

    @PluginMethod
    fun execute(call: PluginCall) {
        // ip stays null until init succeeds, so execute rejects before that.
        val targetIp = ip ?: run { call.reject("init() not called"); return }
        // A buffer that holds only the reset written by init or clear counts as empty.
        if (buffer.isEmpty) { call.reject("buffer is empty"); return }

        // The snapshot and settings are read on the calling thread. A later init swaps buffer, but
        // job still points to the instance that was sent.
        val job = buffer
        val payload = job.snapshot()
        val timeout = timeoutMs
        val targetPort = port
        executor.execute {
            val started = System.currentTimeMillis()
            try {
                val sent = EscPosSocket.write(targetIp, targetPort, payload, timeout)
                val result = JSObject()
                result.put("bytesWritten", sent)
                result.put("durationMs", System.currentTimeMillis() - started)
                // The sent prefix is removed only on success; after a failure the bytes stay, and
                // the next execute sends them again.
                job.dropSent(payload)
                call.resolve(result)
            } catch (e: Exception) {
                call.reject(e.message ?: "print failed", e.javaClass.simpleName, e)
            }
        }
    }

    /**
     * shutdownNow interrupts a send in progress and discards queued jobs.
     */
    override fun handleOnDestroy() {
        executor.shutdownNow()
        super.handleOnDestroy()
    }
}
