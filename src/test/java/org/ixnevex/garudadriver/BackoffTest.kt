/*
 * Checks that a 429 reply pauses posting: the rows stay queued, the log holds the failed post
 * followed by a backoff note, and neither flushNow nor the next 10 s tick posts again.
 */
package org.ixnevex.garudadriver

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackoffTest {
    @Test
    fun tooManyRequestsBacksOffAndKeepsTheRows() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(429))
            val module = Harness.runningModule(server)
            module.enqueue(Harness.pings(3))
            Harness.idle()
            // One request: the first tick found an empty queue and posted nothing, so only the
            // enqueue posted.
            assertEquals(1, server.requestCount)
            assertEquals(3, Harness.resolve(module::getQueuedCount))
            // The failed post, then the backoff.
            val log = Harness.netLog(module)
            assertEquals(429, log.getJSONObject(0).getInt("code"))
            assertEquals("UPLOADER: server said 429 — waiting 15s before retrying", log.getJSONObject(1).getString("err"))
            // Within the 15 s, ticks and flushes post nothing.
            module.flushNow()
            // 10 s is still inside the 15 s wait, so the count stays at one.
            Harness.nextTick()
            assertEquals(1, server.requestCount)
        }
    }
}
