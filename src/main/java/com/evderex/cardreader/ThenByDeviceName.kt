package com.evderex.cardreader

import android.hardware.usb.UsbDevice

class ThenByDeviceName<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        return compareValues((a as UsbDevice).deviceName, (b as UsbDevice).deviceName)
    }
}
