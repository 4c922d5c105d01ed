/*
 * Drives the card reader plugin through the activity's plugin bridge against simulated USB
 * devices, and checks the JSON each call resolves with or the text of its rejection. Each test
 * attaches readers with UsbCardReader.plugIn before its first plugin call. It then grants
 * permission on the USB manager or lets the simulated dialog answer, and calls listReaders,
 * requestPermission, readUid or transmitApdu by name.
 */
package com.evderex.cardreader

import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.getcapacitor.JSObject
import com.talvelor.pos.MainActivity
import com.talvelor.pos.UsbCardReader
import com.talvelor.pos.call
import com.talvelor.pos.resolvedJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class CardReaderPluginTest {
    /**
     * Lazy, so the activity is built on first use, after the test has attached its devices.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val usbManager: UsbManager get() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    /**
     * Attaches a CCID reader holding a card with this UID; the name's bus and device numbers give
     * the device id, so 001/005 becomes 1 * 1000 + 5 = 1005.
     */
    private fun omnikey(name: String = "/dev/bus/usb/001/005", uid: String = "04A1B2C3D4E5F6"): UsbDevice =
        UsbCardReader.plugIn(name, 0x076B, "HID Global", "OMNIKEY 5022", UsbCardReader.USB_CLASS_CCID, UsbCardReader.hex(uid))

    private fun reader(method: String, data: String = "{}") = activity.call("CapacitorCardReader", method, data)

    @Test
    fun listsReadersHidGlobalFirst() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        UsbCardReader.plugIn("/dev/bus/usb/001/002", 0x04E6, "SCM", "SCR3310", UsbCardReader.USB_CLASS_CCID, ByteArray(0))
        // Interface class 0x03 is not CCID, so this keyboard must stay out of the list, leaving
        // two readers.
        UsbCardReader.plugIn("/dev/bus/usb/001/003", 0x046D, "Logitech", "USB Keyboard", 0x03, ByteArray(0))
        omnikey()

        val result = reader("listReaders").resolvedJson()

        assertTrue(result.getBoolean("usbHostSupported"))
        val readers = result.getJSONArray("readers")
        assertEquals(2, readers.length())
        val first = readers.getJSONObject(0)
        assertEquals(1005, first.getInt("deviceId"))
        assertEquals("076B", first.getString("vendorIdHex"))
        assertEquals(0, first.getInt("ccidInterfaceIndex"))
        assertFalse(first.getBoolean("hasPermission"))
        // The reader attached last comes first because its vendor is HID Global; SCM's 04E6
        // follows.
        assertEquals("04E6", readers.getJSONObject(1).getString("vendorIdHex"))
    }

    @Test
    fun permissionIsAskedOnceAndAnsweredByTheSystem() {
        omnikey()
        // invoke, unlike call, does not run the main looper, so the dialog's posted answer waits
        // and this request stays pending.
        val pending = activity.invoke("CapacitorCardReader", "requestPermission", JSObject())
        // call returns at once here, because the rejection settles before its loop would idle the
        // looper.
        assertEquals("rejected: Another USB permission request is already pending", reader("requestPermission").toString())
        // Runs the posted dialog answer, which grants permission and sends the pending intent.
        shadowOf(Looper.getMainLooper()).idle()
        val granted = pending.resolvedJson()
        assertTrue(granted.getBoolean("granted"))
        assertTrue(granted.getJSONObject("reader").getBoolean("hasPermission"))
        // Held permission answers at once.
        assertTrue(reader("requestPermission").resolvedJson().getBoolean("granted"))
    }

    @Test
    fun deniedPermissionResolvesNotGranted() {
        omnikey()
        (Shadow.extract<UsbCardReader.PermissionDialog>(usbManager)).allow = false
        assertFalse(reader("requestPermission").resolvedJson().getBoolean("granted"))
        assertEquals("rejected USB_PERMISSION_REQUIRED: USB permission is required for this reader", reader("readUid").toString())
    }

    @Test
    fun readsTheCardUid() {
        usbManager.grantPermission(omnikey())

        val result = reader("readUid", """{"timeoutMs":3000}""").resolvedJson()

        assertEquals("3B8F8001804F0CA000000306030001000000006A", result.getString("atrHex"))
        // FF CA 00 00 00 is GET DATA for the UID; the card answers with the UID and then status
        // 9000.
        assertEquals("FFCA000000", result.getString("apduHex"))
        assertEquals("04A1B2C3D4E5F69000", result.getString("responseHex"))
        assertEquals("9000", result.getString("swHex"))
        assertEquals("04A1B2C3D4E5F6", result.getString("uidHex"))
        // The reversed form lists the same seven bytes last to first.
        assertEquals("F6E5D4C3B2A104", result.getString("uidReversedHex"))
    }

    @Test
    fun transmitsAnApduToTheChosenReader() {
        usbManager.grantPermission(omnikey())
        usbManager.grantPermission(omnikey("/dev/bus/usb/002/007", "11223344"))

        // Spaces in apduHex are accepted, and deviceId 2007 picks /dev/bus/usb/002/007 (bus 2 *
        // 1000 + device 7).
        val chosen = reader("transmitApdu", """{"apduHex":"FF CA 00 00 00","deviceId":2007}""").resolvedJson()
        assertEquals("11223344", chosen.getString("dataHex"))
        assertFalse(chosen.has("uidHex"))
        val unknown = reader("transmitApdu", """{"apduHex":"00B0000010"}""").resolvedJson()
        // Any instruction other than GET DATA gets status 6D00 and no data from the card.
        assertEquals("6D00", unknown.getString("swHex"))
        assertEquals("", unknown.getString("dataHex"))
    }

    @Test
    fun errorsComeBackAsRejections() {
        assertEquals("rejected: No USB CCID card reader found", reader("requestPermission").toString())
        assertEquals("rejected: No USB CCID card reader found", reader("readUid").toString())

        // An empty UID attaches a reader with no card on it.
        usbManager.grantPermission(omnikey(uid = ""))
        assertEquals("rejected: apduHex is required", reader("transmitApdu", """{"apduHex":" "}""").toString())
        assertEquals("rejected: APDU hex must contain an even number of hex characters",
            reader("transmitApdu", """{"apduHex":"FFC"}""").toString())
        // With no card, the reader answers power-on as failed, and readUid is expected to reject
        // once timeoutMs has passed.
        assertEquals("rejected IllegalStateException: No card detected on the reader before timeout",
            reader("readUid", """{"timeoutMs":3000}""").toString())
    }
}
