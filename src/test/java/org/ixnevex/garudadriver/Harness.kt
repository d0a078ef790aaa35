package org.ixnevex.garudadriver

import android.os.HandlerThread
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the module as React Native creates it, and the uploader's thread. */
object Harness {
    /**
     * Built through the package, as React Native does, so the module's init attaches the core.
     */
    fun module(): UploaderModule =
        UploaderPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication())).single() as UploaderModule

    /** The module pointed at the server, past the loop's own first tick (which drains too), with an empty log. */
    fun runningModule(server: MockWebServer): UploaderModule = module().also {
        it.configure(server.url("/api").toString())
        it.start()
        idle()
        // Reading the log empties it, so tests start with no rows.
        netLog(it)
    }

    /**
     * Works only because the core settles the promise before returning; otherwise value stays
     * null.
     */
    fun resolve(call: (Promise) -> Unit): Any? = SyncPromise().also(call).value

    /**
     * Timestamps cycle through seconds 0–59, e.g. index 61 gets :01.
     */
    fun pings(count: Int): String = JSONArray((0 until count).map {
        JSONObject().put("vehicleId", "veh-1").put("driverId", "drv-1").put("tripId", "trip-1")
            .put("lat", 12.9).put("lng", 77.6).put("timestamp", "2026-12-12T10:00:%02d.000Z".format(it % 60))
    }).toString()

    fun netLog(module: UploaderModule) = JSONArray(resolve(module::getAndClearNetLog) as String)

    /** Runs the block, then waits for the threads it started (uploads run on threads of their own). */
    fun awaitThreadsOf(block: () -> Unit) {
        // Joins only threads that are new and default-named ("Thread-N"); the named uploader
        // thread is left running.
        val running = Thread.getAllStackTraces().keys
        block()
        (Thread.getAllStackTraces().keys - running).filter { it.name.startsWith("Thread-") }.forEach { it.join() }
    }

    /** Runs the uploader thread's due tasks, with their HTTP calls, to the end. */
    fun idle() = shadowOf(looper()).idle()

    /** Lets Android's clock move on to the next 10 s tick. */
    fun nextTick() = shadowOf(looper()).idleFor(Duration.ofSeconds(10))

    /**
     * Found by thread name. Throws NoSuchElementException if the uploader thread has not started.
     */
    private fun looper() = (Thread.getAllStackTraces().keys.first { it.name == "GarudaUploader" } as HandlerThread).looper
}
