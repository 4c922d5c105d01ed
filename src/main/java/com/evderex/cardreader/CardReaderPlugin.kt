/*
 * Lets the web layer find USB smart card readers, ask the user for USB permission and send one
 * APDU to the card in a reader, returning the reply as hex. findReaderDevices filters and sorts
 * the attached devices, and findTargetDevice picks one of them. A permission request is parked in
 * permissionCall until the broadcast receiver resolves it. Card commands run on one background
 * thread: each opens a CcidSession that claims the CCID interface, polls slot status until a card
 * appears, powers it on, sends the APDU and closes the connection. Every CCID request takes the
 * next value of the shared ccidSequence counter, and only the reply that echoes that value is
 * accepted.
 */
package com.evderex.cardreader

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * Interface class that findCcidInterfaceIndex looks for; readerToJson, isLikelyCardReader and
 * CcidSession.open all depend on that lookup.
 */
private const val USB_CLASS_CCID = 0x0B

/**
 * Returns the index of the first interface with the CCID class, or null if there is none.
 * CcidSession.open claims this interface, so a device matched only by vendor id or name still
 * fails at open.
 */
private fun findCcidInterfaceIndex(device: UsbDevice): Int? {
    for (i in 0 until device.interfaceCount) {
        if (device.getInterface(i).interfaceClass == USB_CLASS_CCID) return i
    }
    return null
}

/**
 * Returns the first bulk endpoint in the given direction (UsbConstants.USB_DIR_IN or USB_DIR_OUT),
 * or null if there is none; interrupt and control endpoints are skipped.
 */
private fun UsbInterface.findBulkEndpoint(direction: Int): UsbEndpoint? {
    for (i in 0 until endpointCount) {
        val endpoint = getEndpoint(i)
        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == direction) {
            return endpoint
        }
    }
    return null
}

/**
 * Any exception from the getter becomes null, so listing and JSON building carry on instead of
 * failing the call.
 */
private fun UsbDevice.safeManufacturerName(): String? = try {
    manufacturerName
} catch (_: Exception) {
    null
}

private fun UsbDevice.safeProductName(): String? = try {
    productName
} catch (_: Exception) {
    null
}

/**
 * readerToJson calls this only when permission for the device is already held, and gets null
 * otherwise.
 */
private fun UsbDevice.safeSerialNumber(): String? = try {
    serialNumber
} catch (_: Exception) {
    null
}

/**
 * From API 33 the typed getter is used; older releases fall back to the untyped overload, which is
 * deprecated, hence the suppression.
 */
@Suppress("DEPRECATION")
private fun Intent.usbDeviceExtra(): UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
} else {
    getParcelableExtra(UsbManager.EXTRA_DEVICE)
}

/**
 * Drops every character that is not a hex digit, so spaces or colons between bytes are accepted:
 * "0a 1B" becomes "0a1B" and then the bytes 0x0A, 0x1B. If nothing is left, or an odd number of
 * digits is left, it throws IllegalArgumentException, and transmit turns that into a rejection.
 */
private fun parseHex(value: String): ByteArray {
    val normalized = value.replace(Regex("[^0-9A-Fa-f]"), "")
    if (normalized.isEmpty()) throw IllegalArgumentException("APDU hex is empty")
    if (normalized.length % 2 != 0) {
        throw IllegalArgumentException("APDU hex must contain an even number of hex characters")
    }
    return ByteArray(normalized.length / 2) { index ->
        normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

/**
 * Writes two uppercase hex digits per byte with no separator; for example the bytes 0x0A, 0xFF
 * give "0AFF".
 */
private fun ByteArray.bytesToHex(): String =
    joinToString(separator = "") { byte -> byte.toUnsignedInt().toHex2() }

/**
 * Removes the trailing two-byte status word: AB 12 34 gives AB. A reply shorter than two bytes
 * gives an empty array.
 */
private fun ByteArray.dropLastStatusWord(): ByteArray = if (size >= 2) copyOfRange(0, size - 2) else ByteArray(0)

/**
 * Hex of the last two bytes: AB 12 34 gives "1234". A reply shorter than two bytes gives an empty
 * string.
 */
private fun ByteArray.statusWordHex(): String = if (size >= 2) {
    copyOfRange(size - 2, size).bytesToHex()
} else {
    ""
}

/**
 * Masking removes sign extension, so the byte 0xFF reads as 255 and not as -1.
 */
private fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

/**
 * Pads to at least two digits, so 10 becomes "0A"; values above 0xFF give more than two digits.
 */
private fun Int.toHex2(): String = toString(16).uppercase(Locale.US).padStart(2, '0')

/**
 * Stores the 32-bit value low byte first at offset through offset+3. For example, 0x01020304 is
 * written as 04 03 02 01. exchange uses this for the payload length field.
 */
private fun writeLeInt(buffer: ByteArray, offset: Int, value: Int) {
    buffer[offset] = (value and 0xFF).toByte()
    buffer[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    buffer[offset + 2] = ((value ushr 16) and 0xFF).toByte()
    buffer[offset + 3] = ((value ushr 24) and 0xFF).toByte()
}

/**
 * Inverse of writeLeInt: the bytes 04 03 02 01 read back as 0x01020304.
 */
private fun readLeInt(buffer: ByteArray, offset: Int): Int =
    buffer[offset].toUnsignedInt() or
        (buffer[offset + 1].toUnsignedInt() shl 8) or
        (buffer[offset + 2].toUnsignedInt() shl 16) or
        (buffer[offset + 3].toUnsignedInt() shl 24)

@CapacitorPlugin(name = "CapacitorCardReader")
class CardReaderPlugin : Plugin() {
    // A single thread runs all card jobs, so two transmits never open the reader at the same time;
    // handleOnDestroy shuts it down.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    // Shared by every CcidSession, so sequence numbers keep counting across calls instead of
    // restarting for each session.
    private val ccidSequence = AtomicInteger(0)
    // Holds the one requestPermission call still waiting for the user. Both requestPermission and
    // the receiver guard it with synchronized on the plugin.
    private var permissionCall: PluginCall? = null
    // Registered once by ensurePermissionReceiver and set back to null by
    // unregisterPermissionReceiver.
    private var permissionReceiver: BroadcastReceiver? = null

    // Fetched from the context on every access rather than cached.
    private val usbManager: UsbManager
        get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // The package-prefixed action is used for the PendingIntent, the IntentFilter and the check in
    // onReceive, and all three must agree.
    private val usbPermissionAction: String
        get() = "${context.packageName}.evderex.cardreader.USB_PERMISSION"

    // Resolves with every likely reader, in findReaderDevices order, plus whether the device
    // reports the USB host feature; it never rejects.
    @PluginMethod
    fun listReaders(call: PluginCall) {
        val readers = JSArray()
        findReaderDevices().forEach { readers.put(readerToJson(it)) }

        call.resolve(
            JSObject().apply {
                put("usbHostSupported", hasUsbHostSupport())
                put("readers", readers)
            }
        )
    }

    // Resolves at once with granted true if permission is already held. Otherwise it parks the
    // call, and the receiver resolves it later with the user's answer. It rejects when no reader
    // matches or when another request is already pending.
    @PluginMethod
    fun requestPermission(call: PluginCall) {
        val target = findTargetDevice(call)
        if (target == null) {
            call.reject("No USB CCID card reader found")
            return
        }

        if (usbManager.hasPermission(target)) {
            call.resolve(
                JSObject().apply {
                    put("granted", true)
                    put("reader", readerToJson(target))
                }
            )
            return
        }

        // The check and the assignment share one lock, so two concurrent requests cannot both
        // become pending.
        synchronized(this) {
            if (permissionCall != null) {
                call.reject("Another USB permission request is already pending")
                return
            }
            permissionCall = call
        }

        // The receiver is registered before the request is sent, so the result broadcast has a
        // listener.
        ensurePermissionReceiver()

        // The system fills in the permission result extras, so the intent must stay mutable.
        val mutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // Using deviceId as the request code gives each reader its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes an existing one for the same device. setPackage restricts
        // the broadcast to this app.
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            target.deviceId,
            Intent(usbPermissionAction).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or mutableFlag
        )

        usbManager.requestPermission(target, permissionIntent)
    }

    // Sends the fixed GET_UID_APDU_HEX command; when the reply has data before the status word,
    // that data is also returned as uidHex and uidReversedHex.
    @PluginMethod
    fun readUid(call: PluginCall) {
        transmit(call, GET_UID_APDU_HEX, includeUid = true)
    }

    // A missing or blank apduHex is rejected before any device lookup; the hex content itself is
    // checked in transmit.
    @PluginMethod
    fun transmitApdu(call: PluginCall) {
        val apduHex = call.getString("apduHex")
        if (apduHex.isNullOrBlank()) {
            call.reject("apduHex is required")
            return
        }

        transmit(call, apduHex, includeUid = false)
    }

    // Reader lookup, the permission check and hex parsing all run on the calling thread and reject
    // immediately. Only the USB exchange is queued on the executor.
    private fun transmit(call: PluginCall, apduHex: String, includeUid: Boolean) {
        val target = findTargetDevice(call)
        if (target == null) {
            call.reject("No USB CCID card reader found")
            return
        }

        if (!usbManager.hasPermission(target)) {
            call.reject("USB permission is required for this reader", "USB_PERMISSION_REQUIRED")
            return
        }

        // The same timeout applies separately to waiting for a card, power-on and the transmit, so
        // a whole call can take longer than timeoutMs.
        val timeoutMs = call.getInt("timeoutMs") ?: DEFAULT_TIMEOUT_MS
        val apdu = try {
            parseHex(apduHex)
        } catch (error: IllegalArgumentException) {
            call.reject(error.message ?: "Invalid APDU hex")
            return
        }

        executor.execute {
            val start = SystemClock.elapsedRealtime()
            try {
                // use closes the session, which releases the interface and the connection, whether
                // the steps succeed or throw.
                CcidSession.open(usbManager, target, ccidSequence).use { session ->
                    session.waitForCard(timeoutMs)
                    // The data returned by power-on is the card's ATR, reported as atrHex.
                    val atr = session.powerOn(timeoutMs)
                    val response = session.transmit(apdu, timeoutMs)
                    val data = response.dropLastStatusWord()
                    val sw = response.statusWordHex()
                    // Timed from when the job starts on the executor, so time spent queued behind
                    // earlier jobs is not counted.
                    val durationMs = SystemClock.elapsedRealtime() - start

                    call.resolve(
                        JSObject().apply {
                            put("reader", readerToJson(target))
                            put("atrHex", atr.bytesToHex())
                            put("apduHex", apdu.bytesToHex())
                            put("responseHex", response.bytesToHex())
                            put("dataHex", data.bytesToHex())
                            put("swHex", sw)
                            put("durationMs", durationMs)

                            if (includeUid && data.isNotEmpty()) {
                                put("uidHex", data.bytesToHex())
                                // The same bytes in reverse order: data 01 02 03 04 gives uidHex
                                // "01020304" and uidReversedHex "04030201".
                                put("uidReversedHex", data.reversedArray().bytesToHex())
                            }
                        }
                    )
                }
            } catch (error: Exception) {
                // The exception's simple class name becomes the error code, so protocol failures
                // and timeouts from CcidSession arrive as IllegalStateException.
                call.reject(error.message ?: "Card reader command failed", error.javaClass.simpleName, error)
            }
        }
    }

    private fun hasUsbHostSupport(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
    }

    // compareBy sorts false before true, so devices with the vendor id come first;
    // ThenByDeviceName then orders any ties by deviceName.
    private fun findReaderDevices(): List<UsbDevice> {
        // HID Global readers are listed first.
        return usbManager.deviceList.values
            .filter { it.isLikelyCardReader() }
            .sortedWith(
                ThenByDeviceName(
                    compareBy<UsbDevice> { !it.hasHidGlobalVendorId() }
                )
            )
    }

    // With a deviceId, only an exact match among the filtered readers counts, so an attached
    // device that fails isLikelyCardReader gives null. Without a deviceId, the first device in
    // sort order is used.
    private fun findTargetDevice(call: PluginCall): UsbDevice? {
        val targetDeviceId = call.getInt("deviceId")
        val devices: List<UsbDevice> = findReaderDevices()

        return if (targetDeviceId != null) {
            devices.firstOrNull { it.deviceId == targetDeviceId }
        } else {
            devices.firstOrNull()
        }
    }

    // Three tests run in order and the first hit returns true: a CCID interface, the HID Global
    // vendor id, then keywords in the names. For example, a product name of "USB Smart Card
    // Reader" lowercases to a string that contains "smart card".
    private fun UsbDevice.isLikelyCardReader(): Boolean {
        if (findCcidInterfaceIndex(this) != null) {
            return true
        }

        if (hasHidGlobalVendorId()) {
            return true
        }

        val searchable = listOfNotNull(
            safeManufacturerName(),
            safeProductName()
        ).joinToString(" ").lowercase(Locale.US)

        return "omnikey" in searchable || "smart card" in searchable || "ccid" in searchable
    }

    private fun UsbDevice.hasHidGlobalVendorId(): Boolean {
        return vendorId == HID_GLOBAL_VENDOR_ID
    }

    // The hex ids are padded to four uppercase digits, so 0x1A becomes "001A". The serial number
    // is read only while permission is held and is null otherwise.
    private fun readerToJson(device: UsbDevice): JSObject {
        return JSObject().apply {
            put("deviceId", device.deviceId)
            put("deviceName", device.deviceName)
            put("vendorId", device.vendorId)
            put("productId", device.productId)
            put("vendorIdHex", device.vendorId.toString(16).uppercase(Locale.US).padStart(4, '0'))
            put("productIdHex", device.productId.toString(16).uppercase(Locale.US).padStart(4, '0'))
            put("manufacturerName", device.safeManufacturerName())
            put("productName", device.safeProductName())
            put("serialNumber", if (usbManager.hasPermission(device)) device.safeSerialNumber() else null)
            put("interfaceCount", device.interfaceCount)
            put("ccidInterfaceIndex", findCcidInterfaceIndex(device))
            put("hasPermission", usbManager.hasPermission(device))
            put("isLikelyCardReader", device.isLikelyCardReader())
        }
    }

    // Returns early when a receiver already exists, so repeated requests reuse one registration.
    // From API 33 it is registered as not exported, so only broadcasts from this app reach it.
    private fun ensurePermissionReceiver() {
        if (permissionReceiver != null) {
            return
        }

        permissionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != usbPermissionAction) {
                    return
                }

                val device = intent.usbDeviceExtra()
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // The pending call is taken and cleared in one locked step, so a call is resolved
                // at most once. A broadcast that arrives with nothing pending is ignored.
                val call = synchronized(this@CardReaderPlugin) {
                    val pending = permissionCall
                    permissionCall = null
                    pending
                } ?: return

                // The pending call is resolved whatever device the broadcast names; reader is
                // added only when the intent carries a device.
                call.resolve(
                    JSObject().apply {
                        put("granted", granted)
                        if (device != null) {
                            put("reader", readerToJson(device))
                        }
                    }
                )
            }
        }

        val filter = IntentFilter(usbPermissionAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(permissionReceiver, filter)
        }
    }

    // The field is cleared in finally even if unregistering throws, so a later
    // ensurePermissionReceiver registers again.
    private fun unregisterPermissionReceiver() {
        val receiver = permissionReceiver ?: return
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
            // Ignore failures to unregister the receiver.
        } finally {
            permissionReceiver = null
        }
    }

    // shutdownNow interrupts a card job that is running and discards queued ones.
    override fun handleOnDestroy() {
        unregisterPermissionReceiver()
        executor.shutdownNow()
        super.handleOnDestroy()
    }

    // status and error hold bytes 7 and 8 of the reply header; data is the payload after the
    // 10-byte header.
    private data class CcidResponse(
        val status: Int,
        val error: Int,
        val data: ByteArray
    )

    // Wraps one opened connection with its CCID interface claimed. Only open creates one, and
    // transmit closes it after a single use.
    private class CcidSession(
        private val connection: UsbDeviceConnection,
        private val usbInterface: UsbInterface,
        private val bulkIn: UsbEndpoint,
        private val bulkOut: UsbEndpoint,
        private val sequence: AtomicInteger
    ) : Closeable {

        /**
         * Polls slot status until the card bits stop reading absent or the deadline passes.
         * Because it is a do-while, it polls at least once even with a timeout of 0. Each poll's
         * timeout is clamped to 250..1000 ms, so 10000 gives 1000 and 100 gives 250. A status of
         * 0x02 masked with 0x03 equals CCID_CARD_ABSENT and keeps polling.
         */
        fun waitForCard(timeoutMs: Int) {
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            do {
                val status = getSlotStatus(max(250, min(1_000, timeoutMs)))
                val cardStatus = status and CCID_CARD_STATUS_MASK
                if (cardStatus != CCID_CARD_ABSENT) {
                    return
                }

                SystemClock.sleep(180)
            } while (SystemClock.elapsedRealtime() < deadline)

            throw IllegalStateException("No card detected on the reader before timeout")
        }

        /**
         * Sends power-on with an empty payload and zero parameter bytes, and returns the reply
         * data unchanged.
         */
        fun powerOn(timeoutMs: Int): ByteArray {
            val response = exchange(
                messageType = PC_TO_RDR_ICC_POWER_ON,
                payload = ByteArray(0),
                timeoutMs = timeoutMs,
                expectedTypes = intArrayOf(RDR_TO_PC_DATA_BLOCK),
                headerByte7 = 0,
                headerByte8 = 0,
                headerByte9 = 0
            )
            return response.data
        }

        /**
         * Sends the APDU as the payload of an XfrBlock message and returns the reply's data field,
         * status word included.
         */
        fun transmit(apdu: ByteArray, timeoutMs: Int): ByteArray {
            val response = exchange(
                messageType = PC_TO_RDR_XFR_BLOCK,
                payload = apdu,
                timeoutMs = timeoutMs,
                expectedTypes = intArrayOf(RDR_TO_PC_DATA_BLOCK),
                headerByte7 = 0,
                headerByte8 = 0,
                headerByte9 = 0
            )
            return response.data
        }

        /**
         * Returns the raw status byte; an absent card is not an error here because readResponse
         * lets slot-status replies report it.
         */
        private fun getSlotStatus(timeoutMs: Int): Int {
            val response = exchange(
                messageType = PC_TO_RDR_GET_SLOT_STATUS,
                payload = ByteArray(0),
                timeoutMs = timeoutMs,
                expectedTypes = intArrayOf(RDR_TO_PC_SLOT_STATUS),
                headerByte7 = 0,
                headerByte8 = 0,
                headerByte9 = 0
            )
            return response.status
        }

        /**
         * Builds a 10-byte header plus the payload: byte 0 is the type, bytes 1-4 the payload
         * length little-endian, byte 5 slot 0, byte 6 the sequence, bytes 7-9 the given values
         * (each caller passes 0). A short write throws.
         */
        private fun exchange(
            messageType: Int,
            payload: ByteArray,
            timeoutMs: Int,
            expectedTypes: IntArray,
            headerByte7: Int,
            headerByte8: Int,
            headerByte9: Int
        ): CcidResponse {
            // The sequence is taken before sending, so readResponse can match the reply that
            // echoes it.
            val currentSequence = nextSequence()
            val command = ByteArray(CCID_HEADER_SIZE + payload.size)

            command[0] = messageType.toByte()
            writeLeInt(command, 1, payload.size)
            command[5] = 0
            // Only the low byte is sent; nextSequence keeps the value in 0..255, so it compares
            // equal to the unsigned byte in the reply.
            command[6] = currentSequence.toByte()
            command[7] = headerByte7.toByte()
            command[8] = headerByte8.toByte()
            command[9] = headerByte9.toByte()
            payload.copyInto(command, CCID_HEADER_SIZE)

            val written = connection.bulkTransfer(bulkOut, command, command.size, timeoutMs)
            if (written != command.size) {
                throw IllegalStateException("Failed to write CCID request to reader")
            }

            return readResponse(currentSequence, expectedTypes, timeoutMs)
        }

        /**
         * Reads bulk IN until a reply for slot 0 with the expected sequence arrives, or until the
         * deadline passes. Empty reads and non-matching replies are skipped, and a time-extension
         * status keeps waiting under the same deadline.
         */
        private fun readResponse(
            expectedSequence: Int,
            expectedTypes: IntArray,
            timeoutMs: Int
        ): CcidResponse {
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            val buffer = ByteArray(MAX_CCID_RESPONSE_SIZE)

            while (SystemClock.elapsedRealtime() <= deadline) {
                // Each read waits at least 250 ms, even when less time than that remains before
                // the deadline.
                val remainingTimeout = max(250, (deadline - SystemClock.elapsedRealtime()).toInt())
                val length = connection.bulkTransfer(bulkIn, buffer, buffer.size, remainingTimeout)
                if (length <= 0) {
                    continue
                }

                if (length < CCID_HEADER_SIZE) {
                    throw IllegalStateException("Short CCID response from reader")
                }

                val messageType = buffer[0].toUnsignedInt()
                val dataLength = readLeInt(buffer, 1)
                val slot = buffer[5].toUnsignedInt()
                val seq = buffer[6].toUnsignedInt()
                val status = buffer[7].toUnsignedInt()
                val error = buffer[8].toUnsignedInt()

                // Responses for other slots or earlier requests are skipped.
                if (slot != 0 || seq != expectedSequence) {
                    continue
                }

                if (messageType !in expectedTypes) {
                    throw IllegalStateException("Unexpected CCID response type 0x${messageType.toHex2()}")
                }

                // Masks the top two bits. 0x80 means time extension and reading continues; 0x40
                // means the command failed and an exception is thrown; 0x00 falls through. For
                // example, status 0x42 masks to 0x40 and fails.
                when (status and CCID_COMMAND_STATUS_MASK) {
                    CCID_COMMAND_TIME_EXTENSION -> continue
                    CCID_COMMAND_FAILED ->
                        throw IllegalStateException(
                            "CCID command failed with status 0x${status.toHex2()} error 0x${error.toHex2()}"
                        )
                }

                val cardStatus = status and CCID_CARD_STATUS_MASK
                // An absent card is an error only for data-block replies; slot-status replies pass
                // it through to waitForCard.
                if (cardStatus == CCID_CARD_ABSENT && messageType != RDR_TO_PC_SLOT_STATUS) {
                    throw IllegalStateException("No card is present on the reader")
                }

                // Copies no more than the declared length and no more than was actually received
                // after the header. For example, declared 20 with 15 bytes read gives 5 data
                // bytes.
                val safeDataLength = min(dataLength, max(0, length - CCID_HEADER_SIZE))
                return CcidResponse(
                    status = status,
                    error = error,
                    data = buffer.copyOfRange(CCID_HEADER_SIZE, CCID_HEADER_SIZE + safeDataLength)
                )
            }

            throw IllegalStateException("Timed out waiting for CCID response")
        }

        /**
         * Increments and wraps atomically, so 255 becomes 0. Sessions share the counter, so each
         * request gets its own value.
         */
        private fun nextSequence(): Int {
            return sequence.updateAndGet { current -> (current + 1) and 0xFF }
        }

        /**
         * Errors from releasing the interface are ignored, and the connection is closed in finally
         * either way.
         */
        override fun close() {
            try {
                connection.releaseInterface(usbInterface)
            } catch (_: Exception) {
                // Ignore interface release errors during teardown.
            } finally {
                connection.close()
            }
        }

        companion object {
            /**
             * Endpoints are looked up before the device is opened, so a missing endpoint throws
             * without an open connection. The interface is claimed with force set to true. If the
             * claim fails, the connection is closed before the exception is thrown.
             */
            fun open(usbManager: UsbManager, device: UsbDevice, sequence: AtomicInteger): CcidSession {
                val interfaceIndex = findCcidInterfaceIndex(device)
                    ?: throw IllegalStateException("USB device does not expose a CCID interface")
                val usbInterface = device.getInterface(interfaceIndex)
                val bulkIn = usbInterface.findBulkEndpoint(UsbConstants.USB_DIR_IN)
                    ?: throw IllegalStateException("CCID bulk IN endpoint not found")
                val bulkOut = usbInterface.findBulkEndpoint(UsbConstants.USB_DIR_OUT)
                    ?: throw IllegalStateException("CCID bulk OUT endpoint not found")

                val connection = usbManager.openDevice(device)
                    ?: throw IllegalStateException("Unable to open USB device")

                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close()
                    throw IllegalStateException("Unable to claim CCID interface")
                }

                return CcidSession(connection, usbInterface, bulkIn, bulkOut, sequence)
            }
        }
    }

    companion object {
        private const val HID_GLOBAL_VENDOR_ID = 0x076B
        private const val DEFAULT_TIMEOUT_MS = 10_000
        /**
         * readUid parses and sends this string the same way as an apduHex supplied by the caller.
         */
        private const val GET_UID_APDU_HEX = "FFCA000000"

        private const val PC_TO_RDR_ICC_POWER_ON = 0x62
        private const val PC_TO_RDR_GET_SLOT_STATUS = 0x65
        private const val PC_TO_RDR_XFR_BLOCK = 0x6F

        private const val RDR_TO_PC_DATA_BLOCK = 0x80
        private const val RDR_TO_PC_SLOT_STATUS = 0x81

        /**
         * Header length shared by the request messages built in exchange and the replies parsed in
         * readResponse.
         */
        private const val CCID_HEADER_SIZE = 10
        /**
         * Size of the buffer for each bulk IN read, so at most this many bytes of a reply are
         * taken per read.
         */
        private const val MAX_CCID_RESPONSE_SIZE = 65_544

        /**
         * Low two bits of the status byte hold the card state; the result is compared with
         * CCID_CARD_ABSENT after masking.
         */
        private const val CCID_CARD_STATUS_MASK = 0x03
        private const val CCID_CARD_ABSENT = 0x02
        private const val CCID_COMMAND_STATUS_MASK = 0xC0
        private const val CCID_COMMAND_FAILED = 0x40
        private const val CCID_COMMAND_TIME_EXTENSION = 0x80
    }
}
