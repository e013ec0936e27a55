/*
 * Checks the process-wide ValdetiaAuth lifecycle against a licence server that refuses. It covers
 * input checks, the failing authenticate step, the states left behind, and Avatar.load's need for
 * a secret.
 */
package ai.valdetia.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in a JVM without VALDETIA_UNMETERED, against the refusing licence stand-in. */
@RunWith(RobolectricTestRunner::class)
class ValdetiaAuthTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Shutting down after each test returns the shared native auth state to UNCONFIGURED.
     */
    @After fun shutdown() = ValdetiaAuth.shutdown()

    @Test
    fun theLicenceServerRefusesAndShutdownUnconfigures() {
        assertThrows(IllegalArgumentException::class.java) { ValdetiaAuth.configure("") }
        assertEquals(AuthState.UNCONFIGURED, ValdetiaAuth.state)
        // The message names be_auth_authenticate, so init succeeded and authenticate returned
        // AUTH_FATAL.
        val e = assertThrows(ValdetiaException::class.java) { ValdetiaAuth.configure("some-secret") }
        assertTrue(ValdetiaAuth.lastError.contains("refused"))
        assertEquals("be_auth_authenticate: status=${ValdetiaError.AUTH_FATAL} msg=${ValdetiaAuth.lastError}", e.message)
        assertEquals(AuthState.FATAL_SUSPENDED, ValdetiaAuth.state)
        ValdetiaAuth.shutdown()
        assertEquals(AuthState.UNCONFIGURED, ValdetiaAuth.state)
        // An unknown raw value such as 42 also maps to UNCONFIGURED.
        assertEquals(AuthState.UNCONFIGURED, AuthState.fromRaw(42))
    }

    @Test
    fun avatarLoadNeedsALicence() {
        val model = fixture(tmp).path
        // No secret or an empty one fails with IllegalArgumentException, while a non-empty secret
        // reaches the refusing server and fails with ValdetiaException.
        assertThrows(IllegalArgumentException::class.java) { Avatar.load(model) }
        assertThrows(IllegalArgumentException::class.java) { Avatar.load(model, "") }
        assertThrows(ValdetiaException::class.java) { Avatar.load(model, "some-secret") }
    }
}
