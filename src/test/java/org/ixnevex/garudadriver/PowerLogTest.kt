/*
 * Checks that the loop's first tick writes a single log row: POWER followed by JSON that holds
 * exits and saver fields.
 */
package org.ixnevex.garudadriver

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PowerLogTest {
    @Test
    fun firstTickLogsThePowerStateWithExits() {
        val module = Harness.module()
        module.start()
        Harness.idle()
        val log = Harness.netLog(module)
        assertEquals(1, log.length())
        // removePrefix leaves only the JSON, which fails to parse if the row's format changes.
        val power = JSONObject(log.getJSONObject(0).getString("err").removePrefix("POWER "))
        assertTrue(power.has("exits"))
        assertTrue(power.has("saver"))
    }
}
