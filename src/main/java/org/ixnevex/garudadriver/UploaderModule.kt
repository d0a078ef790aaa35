/*
 * Exposes the uploader to React Native JS; each method forwards to UploaderCore, and uploadNetLog
 * also stores its credentials for BackgroundReport. Methods that take a Promise answer through it
 * rather than by a return value. Every construction attaches its context to the core, so
 * re-creations reach it too (ModuleStartTest makes 51).
 */
package org.ixnevex.garudadriver

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** JS's handle on the uploader: each call is forwarded to the one UploaderCore of this process. */
class UploaderModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Each re-creation calls attach again; ModuleStartTest shows that the core logs only some of
     * these calls.
     */
    init {
        UploaderCore.attach(context)
    }

    /**
     * React Native JS looks the module up by this name.
     */
    override fun getName() = "GarudaUploader"

    @ReactMethod fun configure(apiBaseUrl: String) = UploaderCore.configure(apiBaseUrl)

    @ReactMethod
    fun setTrackingContext(vehicleId: String, driverId: String, tripId: String?) =
        UploaderCore.setTrackingContext(vehicleId, driverId, tripId)

    @ReactMethod fun clearTrackingContext() = UploaderCore.clearTrackingContext()

    @ReactMethod fun enqueue(pingsJson: String) = UploaderCore.enqueue(pingsJson)

    @ReactMethod fun start() = UploaderCore.start()

    @ReactMethod fun flushNow() = UploaderCore.flushNow()

    @ReactMethod fun getQueuedCount(promise: Promise) = UploaderCore.getQueuedCount(promise)

    @ReactMethod fun getLastSentAt(promise: Promise) = UploaderCore.getLastSentAt(promise)

    @ReactMethod fun isFallbackActive(promise: Promise) = UploaderCore.isFallbackActive(promise)

    @ReactMethod fun getAndClearNetLog(promise: Promise) = UploaderCore.getAndClearNetLog(promise)

    /** JS numbers arrive as doubles. The upload runs off the calling thread, as the watchdog's report does. */
    @ReactMethod
    fun uploadNetLog(token: String, vehicleId: String?, appVersion: String?, network: String, timeoutMs: Double) {
        // Stored before the upload starts, so a later watchdog report can use this token even if
        // this upload fails.
        BackgroundReport.remember(reactApplicationContext, token, vehicleId, appVersion)
        // The timeout is truncated to whole milliseconds, e.g. 5000.0 becomes 5000, and the new
        // thread lets the bridge call return at once.
        Thread { UploaderCore.uploadNetLog(token, vehicleId, appVersion, network, timeoutMs.toLong()) }.start()
    }
}
