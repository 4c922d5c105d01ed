/*
 * Orders devices by the previous comparator and falls back to deviceName only when it returns
 * zero.
 */
package com.evderex.cardreader

import android.hardware.usb.UsbDevice

class ThenByDeviceName(private val previous: Comparator<UsbDevice>) : Comparator<UsbDevice> {
    override fun compare(a: UsbDevice, b: UsbDevice): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        return compareValues(a.deviceName, b.deviceName)
    }
}
