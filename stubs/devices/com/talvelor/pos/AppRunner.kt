// The app's start here: no JavaScript runs under Robolectric, so this runner launches MainActivity and makes the
// web app's plugin calls from a file (-Dcalls=FILE), one a line: `<PluginName>.<method> <json data>`.
// -DcustomerDisplay plugs in a second screen; -Dreader=<card UID hex> a USB card reader holding that card,
// -Dreader=none one with no card.
package com.talvelor.pos

import android.content.pm.PackageManager
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** Makes the call as the web app does and lets the main looper run until it settles. */
fun BridgeActivity.call(plugin: String, method: String, data: String = "{}"): PluginCall {
    val call = invoke(plugin, method, JSObject(data))
    val deadline = System.currentTimeMillis() + 30_000
    while (!call.isDone && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return call
}

/** The JSON that the call resolved with; fails with its rejection otherwise. */
fun PluginCall.resolvedJson(): JSONObject {
    val outcome = "$this"
    check(outcome.startsWith("resolved ")) { outcome }
    return JSONObject(outcome.removePrefix("resolved "))
}

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun start() {
        if (System.getProperty("customerDisplay") != null) ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        System.getProperty("reader")?.let { card ->
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
            UsbCardReader.plugIn("/dev/bus/usb/001/002", 0x076B, "HID Global", "OMNIKEY 5022 Smart Card Reader",
                UsbCardReader.USB_CLASS_CCID, if (card == "none") ByteArray(0) else UsbCardReader.hex(card))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        File(System.getProperty("calls")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                val target = line.substringBefore(' ')
                val data = line.substringAfter(' ', "{}")
                println(activity.call(target.substringBefore('.'), target.substringAfter('.'), data))
            }
    }
}
