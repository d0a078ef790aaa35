package org.ixnevex.garudadriver

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The health report sent at once when something needs attention (location off): ships the netlog
 * with the credentials JS last handed to uploadNetLog.
 */
object BackgroundReport {
    private const val prefsName = "garuda-report"
    /**
     * Caps each report upload at 20 s, since no JS caller is around to set a limit.
     */
    private const val timeoutMs = 20_000L

    /** Keeps what JS handed to uploadNetLog, so a report can be sent without JS. */
    fun remember(context: Context, token: String, vehicleId: String?, appVersion: String?) {
        // Stored values outlive the process, so a later run() can still use them. A null vehicleId
        // or appVersion removes its key, and run() then reads null.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("vehicleId", vehicleId)
            .putString("appVersion", appVersion)
            .apply()
    }

    /**
     * Sends the netlog with the remembered credentials. Does nothing until uploadNetLog has been
     * called at least once.
     */
    fun run(context: Context) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Without a token the server would refuse the report, so nothing is sent.
        val token = prefs.getString("token", null) ?: return
        UploaderCore.uploadNetLog(token, prefs.getString("vehicleId", null), prefs.getString("appVersion", null), network(context), timeoutMs)
    }

    /** The current connection's kind, as JS names it: wifi, cellular, ethernet, other or none. */
    private fun network(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or none whose capabilities are known, counts as none.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // Order decides when several transports apply: wifi wins over cellular, and cellular over
        // ethernet.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
