/*
 * Checks how the netlog is kept and shipped: uploadNetLog sends at most three posts of 100 rows,
 * oldest first, deletes only rows whose post succeeded, and the log keeps its newest 2000 rows.
 * Rows are written straight through UploaderCore.logNet, and getAndClearNetLog deletes what it
 * returns.
 */
package org.ixnevex.garudadriver

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The log lives on between tests: each starts by emptying it. */
@RunWith(RobolectricTestRunner::class)
class NetLogTest {
    private val server = MockWebServer()
    private lateinit var module: UploaderModule

    @Before
    fun setUp() {
        module = Harness.runningModule(server)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Writes rows numbered 1 to n, oldest first, each a failed WATCHDOG row with its number as ms;
     * shipped, they carry the path /watchdog.
     */
    private fun log(rows: Int) = (1..rows).forEach { UploaderCore.logNet(it.toLong(), ok = false, code = null, err = "WATCHDOG: row $it") }

    @Test
    fun theLogIsShippedInAtMostThreeBatchesOf100() {
        repeat(3) { server.enqueue(MockResponse()) }
        // 350 rows against three posts of 100: rows 1 to 300 go and rows 301 to 350 stay.
        log(350)
        Harness.awaitThreadsOf { module.uploadNetLog("tok-1", "veh-1", "2.0.1", "wifi", 5000.0) }
        assertEquals(3, server.requestCount)
        val request = server.takeRequest()
        assertEquals("/api/tracking/netlog", request.path)
        assertEquals("Bearer tok-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("veh-1", body.getString("vehicleId"))
        val event = body.getJSONArray("events").getJSONObject(0)
        assertEquals(100, body.getJSONArray("events").length())
        assertEquals("/watchdog", event.getString("path"))
        assertEquals("wifi", event.getString("network"))
        // What was not shipped is still there, oldest first; reading it deletes it.
        val left = Harness.netLog(module)
        assertEquals(50, left.length())
        assertEquals("WATCHDOG: row 301", left.getJSONObject(0).getString("err"))
        assertEquals(0, Harness.netLog(module).length())
    }

    @Test
    fun aFailedBatchStaysForTheNextCycle() {
        server.enqueue(MockResponse())
        // The second post fails, so only rows 1 to 100 are deleted and 150 rows, from 101 on,
        // stay.
        server.enqueue(MockResponse().setResponseCode(503))
        log(250)
        Harness.awaitThreadsOf { module.uploadNetLog("tok-1", null, null, "cellular", 5000.0) }
        assertEquals(2, server.requestCount)
        val left = Harness.netLog(module)
        assertEquals(150, left.length())
        assertEquals("WATCHDOG: row 101", left.getJSONObject(0).getString("err"))
    }

    @Test
    fun theLogKeepsItsLast2000Rows() {
        // One over the cap: row 1, the oldest, is dropped.
        log(2001)
        val kept = Harness.netLog(module)
        assertEquals(2000, kept.length())
        assertEquals("WATCHDOG: row 2", kept.getJSONObject(0).getString("err"))
    }
}
