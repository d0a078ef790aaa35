package org.ixnevex.garudadriver

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The uploader's HTTP: one shared client whose host lookups go through GarudaDns. */
object GarudaNet {
    /**
     * One client, so calls share its connection pool. Per-call timeouts below leave its settings
     * unchanged.
     */
    private val client = OkHttpClient.Builder().dns(GarudaDns).build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * POSTs a JSON body and returns the HTTP status. Throws on a network failure, so the caller
     * decides how it is counted. A timeout of 0 keeps the client's defaults.
     */
    fun postJson(url: String, jsonBody: String, token: String? = null, timeoutMs: Long = 0): Int {
        val request = Request.Builder().url(url).post(jsonBody.toRequestBody(jsonType))
        // A null or empty token sends no Authorization header.
        if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
        val call = client.newCall(request.build())
        // A call timeout spans the whole call: lookup, connect, write and read.
        if (timeoutMs > 0) call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        // Any status is returned, 4xx and 5xx included. use closes the response.
        call.execute().use { return it.code }
    }
}
