/*
 * Simulates a fresh process woken by the alarm: a saved tracking context is written to the files
 * directory, the wake broadcast is sent, and the test checks that fallback capture starts once,
 * another alarm is scheduled and a simulated GPS fix reaches the mock server as a PHONE ping. The
 * server URL must be set before the broadcast, and the loopers drained before each assertion.
 */
package org.ixnevex.garudadriver

import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WakeAlarmTest {
    @Test
    fun theAlarmResumesTheSavedTripInANewProcessAndStoresFallbackFixes() {
        val app = RuntimeEnvironment.getApplication()
        // What the process that started the trip left behind; this process has no module yet.
        File(app.filesDir, "garuda-track-ctx.json").writeText("""{"vehicleId":"veh-9","driverId":"drv-9","tripId":null}""")
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            UploaderCore.configure(server.url("/api").toString())
            app.sendBroadcast(Intent(app, WakeAlarmReceiver::class.java))
            // Draining the main looper delivers the broadcast so the receiver runs before the
            // Harness is idled.
            shadowOf(Looper.getMainLooper()).idle()
            Harness.idle()
            assertEquals(true, Harness.resolve(UploaderCore::isFallbackActive))
            // The alarm and the loop's first tick both ran the watchdog: one listener came of it.
            val log = Harness.resolve(UploaderCore::getAndClearNetLog) as String
            assertEquals(1, Regex("native fallback capture started").findAll(log).count())
            // A pending alarm shows the wake cycle re-armed itself.
            assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)

            val fix = Location("gps").apply {
                latitude = 12.97; longitude = 77.59; speed = 10f; accuracy = 5f; time = System.currentTimeMillis()
            }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            Harness.idle()
            // takeRequest waits for the upload, and only its first ping is checked.
            val ping = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("pings").getJSONObject(0)
            assertEquals("veh-9", ping.getString("vehicleId"))
            // The null tripId from the saved context carries through as JSON null.
            assertTrue(ping.isNull("tripId"))
            // Speed is converted from metres per second: 10 × 3.6 = 36 km/h.
            assertEquals(36.0, ping.getDouble("speedKph"), 0.001)
            assertEquals("PHONE", ping.getString("source"))
        }
    }
}
