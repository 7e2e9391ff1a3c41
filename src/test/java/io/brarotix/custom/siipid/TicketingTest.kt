/*
 * Exercises the ticket, bundle and offer jobs over the Dart channel against a ticketing server
 * that is reset before each test. A test signs in by initializing, onboarding an example document,
 * initializing auth and, by default, verifying a mail address. It then calls jobs and reads item
 * statuses from the wallet each call returns. Sharing an offer opens a chooser on the Android
 * side. The handlers set here record the shared text or delete the account, then answer a
 * cancelled result. The last test calls the services on a worker thread while the test thread
 * steps the Android side.
 */
package io.brarotix.custom.siipid

import android.app.Activity
import android.content.Intent
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import host.AndroidSide
import host.DartSide
import host.chip.TravelDocument
import host.server.Accounts
import host.server.Mail
import host.server.TicketingStandIn
import host.withApp
import io.brarotix.packages.plugin.exceptions.WalletFetchFailedException
import io.brarotix.packages.plugin.models.ticketing.ItemStatus
import io.brarotix.packages.plugin.models.ticketing.Wallet
import io.brarotix.packages.plugin.services.ticketing.ticket.TicketService
import io.brarotix.packages.plugin.services.ticketing.ticketBundle.TicketBundleService
import io.brarotix.packages.plugin.services.ticketing.wallet.WalletService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TicketingTest {
    /**
     * The mapper reads example inputs and replies, and writes the card JSON.
     */
    private val json = jacksonObjectMapper()
    /**
     * The test asserts that t1 to t3 are tickets in the reset wallet and that b1 is its only
     * bundle.
     */
    private val t1 = "7d1e5a40-0000-4b00-8000-000000000001"
    private val t2 = "7d1e5a40-0000-4b00-8000-000000000002"
    private val t3 = "7d1e5a40-0000-4b00-8000-000000000003"
    private val b1 = "9b2f6c50-0000-4c00-8000-000000000001"

    /**
     * Resetting before each test keeps offers and status changes from carrying over into the next
     * test.
     */
    @Before
    fun startingWallets() = TicketingStandIn.reset()

    private fun reply(text: String): Map<String, Any?> = json.readValue(text)
    private fun data(text: String): Map<String, Any?> = json.readValue(reply(text)["data"] as? String ?: throw AssertionError(text))
    private fun error(text: String) = (reply(text)["error"] as? Map<*, *>)?.get("code")
    /**
     * Some refusals carry data, such as an id or a type, next to their code; this pairs the two.
     */
    private fun refusal(text: String) = error(text) to reply(text)["data"]

    /**
     * Looks among the tickets first, then among the bundles. A uuid found in neither fails the
     * cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun item(wallet: Map<String, Any?>, uuid: String) =
        ((wallet["tickets"] as Map<String, Any?>)[uuid] ?: (wallet["ticket_bundles"] as Map<String, Any?>)[uuid]) as Map<String, Any?>

    /**
     * Answers the item's status from the wallet carried in a reply.
     */
    private fun status(wallet: String, uuid: String) = item(data(wallet), uuid)["item_status"]

    /** The card JSON the chip read answers for the example document [name]. */
    private fun card(name: String): String {
        // Like the account tests' card, but without data group 5. The photo always comes from file
        // 2, and getValue throws if a file is missing.
        val file = File("examples/$name.json")
        val document = TravelDocument.build(json.readValue(file)) { file.resolveSibling(it).readBytes() }
        fun bytes(id: Int) = document.files.getValue(id).map { it.toInt() and 0xFF }
        // Any type other than Passport is sent as an ID card.
        val type = if (document.type == TravelDocument.Type.Passport) "DocumentType.passport" else "DocumentType.idCard"
        return json.writeValueAsString(
            mapOf("document_type" to type, "ef_com_data" to bytes(30), "ef_sod_data" to bytes(29), "photo_file_data" to bytes(2), "datagroup_1_data" to bytes(1))
        )
    }

    /**
     * Onboards the example document [name] through the bridge and signs in, with a verified mail address if [mail];
     * returns the chosen name onboarding gave.
     */
    private fun DartSide.signIn(name: String, mail: Boolean = true): String {
        call("""initialization_initialize {"is_debug_mode": true}""")
        val person = data(call("onboarding_onboard", hashMapOf("mrtd_card" to card(name))))
        // Auth must initialize without an error before the jobs that follow will work.
        assertEquals("""{"data":null,"error":null}""", call("auth_initialize {}"))
        if (mail) verifyMail(name)
        return person["chosen_name"] as String
    }

    private fun DartSide.verifyMail(name: String) {
        val emailId = reply(call("""mail_create {"email": "$name@example.org"}"""))["data"]
        // Verifies with the code from the last mail sent. Its reply is not checked.
        call("""mail_verify {"email_id": "$emailId", "code": "${Mail.outbox.last().code}"}""")
    }

    /** While the share chooser is open the user's account is deleted elsewhere; then the chooser closes. */
    private fun AndroidSide.accountDeletedWhileSharing() {
        // The handler deletes the account holding passport PX7K42LN9 under this app's bundle id,
        // then cancels. Any wallet fetch after the chooser closes therefore fails.
        chooser = {
            Accounts.remove(Accounts.byDocument("io.brarotix.custom.siipid", "PX7K42LN9")!!.organizationUserId)
            Activity.RESULT_CANCELED to null
        }
    }

    /** What the app shares through the chooser, which then closes as the user backs out of it. */
    private fun AndroidSide.shared(): MutableList<String> = mutableListOf<String>().also { shared ->
        chooser = { chooser ->
            shared += chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            Activity.RESULT_CANCELED to null
        }
    }

    /**
     * Fetching the wallet answers the events, tickets and bundles. Wallet equality ignores the
     * order of events but not a missing event.
     */
    @Test
    fun walletFetchAnswersTheUsersTicketsBundlesAndEvents() = withApp { dart, _ ->
        dart.signIn("passport")
        val wallet = data(dart.call("wallet_fetch {}"))
        @Suppress("UNCHECKED_CAST")
        val events = (wallet["events"] as Map<String, Map<String, Any?>>).values.map { it["name"] }
        // The events come back in this order.
        assertEquals(listOf("FC Voorbeeld - Proefstad United", "FC Voorbeeld - Sporting Steekproef"), events)
        assertEquals(listOf(setOf(t1, t2, t3), setOf(b1)), listOf("tickets", "ticket_bundles").map { (wallet[it] as Map<*, *>).keys })
        // Only t1's capabilities that are true are kept. The check shows that exactly these two
        // are true.
        assertEquals(mapOf("include_in_offer" to true, "assign_self_as_visitor" to true), (item(wallet, t1)["capabilities"] as Map<*, *>).filterValues { it == true })
        // Fetches through WalletService directly, in the same signed-in app, to get a Wallet
        // object.
        val fetched = runBlocking { WalletService.fetch() }
        // reordered holds the events reversed. It is equal both ways and has the same hash.
        val reordered = Wallet(fetched.events.reversed(), fetched.ticketBundles)
        // fewer drops the first event and is unequal both ways.
        val fewer = Wallet(fetched.events.drop(1), fetched.ticketBundles)
        assertEquals(listOf(true, true, fetched.hashCode()), listOf(fetched == reordered, reordered == fetched, reordered.hashCode()))
        assertEquals(listOf(false, false), listOf(fetched == fewer, fewer == fetched))
    }

    /**
     * Offers, retracts, cancels, assigns to self and converts tickets. Each reply's wallet shows
     * the new status.
     */
    @Test
    fun ticketJobsChangeTheWallet() = withApp { dart, android ->
        val shared = android.shared()
        // Signing in without mail leaves the visitor form incomplete.
        val anna = dart.signIn("passport", mail = false)
        // The visitor's form needs a mail address: missing information answers code 3.
        assertEquals(3, error(dart.call("""ticket_assignToSelf {"uuid": "$t2"}""")))
        // Once the address is verified, the same assignToSelf can go through further down.
        dart.verifyMail("passport")

        // Offering t1 opens the chooser, whose handler records the shared text.
        assertEquals("offered", status(dart.call("""ticket_createOffer {"uuid": "$t1", "title": "A ticket", "text": "Come along"}"""), t1))
        // The shared text is the offer text, a newline, then a link that ends in a 36-character
        // offer UUID.
        assertTrue(shared.single(), shared.single().matches(Regex("Come along\nhttp://.*/ticketing/offers/[0-9a-f-]{36}")))
        // Retracting puts t1 back to unassigned.
        assertEquals("unassigned", status(dart.call("""ticket_retract {"uuid": "$t1"}"""), t1))
        assertEquals("offered", status(dart.call("""ticket_createOffer {"uuid": "$t2", "title": "A ticket", "text": "Come along"}"""), t2))
        // Cancelling an offer also puts the ticket back to unassigned.
        assertEquals("unassigned", status(dart.call("""ticket_cancel {"uuid": "$t2"}"""), t2))

        // Assigning to self sets the visitor name to the chosen name onboarding answered.
        val assigned = item(data(dart.call("""ticket_assignToSelf {"uuid": "$t2"}""")), t2)
        assertEquals(listOf("assigned_to_self", anna), listOf(assigned["item_status"], assigned["visitor_name"]))
        // Converting changes the ticket's type to Companion.
        assertEquals("Companion", item(data(dart.call("""ticket_convert {"uuid": "$t2"}""")), t2)["type"])
        // A ticket that can't be converted (any more) is refused with code 2.
        assertEquals(2, error(dart.call("""ticket_convert {"uuid": "$t2"}""")))
        // The wallet can't be fetched once the share menu closes: the call answers code 0.
        android.accountDeletedWhileSharing()
        // The account is gone once the chooser closes, so the fetch after it fails and the offer
        // answers code 0.
        assertEquals(0, error(dart.call("""ticket_createOffer {"uuid": "$t1", "title": "A ticket", "text": "Come along"}""")))
    }

    /**
     * Offering, retracting, cancelling and assigning a bundle also applies to its ticket t3.
     */
    @Test
    fun bundleJobsChangeTheBundleAndItsTickets() = withApp { dart, android ->
        android.shared()
        val anna = dart.signIn("passport")
        val offered = dart.call("""ticketBundle_createOffer {"uuid": "$b1", "title": "A season card", "text": "Yours"}""")
        // Offering the bundle marks both the bundle and t3 as offered.
        assertEquals(listOf("offered", "offered"), listOf(status(offered, b1), status(offered, t3)))
        assertEquals("unassigned", status(dart.call("""ticketBundle_retract {"uuid": "$b1"}"""), b1))
        dart.call("""ticketBundle_createOffer {"uuid": "$b1", "title": "A season card", "text": "Yours"}""")
        // Cancelling the re-made bundle offer puts t3 back to unassigned.
        assertEquals("unassigned", status(dart.call("""ticketBundle_cancel {"uuid": "$b1"}"""), t3))
        val assigned = dart.call("""ticketBundle_assignToSelf {"uuid": "$b1"}""")
        // Assigning the bundle to self names the user as visitor on both the bundle and t3.
        assertEquals(listOf(anna, anna), listOf(item(data(assigned), b1)["visitor_name"], item(data(assigned), t3)["visitor_name"]))
    }

    /**
     * One user offers t1. After logout a second user fetches the offer and accepts it, then
     * becomes the visitor without being the owner.
     */
    @Test
    fun aSecondUserFetchesAndAcceptsAnOffer() = withApp { dart, android ->
        val shared = android.shared()
        dart.signIn("passport")
        dart.call("""ticket_createOffer {"uuid": "$t1", "title": "A ticket", "text": "Come along"}""")
        // The offer id is the last path segment of the shared link.
        val offer = shared.single().substringAfterLast('/')
        // Logging out lets the next sign-in onboard the ID card as another user.
        dart.call("person_logout {}")

        val jan = dart.signIn("idcard")
        assertEquals(
            mapOf("right_type" to "ticket", "event_name" to "FC Voorbeeld - Proefstad United", "ticket_uuid" to t1, "ticket_type" to "Regular"),
            data(dart.call("""offer_fetch {"uuid": "$offer"}""")).filterKeys { it in listOf("right_type", "event_name", "ticket_uuid", "ticket_type") }
        )
        // becomes_visitor true assigns the accepted ticket to the new user as visitor.
        val accepted = item(data(dart.call("""offer_accept {"uuid": "$offer", "becomes_visitor": true}""")), t1)
        assertEquals(listOf("assigned_to_self", jan, mapOf("is_owner" to false)), listOf(accepted["item_status"], accepted["visitor_name"], accepted["ownership_details"]))
        // A taken offer is no longer there.
        assertEquals(4, error(dart.call("""offer_fetch {"uuid": "$offer"}""")))
    }

    /**
     * Offers that cannot be taken answer their own codes: 6, 4, 3, 7, 8 and 9. Some also carry
     * data.
     */
    @Test
    fun offersThatCannotBeAcceptedAreRefusedWithTheirCodes() = withApp { dart, android ->
        val shared = android.shared()
        dart.signIn("passport")
        dart.call("""ticket_createOffer {"uuid": "$t1", "title": "A ticket", "text": "Come along"}""")
        dart.call("""ticket_createOffer {"uuid": "$t2", "title": "A ticket", "text": "Come along"}""")
        dart.call("""ticket_cancel {"uuid": "$t2"}""")
        dart.call("""ticketBundle_createOffer {"uuid": "$b1", "title": "A season card", "text": "Yours"}""")
        // Shares are recorded in call order: the t1 offer, the t2 offer that was later cancelled,
        // and the bundle offer. Cancelling shares nothing.
        val (ticketOffer, cancelledOffer, bundleOffer) = shared.map { it.substringAfterLast('/') }
        // The owner still holds another ticket for the event.
        assertEquals(6 to "3f0c2b1e-0000-4a00-8000-00000000e001", refusal(dart.call("""offer_fetch {"uuid": "$ticketOffer"}""")))
        // Logging out lets the ID card holder sign in as the second user.
        dart.call("person_logout {}")

        dart.signIn("idcard")
        // A cancelled offer is not found when fetched, with code 4, and cannot be accepted, with
        // code 3.
        assertEquals(4, error(dart.call("""offer_fetch {"uuid": "$cancelledOffer"}""")))
        assertEquals(3, error(dart.call("""offer_accept {"uuid": "$cancelledOffer", "becomes_visitor": false}""")))
        // An offer uuid that was never created also answers code 4.
        assertEquals(4, error(dart.call("""offer_fetch {"uuid": "00000000-0000-4000-8000-999999999999"}""")))
        // The second user holds a season card of the same type already.
        assertEquals(7, error(dart.call("""offer_fetch {"uuid": "$bundleOffer"}""")))
        // Their ticket for a match that has been played, and a kids' ticket (up to 12) for an adult.
        dart.call("""ticket_createOffer {"uuid": "7d1e5a40-0000-4b00-8000-000000000005", "title": "A ticket", "text": "Come along"}""")
        // These are offers by the second user on their own tickets 5 and 6, recorded at indexes 3
        // and 4 of the shared list.
        dart.call("""ticket_createOffer {"uuid": "7d1e5a40-0000-4b00-8000-000000000006", "title": "A ticket", "text": "Come along"}""")
        // The played match is refused with code 8, and the refusal's data is "ticket".
        assertEquals(8 to "ticket", refusal(dart.call("""offer_fetch {"uuid": "${shared[3].substringAfterLast('/')}"}""")))
        // The kids' ticket refusal carries a JSON string whose configuration holds the maximum
        // visitor age.
        val (code, age) = refusal(dart.call("""offer_fetch {"uuid": "${shared[4].substringAfterLast('/')}"}"""))
        assertEquals(9 to 12, code to (json.readValue<Map<String, Any?>>(age as String)["configuration"] as Map<*, *>)["max_visitor_age"])
    }

    /**
     * Calls the services' createOffer directly and waits for the wallet to come back once the
     * chooser closes. This holds even when the activity is recreated meanwhile, and the call fails
     * if the account is gone.
     */
    @Test
    fun pluginCreateOfferReturnsTheWalletOnceTheShareMenuCloses() = withApp { dart, android ->
        val shared = android.shared()
        dart.signIn("passport")
        // The AtomicReference hands each Result from the worker thread to the test thread.
        val result = AtomicReference<Result<Wallet>>()
        // By default this offers a ticket through TicketService, using the activity current when
        // the worker runs.
        fun createOffer(uuid: String, offer: suspend (String) -> Wallet = { TicketService.createOffer(android.app.get(), it, "Come along", "A ticket") }): Result<Wallet>? {
            // Clearing the reference keeps an earlier call's result from ending this wait.
            result.set(null)
            // runCatching keeps a thrown exception as a failed Result rather than losing it on the
            // worker thread.
            thread { result.set(runCatching { runBlocking { offer(uuid) } }) }
            // The wait allows 30 seconds, counted in nanoseconds. On timeout the helper answers
            // null.
            val deadline = System.nanoTime() + 30_000_000_000
            while (result.get() == null && System.nanoTime() < deadline) {
                // The Android side is stepped while the worker waits, so the chooser can open and
                // close.
                android.step()
                Thread.sleep(5)
            }
            return result.get()
        }
        val offered = createOffer(t1)
        assertTrue(shared.single(), shared.single().startsWith("Come along\nhttp://"))
        // In the returned wallet, t1 in the first event is offered.
        assertEquals(ItemStatus.Offered, offered!!.getOrThrow().events[0].tickets.first { it.uuid == t1 }.itemStatus)
        // The phone is turned while the share menu is open: the menu is not opened again, and the call ends when it closes.
        val close = android.chooser!!
        // The turned flag makes only the first chooser recreate the activity. Each chooser then
        // goes on to the recording handler.
        var turned = false
        android.chooser = { chooser -> if (!turned) android.app.recreate().also { turned = true }; close(chooser) }
        assertEquals(ItemStatus.Offered, createOffer(t2)?.getOrThrow()?.events?.get(0)?.tickets?.first { it.uuid == t2 }?.itemStatus)
        // Two shares in all, for t1 and t2, show the chooser was not opened again after the
        // activity was recreated.
        assertEquals(2, shared.size)
        // The wallet can't be fetched once the share menu closes: the call fails with that error.
        android.accountDeletedWhileSharing()
        // A bundle offer whose wallet fetch fails after the chooser ends in
        // WalletFetchFailedException.
        assertTrue(createOffer(b1) { TicketBundleService.createOffer(android.app.get(), it, "A season card", "Yours") }?.exceptionOrNull() is WalletFetchFailedException)
    }
}
