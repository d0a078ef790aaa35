/*
 * Checks the watchdog when location is off: with gps disabled and a saved trip context but no JS,
 * a wake alarm and a tick post the notice once, log the problem at least twice and send the netlog
 * with the token JS handed over earlier. Pings from JS then clear the notice.
 */
package org.ixnevex.garudadriver

import android.app.NotificationManager
import android.location.LocationManager
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationOffTest {
    @Test
    fun noProviderPostsTheNoticeOnceAndSendsTheReportWithTheHandedOverToken() {
        val app = RuntimeEnvironment.getApplication()
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse()
            }
            val module = Harness.module()
            module.configure(server.url("/api").toString())
            // The log is still empty: JS's call sends nothing, but hands over its token.
            Harness.awaitThreadsOf { module.uploadNetLog("tok-7", "veh-1", "2.0.1", "wifi", 5000.0) }
            assertEquals(0, server.requestCount)

            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled("gps", false)
            // A restored trip with no JS in this process: the watchdog takes over at once, and
            // again on the next tick.
            File(app.filesDir, "garuda-track-ctx.json").writeText("""{"vehicleId":"veh-1","driverId":"drv-1"}""")
            Harness.awaitThreadsOf {
                // The same call WakeAlarmReceiver.onReceive makes.
                UploaderCore.onWakeAlarm()
                Harness.idle()
                Harness.nextTick()
            }
            val report = server.takeRequest()
            assertEquals("/api/tracking/netlog", report.path)
            assertEquals("Bearer tok-7", report.getHeader("Authorization"))
            val first = report.body.readUtf8()
            assertEquals("2.0.1", JSONObject(first).getString("appVersion"))
            // One notification despite two watchdog runs: show returns false while the notice is
            // up.
            assertEquals(1, notices.allNotifications.size)
            // Joins every request body and what is left in the log, so the counts hold wherever
            // each note ended up.
            val everything = first + (2..server.requestCount).joinToString { server.takeRequest().body.readUtf8() } + Harness.netLog(module)
            assertTrue(Regex("no location provider is enabled").findAll(everything).count() >= 2)
            assertEquals(1, Regex("notice posted").findAll(everything).count())

            // JS data means location works again.
            module.enqueue(Harness.pings(1))
            assertEquals(0, notices.allNotifications.size)
        }
    }
}
