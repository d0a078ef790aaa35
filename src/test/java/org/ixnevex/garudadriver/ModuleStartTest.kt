/*
 * Checks that creating the module 51 times logs only the second, third and fiftieth creations,
 * each tagged with its count as #n.
 */
package org.ixnevex.garudadriver

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleStartTest {
    @Test
    fun onlyTheFirstReCreationsAndEvery50thAreLogged() {
        val modules = (1..51).map { Harness.module() }
        val log = Harness.netLog(modules.last())
        val logged = (0 until log.length()).map { log.getJSONObject(it).getString("err") }
        assertEquals(listOf("#2", "#3", "#50"), logged.map { Regex("#\\d+").find(it)!!.value })
    }
}
