/*
 * Opens and closes the customer display through the SecondaryDisplay plugin, either with a second
 * screen added to Robolectric's display manager or with none. Opening should show a
 * CustomerPresentation on that display, with a WebView that loads the route. Closing should
 * dismiss it and destroy the WebView.
 */
package com.talvelor.pos

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class SecondaryDisplayPluginTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Test
    fun opensShowsAndClosesTheCustomerDisplay() {
        // Adds a 1920 by 1080 dp display; its id is what openCustomerDisplay should report.
        val displayId = ShadowDisplayManager.addDisplay("w1920dp-h1080dp")

        val opened = activity.call("SecondaryDisplay", "openCustomerDisplay", """{"route":"/customer-display/42"}""").resolvedJson()
        assertTrue(opened.getBoolean("active"))
        assertEquals(displayId, opened.getInt("displayId"))
        val presentation = ShadowDialog.getLatestDialog() as CustomerPresentation
        assertTrue(presentation.isShowing)
        assertEquals(displayId, presentation.display.displayId)
        // setContentView places the WebView as the first child of the content frame.
        val webView = presentation.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://localhost/customer-display/42", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(activity.call("SecondaryDisplay", "getStatus").resolvedJson().getBoolean("active"))

        assertEquals("resolved {}", activity.call("SecondaryDisplay", "closeCustomerDisplay").toString())
        assertFalse(presentation.isShowing)
        // closeCustomerDisplay must also destroy the WebView, not only dismiss the dialog.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        val status = activity.call("SecondaryDisplay", "getStatus").resolvedJson()
        assertTrue(status.getBoolean("available"))
        assertFalse(status.getBoolean("active"))
    }

    @Test
    fun withoutASecondScreenNothingOpens() {
        // With only the default display, the call resolves rather than rejects, and no dialog is
        // created.
        val opened = activity.call("SecondaryDisplay", "openCustomerDisplay").resolvedJson()
        assertEquals("""{"available":false,"active":false}""", opened.toString())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
