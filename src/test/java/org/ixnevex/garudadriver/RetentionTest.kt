/*
 * Checks the queue cap: 60,481 rows go in, the oldest is dropped to keep 60,480, and the 400 reply
 * keeps the rest queued.
 */
package org.ixnevex.garudadriver

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetentionTest {
    @Test
    fun pastTheCapTheOldestRowsAreDropped() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(400))
            val module = Harness.runningModule(server)
            // Harness.pings stamps seconds as index mod 60, so the first kept row, index 1, shows
            // seconds 01.
            module.enqueue(Harness.pings(60_481))
            Harness.idle()
            assertEquals(60_480, Harness.resolve(module::getQueuedCount))
            // The first of the oldest batch is gone: the second one now leads the queue.
            val first = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("pings").getJSONObject(0)
            assertEquals("2026-12-12T10:00:01.000Z", first.getString("timestamp"))
        }
    }
}
