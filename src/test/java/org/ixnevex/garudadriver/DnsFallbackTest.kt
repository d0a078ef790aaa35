/*
 * Checks GarudaDns's fallback end to end: a name in the reserved .invalid domain does not resolve,
 * so the system lookup fails and the address saved under that name in the garuda-dns preferences
 * is used instead. The ping reaches the mock server, the queue empties, and the first log row
 * carries the fallback note.
 */
package org.ixnevex.garudadriver

import android.content.Context
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DnsFallbackTest {
    @Test
    fun rememberedAddressesAnswerWhenTheSystemLookupFails() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            // A host the system cannot resolve, remembered from an earlier good lookup.
            RuntimeEnvironment.getApplication().getSharedPreferences("garuda-dns", Context.MODE_PRIVATE)
                .edit().putString("tracker.invalid", "127.0.0.1").commit()
            val module = Harness.module()
            // The mock server's port goes with the name, so the remembered loopback address plus
            // this port reaches it.
            module.configure("http://tracker.invalid:${server.port}/api")
            module.enqueue(Harness.pings(1))
            Harness.idle()
            assertEquals("/api/tracking/pings", server.takeRequest().path)
            assertEquals(0, Harness.resolve(module::getQueuedCount))
            val note = Harness.netLog(module).getJSONObject(0).getString("err")
            assertEquals(true, note.startsWith("DNS: system lookup of tracker.invalid failed"))
        }
    }
}
