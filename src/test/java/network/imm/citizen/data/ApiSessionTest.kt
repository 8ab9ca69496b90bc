package network.imm.citizen.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import network.imm.citizen.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The API client's 401 contract, through the app's container against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiSessionTest {
    @get:Rule
    val env = StubServerRule(enrolled = true)

    private val container get() = env.container

    @Test
    fun anExpiredSessionIsRefreshedOnceAndTheCallRetried() {
        val before = container.prefs.refreshToken
        env.server.expireAccessTokens()
        val household = runBlocking { container.api.household() }
        assertEquals(1, household.members.size)
        assertEquals(1, env.server.refreshCalls)
        assertNotEquals(before, container.prefs.refreshToken)
    }

    @Test
    fun concurrentExpiredCallsShareOneExchange() {
        env.server.expireAccessTokens()
        val results = runBlocking {
            (1..4).map { async(Dispatchers.IO) { container.api.household() } }.awaitAll()
        }
        assertEquals(4, results.size)
        assertEquals(1, env.server.refreshCalls)
    }
}
