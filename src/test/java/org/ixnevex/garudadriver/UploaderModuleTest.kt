/*
 * Follows one trip through the module: setting the context saves garuda-track-ctx.json and arms an
 * alarm, two enqueued pings are posted to /tracking/pings with source PHONE and leave the queue
 * empty, and clearing the context deletes the file and cancels the alarm.
 */
package org.ixnevex.garudadriver

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploaderModuleTest {
    @Test
    fun trackedTripIsQueuedAndUploaded() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(201))
            val module = Harness.module()
            module.configure(server.url("/api").toString())
            // A null tripId is allowed; the saved file still holds the vehicle and the driver.
            module.setTrackingContext("veh-1", "drv-1", null)
            val saved = JSONObject(File(app.filesDir, "garuda-track-ctx.json").readText())
            assertEquals("veh-1", saved.getString("vehicleId"))
            assertEquals("drv-1", saved.getString("driverId"))
            // The alarm is armed as soon as the context is set, before any ping.
            assertNotNull(alarms.nextScheduledAlarm)
            assertNull(Harness.resolve(module::getLastSentAt))

            module.enqueue(Harness.pings(2))
            // No start call here; the post still happens once idle runs the uploader thread's
            // tasks.
            Harness.idle()
            val request = server.takeRequest()
            assertEquals("/api/tracking/pings", request.path)
            val sent = JSONObject(request.body.readUtf8()).getJSONArray("pings")
            assertEquals(2, sent.length())
            assertEquals("veh-1", sent.getJSONObject(0).getString("vehicleId"))
            assertEquals("PHONE", sent.getJSONObject(0).getString("source"))
            assertEquals(0, Harness.resolve(module::getQueuedCount))
            assertNotNull(Harness.resolve(module::getLastSentAt))

            module.clearTrackingContext()
            assertFalse(File(app.filesDir, "garuda-track-ctx.json").exists())
            assertNull(alarms.nextScheduledAlarm)
        }
    }
}
