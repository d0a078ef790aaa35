/*
 * Records a promise's outcome in fields the test reads right after the call: resolve stores the
 * value, and every reject overload goes through fail, which stores code and message as one string.
 */
package org.ixnevex.garudadriver

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/** Plays JS's side of a promise: UploaderCore settles its promises before returning. */
class SyncPromise : Promise {
    /**
     * Stays null until resolve runs, so an unsettled promise reads the same as one resolved with
     * null.
     */
    @Volatile var value: Any? = null
    @Volatile var error: String? = null

    override fun resolve(value: Any?) { this.value = value }
    /**
     * A null code or message shows as the text null, e.g. reject(throwable) stores "null: "
     * followed by the message.
     */
    private fun fail(code: String?, message: String?) { error = "$code: $message" }
    override fun reject(code: String, message: String?) = fail(code, message)
    override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
    override fun reject(throwable: Throwable) = fail(null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
    @Deprecated("JS's old form") override fun reject(message: String) = fail(null, message)
}
