package org.ixnevex.garudadriver

import android.content.Context
import android.content.SharedPreferences
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Host lookups for the uploader: the system resolver first; the last good addresses of each host
 * are remembered, and answer when the system lookup fails.
 */
object GarudaDns : Dns {
    /**
     * Null until init. Lookups then neither remember nor fall back, so a failed lookup throws.
     */
    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var fallbackNote: String? = null

    fun init(context: Context) {
        // Takes the application context so no Activity is held. The first init wins.
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences("garuda-dns", Context.MODE_PRIVATE)
    }

    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val found = Dns.SYSTEM.lookup(hostname)
            prefs?.edit()?.putString(hostname, found.joinToString(",") { it.hostAddress })?.apply()
            return found
        } catch (e: UnknownHostException) {
            // Only an unknown host falls back. With nothing remembered, the original error
            // propagates.
            val saved = prefs?.getString(hostname, null) ?: throw e
            // Remembered addresses are literals, so reading them back needs no lookup.
            val addresses = saved.split(",").map { InetAddress.getByName(it) }
            // Each fallback overwrites the note, so only the latest waits to be taken.
            fallbackNote = "DNS: system lookup of $hostname failed (${e.message ?: ""}) — used remembered $saved"
            return addresses
        }
    }

    /** The note of the last fallback answer, once; null when there was none since. */
    @Synchronized
    fun takeFallbackNote(): String? = fallbackNote.also { fallbackNote = null }
}
