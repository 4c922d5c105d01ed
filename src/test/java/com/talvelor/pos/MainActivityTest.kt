/*
 * Builds MainActivity with no second display and no USB devices, and checks that SecondaryDisplay,
 * CapacitorCardReader and CapacitorEscpos each answer by name: no display, no readers, and clear
 * resolving with an empty object.
 */
package com.talvelor.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithAllThreePluginsReachableByName() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertFalse(activity.call("SecondaryDisplay", "getStatus").resolvedJson().getBoolean("available"))
        assertEquals(0, activity.call("CapacitorCardReader", "listReaders").resolvedJson().getJSONArray("readers").length())
        assertEquals("resolved {}", activity.call("CapacitorEscpos", "clear").toString())
    }
}
