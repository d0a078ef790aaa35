/*
 * Checks the native fallback capture: once a tick finds that JS last handed over pings more than
 * 75 s ago, the fallback is active, and the next enqueue from JS turns it off. Both changes leave
 * a WATCHDOG row in the log.
 */
package org.ixnevex.garudadriver

import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FallbackTest {
    @Test
    fun silentJsPast75sStartsTheFallbackAndJsFixesStopIt() {
        MockWebServer().use { server ->
            val module = Harness.module()
            module.configure(server.url("/api").toString())
            module.setTrackingContext("veh-1", "drv-1", "trip-1")
            Harness.idle()
            assertEquals(false, Harness.resolve(module::isFallbackActive))

            // JS last handed over fixes 80 s ago (the stall is measured in wall-clock time).
            UploaderCore::class.java.getDeclaredField("lastJsFixAtMs").apply { isAccessible = true }
                .setLong(null, System.currentTimeMillis() - 80_000)
            Harness.nextTick()
            assertEquals(true, Harness.resolve(module::isFallbackActive))

            // An enqueue counts as JS data and ends the fallback at once, with no idle needed
            // before the check.
            module.enqueue(Harness.pings(1))
            assertEquals(false, Harness.resolve(module::isFallbackActive))
            val log = Harness.netLog(module).toString()
            assertTrue(log.contains("WATCHDOG: capture stalled 80s — native fallback capture started via gps"))
            assertTrue(log.contains("WATCHDOG: fallback stopped — JS capture resumed"))
        }
    }
}
