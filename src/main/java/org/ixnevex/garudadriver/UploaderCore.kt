package org.ixnevex.garudadriver

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import com.facebook.react.bridge.Promise
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ping uploader, shared by every module instance in this process.
 *
 * Loop: a Handler tick every 10 s. Per tick:
 *   1) the watchdog: tracking is on but JS has handed over no fixes for more than 75 s (or none
 *      since the process started) → start native fallback location updates and insert the fixes
 *      straight into the queue,
 *   2) drain up to 400 queued pings to the API (rows are deleted only on 2xx; 429/5xx grows a
 *      backoff from 15 s up to 5 min),
 *   3) every 5 min, log the power state when it changed.
 *
 * Retention: the queue is capped at 60480 rows; when full, the OLDEST rows are dropped first.
 */
object UploaderCore {
    private const val intervalMs = 10_000L
    private const val batchSize = 400
    private const val stallMs = 75_000L
    // About 7 days of pings at one per 10 s.
    private const val maxRows = 60_480

    private lateinit var appContext: Context
    @Volatile private var apiBase: String? = "https://tracker.example/api"

    @Volatile private var trackCtx: TrackCtx? = null
    @Volatile private var lastSentAtMs: Long? = null
    @Volatile private var uploading = false
    @Volatile private var backoffMs = 0L
    @Volatile private var backoffUntilMs = 0L
    @Volatile private var lastPowerSig: String? = null
    @Volatile private var lastPowerCheckMs = 0L
    // Last time JS handed over fixes (or tracking was started).
    @Volatile private var lastJsFixAtMs = 0L
    @Volatile private var fallbackActive = false
    private var fallbackListener: LocationListener? = null

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    @Volatile private var running = false

    // Modules created in THIS process. More than one means React re-created the module.
    @Volatile private var modulesCreated = 0
    @Volatile private var lastOverlapLogMs = 0L

    private val tick = object : Runnable {
        override fun run() {
            try {
                checkWatchdog()
                drainOnce()
                maybeLogPower()
            } catch (_: Exception) {
            }
            // The next tick is posted whatever happened, since any exception in the three steps is
            // caught first.
            handler?.postDelayed(this, intervalMs)
        }
    }

    // Created on first use; appContext must be set by then.
    private val dbHelper: QueueDbHelper by lazy { QueueDbHelper(appContext) }

    @Synchronized
    fun attach(context: Context) {
        // Only the first context is kept, and as an application context, so it is not tied to one
        // module's lifetime.
        if (!::appContext.isInitialized) appContext = context.applicationContext
        GarudaDns.init(context)
        modulesCreated++
        // Log the first re-creations, then every 50th, so a loop of re-creations stays visible
        // without flooding the log.
        if (modulesCreated in 2..3 || (modulesCreated > 3 && modulesCreated % 50 == 0)) {
            logNet(0, ok = true, code = null, "UPLOADER: module re-created in this process (#$modulesCreated) — sharing the one uploader")
        }
    }

    /** Start of tracking: remembers the context, starts the loop and arms the wake alarm. */
    fun setTrackingContext(vehicleId: String, driverId: String, tripId: String?) {
        trackCtx = TrackCtx(vehicleId, driverId, tripId)
        // Starting tracking counts as a fresh handover, so the watchdog waits a full 75 s before
        // taking over.
        lastJsFixAtMs = System.currentTimeMillis()
        ensureLoopRunning()
        if (::appContext.isInitialized) {
            // Kept on disk so the wake alarm can resume the trip after the process is restarted.
            val o = JSONObject().put("vehicleId", vehicleId).put("driverId", driverId).put("tripId", tripId ?: JSONObject.NULL)
            File(appContext.filesDir, "garuda-track-ctx.json").writeText(o.toString())
            WakeAlarmReceiver.schedule(appContext)
        }
    }

    /** Deliberate stop: stops any fallback capture and cancels the wake alarm. */
    fun clearTrackingContext() {
        trackCtx = null
        stopFallback("tracking stopped on purpose")
        if (::appContext.isInitialized) {
            File(appContext.filesDir, "garuda-track-ctx.json").delete()
            WakeAlarmReceiver.cancel(appContext)
        }
    }

    @Synchronized
    fun ensureContext(context: Context) {
        if (!::appContext.isInitialized) appContext = context.applicationContext
        GarudaDns.init(context)
    }

    /** True while a trip is tracked; restores the context from garuda-track-ctx.json if this process lost it. */
    fun isTracking(): Boolean {
        if (trackCtx != null) return true
        return try {
            val file = File(appContext.filesDir, "garuda-track-ctx.json")
            if (!file.exists()) return false
            val o = JSONObject(file.readText())
            val vehicleId = o.optString("vehicleId")
            val driverId = o.optString("driverId")
            // A file without both ids is treated as not tracking, and no context is restored.
            if (vehicleId.isEmpty() || driverId.isEmpty()) return false
            // An empty or null tripId in the file is read back as no trip.
            val tripId = if (o.isNull("tripId")) null else o.optString("tripId").takeIf { it.isNotEmpty() }
            trackCtx = TrackCtx(vehicleId, driverId, tripId)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** The wake alarm's entry point: resumes the loop and the watchdog if a trip is tracked. */
    fun onWakeAlarm() {
        val tracking = isTracking()
        // jsSilent shows -1 when no handover has happened in this process.
        logNet(0, ok = true, code = null, "WAKE: tracking=$tracking jsSilent=${if (lastJsFixAtMs > 0) (System.currentTimeMillis() - lastJsFixAtMs) / 1000 else -1L}s fallback=$fallbackActive")
        if (!tracking) return
        ensureLoopRunning()
        checkWatchdog()
        flushNow()
    }

    /** Diagnostic — is native-fallback capture running in this process right now? */
    fun isFallbackActive(promise: Promise) = promise.resolve(fallbackActive)

    // The wake alarm runs this on the caller's thread while the loop's first tick may run it too:
    // one at a time, so only one listener, notice and report come of it.
    @Synchronized
    private fun checkWatchdog() {
        val ctx = trackCtx ?: return // not tracking
        // Zero means no fix and no tracking start has been recorded in this process, for example
        // after the system restarts the app and the wake alarm restores the trip from the file.
        val fresh = lastJsFixAtMs == 0L
        val silent = if (fresh) 0L else System.currentTimeMillis() - lastJsFixAtMs
        // The fallbackActive check keeps a second listener from being registered while one is
        // already running.
        if ((fresh || silent > stallMs) && !fallbackActive) {
            startFallback(ctx, silent, fresh)
        }
    }

    private fun startFallback(ctx: TrackCtx, silentMs: Long, fresh: Boolean = false) {
        try {
            val cause = if (fresh) "no capture since the phone restarted the app"
                        else "capture stalled ${silentMs / 1000}s"
            val mgr = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = ArrayList<String>()
            // Prefer fused when it is present and enabled (API 31+); otherwise network and gps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && "fused" in mgr.allProviders && mgr.isProviderEnabled("fused")) {
                providers.add("fused")
            } else {
                if (mgr.isProviderEnabled("network")) providers.add("network")
                if (mgr.isProviderEnabled("gps")) providers.add("gps")
            }
            if (providers.isEmpty()) {
                logNet(silentMs, ok = false, code = null, err = "WATCHDOG: $cause and no location provider is enabled")
                // Tell the user to turn location on, and send a health report right away.
                if (LocationOffNotice.show(appContext)) {
                    val canNotify = LocationOffNotice.canNotify(appContext)
                    logNet(0, ok = canNotify, code = null, "WATCHDOG: location-off notice posted (notifications ${if (canNotify) "allowed" else "BLOCKED"}) — health report sent now")
                    // The report runs on its own thread so its network work does not hold up the
                    // uploader thread.
                    Thread { try { BackgroundReport.run(appContext) } catch (_: Exception) {} }.start()
                }
                return
            }
            // With no loop thread there is no looper for the callbacks, and fallback stays off.
            val looper = handlerThread?.looper ?: return
            val armedAt = System.currentTimeMillis()
            // Reset per arming so the first fix of this arming gets logged.
            fallbackFirstFixLogged = false
            lastFallbackInsertMs = 0L
            val listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    val now = System.currentTimeMillis()
                    if (!fallbackFirstFixLogged) {
                        fallbackFirstFixLogged = true
                        logNet(now - armedAt, ok = true, code = null, err = "WATCHDOG: first fallback fix after ${(now - armedAt) / 1000}s from ${loc.provider} (accuracy ${loc.accuracy.toInt()} m)")
                    }
                    // Fused, network and gps can all deliver fixes; with 8 s between inserts and a
                    // 10 s request interval, each arming stores about one fix per interval.
                    if (now - lastFallbackInsertMs < 8000) return // at most one insert per 8 s across providers
                    lastFallbackInsertMs = now
                    // A fix means location is on: any "turn location on" notice is stale.
                    LocationOffNotice.clear(appContext)
                    insertFallbackFix(ctx, loc)
                }

                @Suppress("DEPRECATION")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            // Every provider is given the same listener and the uploader's looper, so callbacks
            // run on the uploader thread, in turn with the tick.
            for (p in providers) mgr.requestLocationUpdates(p, intervalMs, 0f, listener, looper)
            fallbackListener = listener
            fallbackActive = true
            logNet(silentMs, ok = false, code = null, err = "WATCHDOG: $cause — native fallback capture started via ${providers.joinToString("+")}")
            // If nothing arrives within 30 s, say so once.
            handler?.postDelayed({
                if (fallbackActive && !fallbackFirstFixLogged) {
                    logNet(30_000, ok = false, code = null, err = "WATCHDOG: no fallback fix 30s after starting (providers ${providers.joinToString("+")})")
                }
            }, 30_000)
        } catch (e: Exception) {
            logNet(silentMs, ok = false, code = null, err = "WATCHDOG: fallback failed to start: ${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }

    @Volatile private var fallbackFirstFixLogged = false
    @Volatile private var lastFallbackInsertMs = 0L

    private fun stopFallback(why: String) {
        fallbackListener?.let {
            try {
                val mgr = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                mgr.removeUpdates(it)
            } catch (_: Exception) {}
            logNet(0, ok = true, code = null, err = "WATCHDOG: fallback stopped — $why")
        }
        fallbackListener = null
        fallbackActive = false
    }

    private fun insertFallbackFix(ctx: TrackCtx, loc: Location) {
        try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            val values = ContentValues().apply {
                put("vehicleId", ctx.vehicleId)
                put("driverId", ctx.driverId)
                put("tripId", ctx.tripId)
                put("lat", loc.latitude)
                put("lng", loc.longitude)
                // Location speed is in m/s; times 3.6 gives km/h, so 10 m/s is stored as 36 kph.
                if (loc.hasSpeed()) put("speedKph", loc.speed * 3.6)
                if (loc.hasBearing()) put("heading", loc.bearing.toDouble())
                if (loc.hasAccuracy()) put("accuracyM", loc.accuracy.toDouble())
                // Stored as UTC ISO-8601 with milliseconds, the same format used for the other
                // timestamps in this file.
                put("timestamp", fmt.format(Date(loc.time)))
                put("source", "PHONE")
            }
            dbHelper.writableDatabase.insert("pings", null, values)
            // A fresh fix arrived: drain it now.
            handler?.let { it.removeCallbacks(tick); it.post(tick) }
        } catch (e: Exception) {
            logNet(0, ok = false, code = null, err = "WATCHDOG: fallback fix dropped: ${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }

    /** JS hands over the API base URL. */
    fun configure(apiBaseUrl: String) {
        apiBase = apiBaseUrl
    }

    /**
     * Persist pings captured by JS. This is also how native KNOWS JS is alive — so it stops any
     * native-fallback capture instead of doubling up.
     */
    fun enqueue(pingsJson: String) {
        lastJsFixAtMs = System.currentTimeMillis()
        if (::appContext.isInitialized) {
            LocationOffNotice.clear(appContext) // data is flowing again — any "turn location on" notice is stale
        }
        // JS fixes are flowing again, so native capture stops rather than inserting a second copy
        // of each position.
        if (fallbackActive) stopFallback("JS capture resumed")
        try {
            val arr = JSONArray(pingsJson)
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val values = ContentValues().apply {
                        put("vehicleId", o.optString("vehicleId"))
                        put("driverId", o.optString("driverId"))
                        // A null tripId stays SQL NULL; a missing key also reads as null through
                        // isNull.
                        put("tripId", if (o.isNull("tripId")) null else o.optString("tripId"))
                        put("lat", o.optDouble("lat"))
                        put("lng", o.optDouble("lng"))
                        put("speedKph", if (o.isNull("speedKph")) null else o.optDouble("speedKph"))
                        put("heading", if (o.isNull("heading")) null else o.optDouble("heading"))
                        put("accuracyM", if (o.isNull("accuracyM")) null else o.optDouble("accuracyM"))
                        put("timestamp", o.optString("timestamp"))
                        // The source column defaults to PHONE when JS leaves it out.
                        put("source", o.optString("source", "PHONE"))
                    }
                    db.insert("pings", null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The cap runs after the commit, so a large batch can push the table over 60,480 rows
            // for a moment before the oldest are trimmed.
            enforceRetentionCap(db)
        } catch (e: Exception) {
            // Malformed JSON from JS or a failed write — the batch is lost, so say so.
            logNet(0, ok = false, code = null, err = "UPLOADER: JS batch dropped: ${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
        ensureLoopRunning()
        // Same reason as in insertFallbackFix: a single tick stays queued, which then runs the
        // drain at once.
        handler?.let { it.removeCallbacks(tick); it.post(tick) }
    }

    private fun enforceRetentionCap(db: SQLiteDatabase) {
        val c = db.rawQuery("SELECT COUNT(*) FROM pings", null)
        c.moveToFirst()
        val total = c.getInt(0)
        c.close()
        val excess = total - maxRows
        if (excess > 0) {
            // Oldest-first: never silently drop the newest pings.
            db.execSQL("DELETE FROM pings WHERE id IN (SELECT id FROM pings ORDER BY id ASC LIMIT $excess)")
        }
    }

    fun getQueuedCount(promise: Promise) {
        try {
            val c = dbHelper.readableDatabase.rawQuery("SELECT COUNT(*) FROM pings", null)
            c.moveToFirst()
            val count = c.getInt(0)
            c.close()
            promise.resolve(count)
        } catch (_: Exception) {
            // On any error the count reads as 0, not as a rejection.
            promise.resolve(0)
        }
    }

    /** Wall-clock of the last actually-delivered batch, as an ISO-8601 UTC string (or null). */
    fun getLastSentAt(promise: Promise) {
        val at = lastSentAtMs
        if (at == null) {
            promise.resolve(null)
        } else {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            promise.resolve(fmt.format(Date(at)))
        }
    }

    /** Returns the accumulated outcome log as a JSON array, then clears the returned rows. */
    fun getAndClearNetLog(promise: Promise) {
        try {
            val db = dbHelper.writableDatabase
            val c = db.rawQuery("SELECT id, at, ms, ok, code, err FROM netlog ORDER BY id ASC", null)
            val arr = JSONArray()
            var maxId = 0L
            while (c.moveToNext()) {
                maxId = c.getLong(0)
                val e = JSONObject()
                e.put("at", c.getString(1))
                e.put("ms", c.getLong(2))
                e.put("ok", c.getInt(3) == 1)
                if (!c.isNull(4)) e.put("code", c.getInt(4))
                if (!c.isNull(5)) e.put("err", c.getString(5))
                arr.put(e)
            }
            c.close()
            // Deletes only up to the last id returned, so rows logged after the read survive for
            // the next call.
            if (maxId > 0) db.execSQL("DELETE FROM netlog WHERE id <= $maxId")
            promise.resolve(arr.toString())
        } catch (_: Exception) {
            promise.resolve("[]")
        }
    }

    /**
     * Ships the netlog table to the server in batches of up to 100 rows, at most 3 batches per
     * call. A batch is deleted only on 2xx, so a failure leaves every row for the next cycle.
     */
    fun uploadNetLog(token: String, vehicleId: String?, appVersion: String?, network: String, timeoutMs: Long) {
        if (!::appContext.isInitialized) return
        repeat(3) {
            try {
                val db = dbHelper.writableDatabase
                val c = db.rawQuery("SELECT id, at, ms, ok, code, err FROM netlog ORDER BY id ASC LIMIT 100", null)
                val arr = JSONArray()
                var maxId = 0L
                while (c.moveToNext()) {
                    maxId = c.getLong(0)
                    val err = if (c.isNull(5)) "" else c.getString(5)
                    val e = JSONObject()
                    e.put("at", c.getString(1))
                    // Classified by the message prefix.
                    e.put(
                        "kind",
                        when {
                            err.startsWith("WATCHDOG") -> "WATCHDOG"
                            err.startsWith("POWER") -> "POWER"
                            else -> "PING_UPLOAD"
                        },
                    )
                    e.put(
                        "path",
                        when {
                            err.startsWith("WATCHDOG") -> "/watchdog"
                            err.startsWith("POWER") -> "/power"
                            else -> "/tracking/pings"
                        },
                    )
                    e.put("ms", c.getLong(2))
                    e.put("ok", c.getInt(3) == 1)
                    if (!c.isNull(4)) e.put("code", c.getInt(4))
                    if (err.isNotEmpty()) e.put("error", err)
                    e.put("network", network)
                    arr.put(e)
                }
                c.close()
                // An empty table ends the call early, so fewer than 3 requests go out when the
                // backlog is small.
                if (arr.length() == 0) return
                val body = JSONObject().put("events", arr)
                if (vehicleId != null) body.put("vehicleId", vehicleId)
                if (appVersion != null) body.put("appVersion", appVersion)
                // Without a base URL nothing is sent and every row stays for the next cycle.
                val base = apiBase ?: return
                val status = GarudaNet.postJson("$base/tracking/netlog", body.toString(), token, timeoutMs)
                if (status !in 200..299) return // keep every row for the next cycle
                // Rows are deleted only up to maxId, the last id in this batch, so a later batch
                // picks up where this one stopped.
                db.execSQL("DELETE FROM netlog WHERE id <= $maxId")
            } catch (_: Exception) {
                return // best-effort: a dead network must not take the loop down with it
            }
        }
    }

    fun start() {
        ensureLoopRunning()
    }

    fun flushNow() {
        handler?.let { it.removeCallbacks(tick); it.post(tick) }
    }

    // Called from the JS thread, the main thread and the wake alarm: one at a time, so the
    // running flag makes later calls do nothing and the process only ever has one loop thread
    // and one tick chain.
    @Synchronized
    private fun ensureLoopRunning() {
        if (running) return
        running = true
        val thread = HandlerThread("GarudaUploader")
        thread.start()
        val h = Handler(thread.looper)
        handlerThread = thread
        handler = h
        h.post(tick)
    }

    private fun drainOnce() {
        // Never overlap uploads: overlapping batches would send rows twice.
        if (uploading) {
            val now = System.currentTimeMillis()
            if (now - lastOverlapLogMs > intervalMs) {
                lastOverlapLogMs = now
                logNet(0, ok = true, code = null, err = "UPLOADER: skipped — another upload already in flight")
            }
            return
        }
        val base = apiBase ?: return
        // While backing off, ticks still run the watchdog and the power check and only skip the
        // upload.
        if (System.currentTimeMillis() < backoffUntilMs) return

        val db = dbHelper.writableDatabase
        val cursor = db.rawQuery(
            "SELECT id, vehicleId, driverId, tripId, lat, lng, speedKph, heading, accuracyM, timestamp, source " +
                "FROM pings ORDER BY id ASC LIMIT $batchSize",
            null
        )
        val ids = ArrayList<Long>()
        val arr = JSONArray()
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0))
            val o = JSONObject()
            o.put("vehicleId", cursor.getString(1))
            o.put("driverId", cursor.getString(2))
            o.put("tripId", if (cursor.isNull(3)) JSONObject.NULL else cursor.getString(3))
            o.put("lat", cursor.getDouble(4))
            o.put("lng", cursor.getDouble(5))
            if (cursor.isNull(6)) o.put("speedKph", JSONObject.NULL) else o.put("speedKph", cursor.getDouble(6))
            if (cursor.isNull(7)) o.put("heading", JSONObject.NULL) else o.put("heading", cursor.getDouble(7))
            if (cursor.isNull(8)) o.put("accuracyM", JSONObject.NULL) else o.put("accuracyM", cursor.getDouble(8))
            o.put("timestamp", cursor.getString(9))
            o.put("source", cursor.getString(10))
            arr.put(o)
        }
        cursor.close()
        if (ids.isEmpty()) return

        // Set only after the batch has been read, so an empty queue never marks an upload as in
        // flight.
        uploading = true
        try {
            val body = JSONObject().put("pings", arr).toString()
            val code = post("$base/tracking/pings", body)
            when {
                code in 200..299 -> {
                    // Only the ids read into this batch are deleted, so rows enqueued while the
                    // request was in flight stay queued for the next tick.
                    db.execSQL("DELETE FROM pings WHERE id IN (${ids.joinToString(",")})")
                    lastSentAtMs = System.currentTimeMillis()
                    backoffMs = 0
                }
                // Other failures, including -1 for no status and 4xx other than 429, leave the
                // rows queued with no backoff, so they are retried on the next 10 s tick.
                code == 429 || code >= 500 -> {
                    // Server overloaded: back off exponentially, 15 s up to 5 min.
                    backoffMs = if (backoffMs == 0L) 15_000L else minOf(backoffMs * 2, 5 * 60 * 1000L)
                    backoffUntilMs = System.currentTimeMillis() + backoffMs
                    logNet(0, ok = false, code = code, err = "UPLOADER: server said $code — waiting ${backoffMs / 1000}s before retrying")
                }
            }
        } finally {
            uploading = false
        }
    }

    /**
     * POST one JSON batch. A failure is returned as -1, never thrown, so a dead network leaves the
     * rows queued. Failed and slow (> 3 s) requests are logged.
     */
    private fun post(url: String, jsonBody: String): Int {
        val t0 = System.currentTimeMillis()
        // -1 means "never got a status".
        var code = -1
        var err: String? = null
        try {
            code = GarudaNet.postJson(url, jsonBody)
            // Log the note GarudaDns leaves when the host was resolved through its fallback.
            GarudaDns.takeFallbackNote()?.let { logNet(0, ok = true, code = null, err = it) }
            return code
        } catch (e: Exception) {
            err = "${e.javaClass.simpleName}: ${e.message ?: ""}"
            return -1
        } finally {
            val ms = System.currentTimeMillis() - t0
            // A code of -1 counts as a failure, so every exception is logged together with its
            // duration.
            val ok = code in 200..299
            if (!ok || ms > 3000) {
                // -1 is written as a null code, so a missing status is not recorded as a real HTTP
                // code.
                logNet(ms, ok, code.takeIf { it > 0 }, err)
            }
        }
    }

    /** Battery/doze snapshot as JSON; with includeExits, also the most recent process exits. */
    private fun powerSnapshot(includeExits: Boolean): String {
        val o = JSONObject()
        try {
            val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            o.put("saver", pm.isPowerSaveMode)
            o.put("idle", pm.isDeviceIdleMode)
            o.put("ignoreOpt", pm.isIgnoringBatteryOptimizations(appContext.packageName))

            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Background restriction and the standby bucket need API 28; the exit history needs
            // API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                o.put("restricted", am.isBackgroundRestricted)
                // App-standby bucket.
                val usm = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                o.put("bucket", usm.appStandbyBucket)
            }
            if (includeExits && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Most recent 5 exits: reason, time in seconds, importance.
                val arr = JSONArray()
                for (e in am.getHistoricalProcessExitReasons(appContext.packageName, 0, 5)) {
                    // Each exit is stored as [reason, timestamp in seconds, importance];
                    // 1,700,000,000,123 ms is stored as 1,700,000,000.
                    arr.put(JSONArray().put(e.reason).put(e.timestamp / 1000).put(e.importance))
                }
                o.put("exits", arr)
            }
        } catch (e: Exception) {
            o.put("err", e.javaClass.simpleName)
        }
        return o.toString()
    }

    /** Checks the power state every 5 min and logs it when it changed (the first time with exits). */
    private fun maybeLogPower() {
        val now = System.currentTimeMillis()
        if (now - lastPowerCheckMs < 5 * 60 * 1000) return
        lastPowerCheckMs = now
        // The first snapshot is always logged, with exits added; later ones are compared without
        // exits, so only real power changes produce a new entry.
        val first = lastPowerSig == null
        val sig = powerSnapshot(includeExits = false)
        if (first || sig != lastPowerSig) {
            lastPowerSig = sig
            logNet(0, ok = true, code = null, err = "POWER " + if (first) powerSnapshot(includeExits = true) else sig)
        }
    }

    /** Appends one row to the netlog table. */
    internal fun logNet(ms: Long, ok: Boolean, code: Int?, err: String?) {
        try {
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                put("at", fmt.format(Date()))
                put("ms", ms)
                put("ok", if (ok) 1 else 0)
                if (code != null) put("code", code)
                // Messages are cut to 300 characters before storing.
                if (err != null) put("err", err.take(300))
            }
            db.insert("netlog", null, values)
            // Cap the table so a storm can't grow it without bound.
            db.execSQL("DELETE FROM netlog WHERE id NOT IN (SELECT id FROM netlog ORDER BY id DESC LIMIT 2000)")
        } catch (_: Exception) {
        }
    }

    private class TrackCtx(val vehicleId: String, val driverId: String, val tripId: String?)
}
