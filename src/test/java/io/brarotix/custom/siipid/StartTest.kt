/*
 * Checks how the app starts over the Dart channel: which job names are refused, and what
 * initialization answers before and after a person is stored. The person is written through the
 * app's own storage services on the test application, so the next initialize reads it back.
 */
package io.brarotix.custom.siipid

import host.withApp
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.services.user.secureStorage.PersonSecureStorageService
import io.brarotix.packages.plugin.services.user.secureStorage.SecureStorageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An unknown job, a name without an underscore and one with two underscores each answer
     * notImplemented.
     */
    @Test
    fun unknownNamesAnswerNotImplemented() = withApp { dart, _ ->
        assertEquals("notImplemented", dart.call("wallet_nothing {}"))
        assertEquals("notImplemented", dart.call("nounderscore {}"))
        assertEquals("notImplemented", dart.call("a_b_c {}"))
    }

    @Test
    fun initializeAnswersNothingFirstThenTheStoredPerson() = withApp { dart, _ ->
        assertEquals("""{"data":null,"error":null}""", dart.call("""initialization_initialize {"is_debug_mode": true}"""))

        // Storage built on the test application writes to the same place the app reads from.
        val storage = PersonSecureStorageService(SecureStorageService(RuntimeEnvironment.getApplication()))
        storage.storePerson(Person("user-1", mutableListOf(), "Anna", mutableListOf(), mutableListOf("anna@example.org"), null))
        // Without debug mode, initialize answers the stored person's id and addresses with no
        // error.
        val reply = dart.call("""initialization_initialize {"is_debug_mode": false}""")
        assertTrue(reply, reply.contains("user-1") && reply.contains("anna@example.org") && reply.contains(""""error":null"""))
    }

    @Test
    fun initializeWithoutTheFlagAnswersErrorCodeZero() = withApp { dart, _ ->
        val reply = dart.call("initialization_initialize {}")
        assertTrue(reply, reply.startsWith("""{"data":null,"error":{"code":0,"""))
    }
}
