/*
 * Runs the uploader against a live API rather than a mock: it loads pings from a file, sets the
 * tracking context from the first ping and enqueues them, then polls for up to 10 s until the
 * queue is empty and prints the count, the last send time and the log.
 */
package org.ixnevex.garudadriver

import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays React Native and JS against a running API, e.g. stubs/tracking_api.py:
 * GARUDA_API=http://127.0.0.1:8099/api GARUDA_PINGS=pings.json mvn -B test -Dtest=UploaderExample
 */
@RunWith(RobolectricTestRunner::class)
class UploaderExample {
    @Test
    fun run() {
        val pings = File(System.getenv("GARUDA_PINGS") ?: "pings.json").readText()
        val first = JSONArray(pings).getJSONObject(0)
        val module = Harness.module()
        module.configure(System.getenv("GARUDA_API") ?: "http://127.0.0.1:8099/api")
        // optString gives an empty string for a missing tripId, which becomes null here.
        module.setTrackingContext(first.optString("vehicleId"), first.optString("driverId"), first.optString("tripId").ifEmpty { null })
        module.enqueue(pings)
        val until = System.currentTimeMillis() + 10_000
        while (Harness.resolve(module::getQueuedCount) != 0 && System.currentTimeMillis() < until) Thread.sleep(200)
        println("queued: ${Harness.resolve(module::getQueuedCount)}")
        println("last sent at: ${Harness.resolve(module::getLastSentAt)}")
        println("netlog: ${Harness.resolve(module::getAndClearNetLog)}")
        module.clearTrackingContext()
    }
}
