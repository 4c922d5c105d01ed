package com.evderex.cardreader

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.Locale

private const val USB_CLASS_CCID = 0x0B

private fun findCcidInterfaceIndex(device: UsbDevice): Int? {
    for (i in 0 until device.interfaceCount) {
        if (device.getInterface(i).interfaceClass == USB_CLASS_CCID) return i
    }
    return null
}

private fun UsbInterface.findBulkEndpoint(direction: Int): UsbEndpoint? {
    for (i in 0 until endpointCount) {
        val endpoint = getEndpoint(i)
        if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == direction) {
            return endpoint
        }
    }
    return null
}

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

private fun UsbDevice.safeSerialNumber(): String? = try {
    serialNumber
} catch (_: Exception) {
    null
}

@Suppress("DEPRECATION")
private fun Intent.usbDeviceExtra(): UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
} else {
    getParcelableExtra(UsbManager.EXTRA_DEVICE)
}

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

private fun ByteArray.bytesToHex(): String =
    joinToString(separator = "") { byte -> byte.toUnsignedInt().toHex2() }

private fun ByteArray.dropLastStatusWord(): ByteArray = if (size >= 2) copyOfRange(0, size - 2) else ByteArray(0)

private fun ByteArray.statusWordHex(): String = if (size >= 2) {
    copyOfRange(size - 2, size).bytesToHex()
} else {
    ""
}

private fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

private fun Int.toHex2(): String = toString(16).uppercase(Locale.US).padStart(2, '0')

private fun writeLeInt(buffer: ByteArray, offset: Int, value: Int) {
    buffer[offset] = (value and 0xFF).toByte()
    buffer[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    buffer[offset + 2] = ((value ushr 16) and 0xFF).toByte()
    buffer[offset + 3] = ((value ushr 24) and 0xFF).toByte()
}

private fun readLeInt(buffer: ByteArray, offset: Int): Int =
    buffer[offset].toUnsignedInt() or
        (buffer[offset + 1].toUnsignedInt() shl 8) or
        (buffer[offset + 2].toUnsignedInt() shl 16) or
        (buffer[offset + 3].toUnsignedInt() shl 24)
