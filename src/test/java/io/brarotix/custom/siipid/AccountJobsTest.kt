/*
 * Drives the app's account jobs end to end over the Dart channel. Each test starts the activity
 * with withApp and initializes in debug mode. It then onboards or checks a chip document built
 * from an example JSON file. Replies are objects with "data", which is itself a JSON string, and
 * "error", which holds a numeric "code"; the reply, data and errorCode helpers unpack them. The
 * server objects Accounts and Mail are read directly to confirm what each call changed. The token
 * lifetime is shared by all tests and is put back in a finally block.
 */
package io.brarotix.custom.siipid

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import host.DartSide
import host.chip.TravelDocument
import host.server.Accounts
import host.server.Keycloak
import host.server.Mail
import host.withApp
import io.brarotix.packages.plugin.models.person.EDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * One Jackson mapper with Kotlin support reads example inputs and replies, and writes the card
     * JSON.
     */
    private val json = jacksonObjectMapper()

    /** The card JSON the chip read answers for the example document [name], its input changed by [change]. */
    private fun card(name: String, tamper: Boolean = false, change: (TravelDocument.Input) -> TravelDocument.Input = { it }): String {
        // Example inputs are resolved against the working directory, and files an input names are
        // read from beside it.
        val file = File("examples/$name.json")
        // The parsed input goes through change first (identity by default), so a test can alter a
        // field such as the expiry date before the document is built.
        val document = TravelDocument.build(change(json.readValue(file))) { file.resolveSibling(it).readBytes() }
        // Signed bytes become unsigned ints so the JSON carries 0..255; a byte of -1 becomes 255.
        // A file id the document lacks gives null rather than failing.
        fun bytes(id: Int) = document.files[id]?.map { it.toInt() and 0xFF }
        // A driving licence keeps its photo in file 6, while the other types keep it in file 2.
        val licence = document.type == TravelDocument.Type.DrivingLicence
        // With tamper, a copy of data group 1 has its third-from-last byte set to 'X'. The built
        // document's own array is left unchanged.
        val dg1 = document.files.getValue(1).let { if (tamper) it.copyOf().also { b -> b[b.size - 3] = 'X'.code.toByte() } else it }
        // The type key maps passport and id_card to their Dart enum names, and any other key to
        // driversLicense. Files 30, 29 and 5 fill ef_com, ef_sod and datagroup_5.
        return json.writeValueAsString(
            mapOf(
                "document_type" to mapOf("passport" to "DocumentType.passport", "id_card" to "DocumentType.idCard")
                    .getOrDefault(document.type.key, "DocumentType.driversLicense"),
                "ef_com_data" to bytes(30), "ef_sod_data" to bytes(29), "photo_file_data" to bytes(if (licence) 6 else 2),
                "datagroup_1_data" to dg1.map { it.toInt() and 0xFF }, "datagroup_5_data" to bytes(5),
            )
        )
    }

    /**
     * Parses the whole reply, including its "error" object, into a map.
     */
    private fun reply(text: String): Map<String, Any?> = json.readValue(text)

    /** The reply's data, itself JSON, read as a map. */
    private fun data(text: String): Map<String, Any?> = json.readValue(reply(text)["data"] as? String ?: throw AssertionError(text))

    /**
     * Answers the error's code, or null when the reply has no error object.
     */
    private fun errorCode(text: String) = (reply(text)["error"] as? Map<*, *>)?.get("code")

    /**
     * Onboarding passes the card in a map argument instead of as JSON text after the job name.
     */
    private fun DartSide.onboard(card: String) = call("onboarding_onboard", hashMapOf("mrtd_card" to card))

    /**
     * Onboarding a passport creates a server account and a person with one document read from the
     * chip. Auth then hands out tokens that belong to that account.
     */
    @Test
    fun onboardLogsInAndRenewsTheTokenWhenExpired() = withApp { dart, _ ->
        dart.call("""initialization_initialize {"is_debug_mode": true}""")
        val person = data(dart.onboard(card("passport")))
        assertEquals("ANNA", person["chosen_name"])
        val document = (person["edocuments"] as List<Map<String, Any?>>).single()
        assertEquals(listOf("passport", "PX7K42LN9", "ANNA MARIA", "DE VRIES", "1990-04-17", "2033-06-30", "jpeg2000"),
            listOf("document_type", "document_number", "given_names", "surname", "date_of_birth", "expiry_date", "photo_type").map { document[it] })
        // The organisation user id links the reply to the account the server now holds.
        val userId = person["organisation_user_id"] as String
        assertNotNull(Accounts[userId])

        // A successful auth_initialize answers neither data nor an error.
        assertEquals("""{"data":null,"error":null}""", dart.call("auth_initialize {}"))
        val token = data(dart.call("auth_getAccessToken {}"))["access_token"] as String
        assertEquals(userId, Accounts.userOf(token)?.organizationUserId)
        // While the token is still fresh, a second request answers the very same token.
        assertEquals(token, data(dart.call("auth_getAccessToken {}"))["access_token"])

        // A token the app counts as expired (less than a minute left) is renewed on the next call.
        Keycloak.accessTokenSeconds = 30
        // A 30-second lifetime falls inside the one-minute margin, so a token issued now is
        // already counted as expired.
        try {
            // Re-initializing fetches a token that carries the 30-second lifetime.
            dart.call("auth_initialize {}")
            val shortLived = data(dart.call("auth_getAccessToken {}"))["access_token"] as String
            // This second request finds the short-lived token expired and gets a new one, which
            // differs but still belongs to the same user.
            val renewed = data(dart.call("auth_getAccessToken {}"))["access_token"] as String
            assertNotEquals(shortLived, renewed)
            assertEquals(userId, Accounts.userOf(renewed)?.organizationUserId)
        } finally {
            // The lifetime is shared by all tests, so 300 seconds is put back even when an
            // assertion fails.
            Keycloak.accessTokenSeconds = 300
        }
    }

    /**
     * checkValidityCard answers the document without onboarding, and answers code 3 when data
     * group 1 is tampered with.
     */
    @Test
    fun checkValidityCardAnswersTheDocumentOrRefusesAnInvalidOne() = withApp { dart, _ ->
        dart.call("""initialization_initialize {"is_debug_mode": true}""")
        val document = data(dart.call("onboarding_checkValidityCard", hashMapOf("mrtd_card" to card("idcard"))))
        assertEquals(listOf("id_card", "IR3T8Q5W1", "JAN PIETER", "2031-09-14"),
            listOf("document_type", "document_number", "given_names", "expiry_date").map { document[it] })
        // Documents whose photos differ only in JPEG bytes 46 and 47 are equal, and hash alike.
        @Suppress("UNCHECKED_CAST")
        val jpeg = (document["photo_jpeg"] as List<Int>).mapIndexed { i, byte -> if (i == 46 || i == 47) byte xor 1 else byte }
        // Both documents are parsed from reply maps, one with the low bit of photo bytes 46 and 47
        // flipped, so EDocument's own equals and hashCode are what the test compares.
        val (read, reread) = listOf(document, document + ("photo_jpeg" to jpeg)).map(EDocument::fromJson)
        // Equality and matching hash codes are checked in a single assertion.
        assertEquals(listOf(true, read.hashCode()), listOf(read == reread, reread.hashCode()))
        assertEquals(3, errorCode(dart.call("onboarding_checkValidityCard", hashMapOf("mrtd_card" to card("idcard", tamper = true)))))
    }

    /**
     * An expired passport answers code 2, and a tampered one answers code 3. Neither stores a
     * person. Auth calls made after auth's initialized flag is cleared answer code 1.
     */
    @Test
    fun onboardRefusesExpiredAndTamperedDocumentsAndCallsBeforeInitialize() = withApp { dart, _ ->
        dart.call("""initialization_initialize {"is_debug_mode": true}""")
        // An expiry date in 2020 makes the document expired.
        assertEquals(2, errorCode(dart.onboard(card("passport") { it.copy(expiry_date = "2020-01-31") })))
        assertEquals(3, errorCode(dart.onboard(card("passport", tamper = true))))
        // Both refused onboardings left no stored person, so initialize answers null data.
        assertNull(reply(dart.call("""initialization_initialize {"is_debug_mode": true}"""))["data"])

        // Reflection reaches AuthService's static initialized flag, so auth can be made to look
        // uninitialized without restarting the app.
        val authInitialized = Class.forName("io.brarotix.packages.plugin.services.user.auth.AuthService")
            .getDeclaredField("initialized").apply { isAccessible = true }
        authInitialized.set(null, false)
        assertEquals(1, errorCode(dart.call("auth_getAccessToken {}")))
    }

    /**
     * A wrong code is refused with code 2. The code from the last mail sent verifies the address,
     * both on the person and on the server account.
     */
    @Test
    fun mailIsVerifiedWithTheCodeSentOnly() = withApp { dart, _ ->
        dart.call("""initialization_initialize {"is_debug_mode": true}""")
        val userId = data(dart.onboard(card("idcard")))["organisation_user_id"]
        // mail_create answers the new email id as a plain string, so it is read from the reply and
        // not through data().
        val emailId = reply(dart.call("""mail_create {"email": "jan@example.org"}"""))["data"] as String
        val code = Mail.outbox.last().code
        assertEquals("mail to jan@example.org: code $code", Mail.last())
        // The wrong code always differs from the real one: 111111 is used when the sent code is
        // 000000.
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(2, errorCode(dart.call("""mail_verify {"email_id": "$emailId", "code": "$wrong"}""")))
        val person = data(dart.call("""mail_verify {"email_id": "$emailId", "code": "$code"}"""))
        assertEquals(listOf("jan@example.org"), person["emails"])
        assertEquals(listOf("jan@example.org"), Accounts[userId as String]!!.emails)
    }

    /**
     * The chosen name and address are changed, then the person logs out. Onboarding the same card
     * again finds the same account. Deleting it then removes both the account and the stored
     * person.
     */
    @Test
    fun personIsRenamedMovedLoggedOutAndDeleted() = withApp { dart, _ ->
        dart.call("""initialization_initialize {"is_debug_mode": true}""")
        val userId = data(dart.onboard(card("idcard")))["organisation_user_id"] as String
        assertEquals("Jan-Pieter", data(dart.call("""person_updateChosenName {"chosen_name": "Jan-Pieter"}"""))["chosen_name"])
        // A chosen name that contains a digit is refused with code 2.
        assertEquals(2, errorCode(dart.call("""person_updateChosenName {"chosen_name": "J4n"}""")))
        // The address travels as a JSON string inside the JSON argument, so its quotes are
        // escaped; the reply answers it as an object.
        val address = """{\"street_name_and_house_number\": \"Dorpsstraat 1\", \"postal_code\": \"1234 AB\", \"city\": \"Utrecht\"}"""
        assertEquals(mapOf("street_name_and_house_number" to "Dorpsstraat 1", "postal_code" to "1234 AB", "city" to "Utrecht"),
            data(dart.call("""person_updateAddress {"address": "$address"}"""))["address"])
        assertEquals("""{"data":null,"error":null}""", dart.call("person_logout {}"))
        // After logout, initialize finds no stored person.
        assertNull(reply(dart.call("""initialization_initialize {"is_debug_mode": true}"""))["data"])

        // Onboarding the same ID card again answers the same user id.
        assertEquals(userId, data(dart.onboard(card("idcard")))["organisation_user_id"])
        assertEquals("""{"data":null,"error":null}""", dart.call("person_deleteAccount {}"))
        // Deleting the account removes it from the server, and the next initialize finds no stored
        // person.
        assertNull(Accounts[userId])
        assertNull(reply(dart.call("""initialization_initialize {"is_debug_mode": true}"""))["data"])
    }

    /**
     * Reonboarding with an ID card replaces the passport, both in the reply and on the server.
     */
    @Test
    fun reonboardReplacesTheDocuments() = withApp { dart, _ ->
        dart.call("""initialization_initialize {"is_debug_mode": true}""")
        val userId = data(dart.onboard(card("passport")))["organisation_user_id"] as String
        val person = data(dart.call("reonboard_reonboardUser", hashMapOf("mrtd_card" to card("idcard"))))
        assertEquals(listOf("IR3T8Q5W1"), (person["edocuments"] as List<Map<String, Any?>>).map { it["document_number"] })
        // The server keeps documents with camel-case keys such as documentNumber.
        assertEquals(listOf("IR3T8Q5W1"), Accounts[userId]!!.documents.map { it["documentNumber"] })
        // This app's bundle id is not one of the old apps that stored cards: no data.
        assertEquals("""{"data":null,"error":null}""", dart.call("reonboard_reonboardUserAndRemoveCards {}"))
    }

    /**
     * A licence onboards with its driver categories.
     */
    @Test
    fun aDrivingLicenceOnboardsWithItsCategories() = withApp { dart, _ ->
        dart.call("""initialization_initialize {"is_debug_mode": true}""")
        val document = (data(dart.onboard(card("licence")))["edocuments"] as List<Map<String, Any?>>).single()
        assertEquals(listOf("drivers_license", "5123456789", "Sanne", "2032-03-01"),
            listOf("document_type", "document_number", "given_names", "expiry_date").map { document[it] })
        // Each category is compared as a code paired with its issue date, in order.
        assertEquals(listOf("AM" to "2010-07-20", "B" to "2011-05-12"),
            (document["driver_categories"] as List<Map<String, Any?>>).map { it["vehicle_category_code"] to it["date_of_issue"] })
        // checkValidityCard answers exactly the document map that onboarding answered.
        assertEquals(document, data(dart.call("onboarding_checkValidityCard", hashMapOf("mrtd_card" to card("licence")))))
    }
}
