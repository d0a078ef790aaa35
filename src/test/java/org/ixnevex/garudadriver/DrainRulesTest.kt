/*
 * Checks how the queue drains: a post carries at most 400 rows and deletes only those, unparseable
 * JSON is dropped without a post, failures keep their rows and slow successes still delete theirs.
 * Each test starts from Harness.runningModule, past the first tick and with an emptied log.
 */
package org.ixnevex.garudadriver

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test starts and ends with an empty queue: the uploader and its database live on between tests. */
@RunWith(RobolectricTestRunner::class)
class DrainRulesTest {
    private val server = MockWebServer()
    private lateinit var module: UploaderModule

    @Before
    fun setUp() {
        module = Harness.runningModule(server)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Takes the next recorded request, so each call consumes one post, in order.
     */
    private fun sentPings() = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("pings")

    @Test
    fun aBatchIsAtMost400RowsAndOnlyItIsDeleted() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // 401 rows: the first post carries 400 and leaves exactly one behind.
        module.enqueue(Harness.pings(401))
        Harness.idle()
        assertEquals(400, sentPings().length())
        assertEquals(1, Harness.resolve(module::getQueuedCount))
        // flushNow posts the leftover row without waiting for the next 10 s tick.
        module.flushNow()
        Harness.idle()
        assertEquals(1, sentPings().length())
        assertEquals(0, Harness.resolve(module::getQueuedCount))
    }

    @Test
    fun malformedJsonIsDropped() {
        // A truncated array: nothing is stored and nothing is posted.
        module.enqueue("""[{"vehicleId": "veh-1",""")
        Harness.idle()
        assertEquals(0, Harness.resolve(module::getQueuedCount))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun failedAndSlowPostsAreLoggedAndFailuresKeepTheRows() {
        // Started and then shut down, so its port refuses connections and the post throws
        // ConnectException.
        val dead = MockWebServer().apply { start(); shutdown() }
        module.configure(dead.url("/api").toString())
        module.enqueue(Harness.pings(1))
        Harness.idle()
        val unreachable = Harness.netLog(module).getJSONObject(0)
        // A connection failure has no HTTP status, so the row has no code.
        assertNull(unreachable.opt("code"))
        assertTrue(unreachable.getString("err").startsWith("ConnectException"))

        // Neither failure backs off: the next tick posts again.
        module.configure(server.url("/api").toString())
        server.enqueue(MockResponse().setResponseCode(400))
        // The 400 reply is logged with its code, and the row stays queued.
        Harness.nextTick()
        assertEquals(1, Harness.resolve(module::getQueuedCount))
        assertEquals(400, Harness.netLog(module).getJSONObject(0).getInt("code"))

        // Headers arrive 3.2 s late; the post still succeeds, deletes the row and logs ms above
        // 3000.
        server.enqueue(MockResponse().setHeadersDelay(3200, TimeUnit.MILLISECONDS))
        Harness.nextTick()
        assertEquals(0, Harness.resolve(module::getQueuedCount))
        val slow = Harness.netLog(module).getJSONObject(0)
        assertTrue(slow.getBoolean("ok"))
        assertTrue(slow.getLong("ms") > 3000)
    }
}
