// Stand-in for the ticketing server (not to be had here): a wallet per user (events, tickets and ticket
// bundles in the uuid-keyed layout Wallet.fromJson reads) and offers between users, in memory. The starting
// wallets are in ticketing-wallet.json beside this file, keyed by the number of the document a user onboarded
// with; any other user starts with an empty wallet.
package host.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import host.server.StandInServer.Request
import host.server.StandInServer.Response
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.Period

object TicketingStandIn : StandInServer.Handler {
    /** The path under which the ticketing part answers; TICKETING_BASE_URL points here with the setting. */
    const val PREFIX = "/ticketing"

    private val DATA_FILE = File("stubs/host/server/ticketing-wallet.json")
    private val json = jacksonObjectMapper()

    private class Wallet(val tickets: MutableMap<String, MutableMap<String, Any?>>, val bundles: MutableMap<String, MutableMap<String, Any?>>)

    private class Offer(val uuid: String, val owner: String, val bundle: Boolean, val itemUuid: String) {
        var cancelled = false
        var acceptedBy: String? = null
    }

    private lateinit var events: Map<String, Map<String, Any?>>
    private lateinit var startingWallets: Map<String, Map<String, Map<String, Map<String, Any?>>>>
    private val wallets = mutableMapOf<String, Wallet>()
    private val offers = linkedMapOf<String, Offer>()

    init {
        reset()
    }

    /** Forgets every wallet and offer: each user starts again from the data file. */
    @Synchronized
    fun reset() {
        val data: Map<String, Any?> = json.readValue(DATA_FILE)
        @Suppress("UNCHECKED_CAST")
        events = data["events"] as Map<String, Map<String, Any?>>
        @Suppress("UNCHECKED_CAST")
        startingWallets = data["wallets"] as Map<String, Map<String, Map<String, Map<String, Any?>>>>
        wallets.clear()
        offers.clear()
    }

    @Synchronized
    override fun handle(request: Request): Response? {
        val account = Accounts.userOf(request.bearer) ?: return Response(401, """{"error":"not signed in"}""")
        val user = account.organizationUserId
        val path = request.path.removePrefix("/api").trim('/').split('/')
        val form by lazy { request.parts().mapValues { it.value.decodeToString() } }
        val wallet = wallets.getOrPut(user) {
            val start = startingWallets[account.documents.firstOrNull()?.get("documentNumber")]
            Wallet(copy(start?.get("tickets")), copy(start?.get("ticket_bundles")))
        }
        return when {
            request.method == "GET" && path == listOf("v1", "wallet") -> StandInServer.json(200, walletJson(wallet))
            request.method == "GET" && path.size == 3 && path[0] == "v0" && path[1] == "offers" -> fetchOffer(user, path[2])
            request.method != "POST" -> null
            path.size == 3 && path[0] == "v0" && path[2] == "offers" -> createOffer(user, wallet, path[1], request)
            path.size == 4 && path[0] == "v1" && path[1] == "offers" && path[3] == "accept" -> accept(user, wallet, path[2], form)
            path.size == 4 && path[0] == "v0" && path[3] == "retract" -> retract(user, wallet, path[1], path[2])
            path.size == 4 && path[0] == "v0" && path[3] == "cancel" -> cancel(user, wallet, path[1], path[2])
            path.size == 4 && path[0] == "v1" && path[3] == "visitor" -> assignToSelf(wallet, path[1], path[2], form)
            path.size == 4 && path[0] == "v1" && path[1] == "tickets" && path[3] == "companion" -> convert(wallet, path[2])
            else -> null
        }
    }

    private fun copy(items: Map<String, Map<String, Any?>>?): MutableMap<String, MutableMap<String, Any?>> =
        linkedMapOf<String, MutableMap<String, Any?>>().also { copy ->
            items?.forEach { (uuid, item) -> copy[uuid] = json.readValue(json.writeValueAsString(item)) }
            copy.values.forEach(::refreshCapabilities)
        }

    /** The wallet as the server sends it: the events its tickets are for, the tickets, the bundles. */
    private fun walletJson(wallet: Wallet): Map<String, Any?> = mapOf(
        "events" to wallet.tickets.values.map { it["event_uuid"] as String }.distinct().associateWith { events.getValue(it) },
        "tickets" to wallet.tickets,
        "ticket_bundles" to wallet.bundles,
    )

    /** The right-type path of the connector ("tickets" or "bundles") picks the wallet's section. */
    private fun section(wallet: Wallet, rightTypePath: String) = when (rightTypePath) {
        "tickets" -> wallet.tickets
        "bundles" -> wallet.bundles
        else -> null
    }

    /** A bundle's own entry and the tickets it holds; a ticket alone. */
    private fun withContents(wallet: Wallet, item: MutableMap<String, Any?>, bundle: Boolean): List<MutableMap<String, Any?>> =
        if (bundle) listOf(item) + wallet.tickets.values.filter { it["ticket_bundle_uuid"] == item["uuid"] } else listOf(item)

    private fun refused(status: Int, reason: String) = StandInServer.json(status, mapOf("error" to reason))

    @Suppress("UNCHECKED_CAST")
    private fun capable(item: Map<String, Any?>, capability: String) = (item["capabilities"] as Map<String, Any?>)[capability] == true

    /** The item's capabilities follow from its status and whether the user owns it. */
    @Suppress("UNCHECKED_CAST")
    private fun refreshCapabilities(item: MutableMap<String, Any?>) {
        val status = item["item_status"]
        val owner = (item["ownership_details"] as Map<String, Any?>?)?.get("is_owner") != false
        val inBundle = item["ticket_bundle_uuid"] != null
        val capabilities = item["capabilities"] as MutableMap<String, Any?>
        val canConvert = item["companion_type"] != null && owner && !inBundle && status in listOf("unassigned", "assigned_to_self")
        capabilities["include_in_offer"] = owner && !inBundle && status == "unassigned"
        capabilities["remove_from_offer"] = owner && status == "offered"
        capabilities["retract"] = owner && status in listOf("offered", "transferred")
        capabilities["assign_self_as_visitor"] = !inBundle && status == "unassigned"
        capabilities["see_barcode"] = status == "assigned_to_self"
        capabilities["can_convert_to_companion"] = canConvert
    }

    private fun setStatus(items: List<MutableMap<String, Any?>>, status: String, visitorName: String? = null) = items.forEach {
        it["item_status"] = status
        it["visitor_name"] = visitorName
        it["barcode_data"] = visitorName?.let { name -> barcode(it["uuid"] as String, name) }
        refreshCapabilities(it)
    }

    private fun barcode(uuid: String, visitorName: String): String =
        MessageDigest.getInstance("SHA-256").digest("$uuid/$visitorName".encodeToByteArray())
            .take(10).joinToString("") { "%02d".format((it.toInt() and 0xff) % 100) }

    private fun createOffer(user: String, wallet: Wallet, rightTypePath: String, request: Request): Response? {
        val section = section(wallet, rightTypePath) ?: return null
        val body: Map<String, Any?> = json.readValue(request.body)
        @Suppress("UNCHECKED_CAST")
        val uuids = body[rightTypePath] as? List<String> ?: return refused(400, "no $rightTypePath")
        val items = uuids.map { section[it] ?: return refused(404, "unknown item $it") }
        if (items.size != 1 || !capable(items[0], "include_in_offer")) return refused(409, "the item can't be offered")
        val offer = Offer(String.format("00000000-0000-4000-8000-%012d", offers.size + 1), user, rightTypePath == "bundles", uuids[0])
        offers[offer.uuid] = offer
        setStatus(withContents(wallet, items[0], offer.bundle), "offered")
        val url = "${System.getProperty(StandInServer.SERVER_URL_PROPERTY)}$PREFIX/offers/${offer.uuid}"
        return StandInServer.json(201, mapOf("url" to url))
    }

    /** The open offer that holds an item, if any. */
    private fun openOfferOf(user: String, itemUuid: String) =
        offers.values.firstOrNull { it.owner == user && it.itemUuid == itemUuid && !it.cancelled && it.acceptedBy == null }

    private fun cancel(user: String, wallet: Wallet, rightTypePath: String, uuid: String): Response? {
        val item = section(wallet, rightTypePath)?.get(uuid) ?: return refused(404, "unknown item $uuid")
        if (!capable(item, "remove_from_offer")) return refused(409, "the item is not offered")
        openOfferOf(user, uuid)?.cancelled = true
        setStatus(withContents(wallet, item, rightTypePath == "bundles"), "unassigned")
        return Response(200, "{}")
    }

    /** Takes an item back: out of its open offer, or from the user who accepted it. */
    private fun retract(user: String, wallet: Wallet, rightTypePath: String, uuid: String): Response? {
        val item = section(wallet, rightTypePath)?.get(uuid) ?: return refused(404, "unknown item $uuid")
        if (!capable(item, "retract")) return refused(409, "the item can't be retracted")
        val bundle = rightTypePath == "bundles"
        openOfferOf(user, uuid)?.cancelled = true
        offers.values.lastOrNull { it.owner == user && it.itemUuid == uuid && it.acceptedBy != null }?.let { accepted ->
            val holder = wallets.getValue(accepted.acceptedBy!!)
            section(holder, rightTypePath)?.get(uuid)?.let { setStatus(withContents(holder, it, bundle), "retracted") }
        }
        setStatus(withContents(wallet, item, bundle), "unassigned")
        return Response(200, "{}")
    }

    private fun assignToSelf(wallet: Wallet, rightTypePath: String, uuid: String, form: Map<String, String>): Response? {
        val item = section(wallet, rightTypePath)?.get(uuid) ?: return refused(404, "unknown item $uuid")
        if (!capable(item, "assign_self_as_visitor")) return refused(409, "the item can't be assigned")
        if (form["becomes_visitor"] != "1") return refused(400, "becomes_visitor must be 1")
        val visitor = form["chosen_name"] ?: return refused(400, "no chosen_name")
        ageRefusal(item, form["date_of_birth"])?.let { return it }
        setStatus(withContents(wallet, item, rightTypePath == "bundles"), "assigned_to_self", visitor)
        return Response(200, "{}")
    }

    /** A ticket becomes a companion ticket: its type is the companion type the ticket names. */
    private fun convert(wallet: Wallet, uuid: String): Response {
        val item = wallet.tickets[uuid] ?: return refused(404, "unknown ticket $uuid")
        if (!capable(item, "can_convert_to_companion")) return refused(409, "the ticket can't be converted")
        item["type"] = item.remove("companion_type")
        refreshCapabilities(item)
        return Response(200, "{}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun ageRefusal(item: Map<String, Any?>, dateOfBirth: String?): Response? {
        val configuration = item["configuration"] as Map<String, Any?>? ?: return null
        val min = configuration["min_visitor_age"] as Int?
        val max = configuration["max_visitor_age"] as Int?
        if (min == null && max == null) return null
        val age = Period.between(LocalDate.parse(dateOfBirth ?: return refused(400, "no date_of_birth")), LocalDate.now()).years
        return if (age < (min ?: 0) || age > (max ?: Int.MAX_VALUE)) refused(409, "visitor age $age not allowed") else null
    }

    /** Why this user may not accept the offer, in the words the app reads, or null when they may. */
    @Suppress("UNCHECKED_CAST")
    private fun reason(user: String, offer: Offer, items: List<Map<String, Any?>>): String? {
        if (offer.cancelled) return "offer_was_cancelled"
        val tickets = if (offer.bundle) items.drop(1) else items
        val now = Instant.now()
        if (tickets.any { ticket -> (events.getValue(ticket["event_uuid"] as String)["end"] as String?)?.let { Instant.parse(it) < now } == true }) {
            return "event_has_ended"
        }
        val own = wallets.getValue(user)
        val held = listOf("unassigned", "assigned_to_self", "offered")
        if (!offer.bundle && own.tickets.values.any { it["item_status"] in held && it["event_uuid"] == items[0]["event_uuid"] && it["uuid"] != offer.itemUuid }) {
            return "user_already_has_ticket_for_event"
        }
        if (offer.bundle && own.bundles.values.any { it["item_status"] in held && it["type"] == items[0]["type"] && it["uuid"] != offer.itemUuid }) {
            return "user_already_has_similar_bundle"
        }
        return null
    }

    /** The offer and what it holds, as the owner's wallet has them, or null when it is unknown or taken. */
    private fun offered(uuid: String): Pair<Offer, List<MutableMap<String, Any?>>>? {
        val offer = offers[uuid]?.takeIf { it.acceptedBy == null } ?: return null
        val owner = wallets.getValue(offer.owner)
        val item = section(owner, if (offer.bundle) "bundles" else "tickets")!!.getValue(offer.itemUuid)
        return offer to withContents(owner, item, offer.bundle)
    }

    private fun fetchOffer(user: String, uuid: String): Response {
        val (offer, items) = offered(uuid) ?: return refused(404, "unknown offer $uuid")
        val item = items[0]
        val body = mutableMapOf<String, Any?>(
            "right_type" to if (offer.bundle) "ticket_bundle" else "ticket",
            "configuration" to (item["configuration"] ?: mapOf<String, Any?>()),
            "user_may_not_assign_to_self_reason" to reason(user, offer, items),
        )
        if (offer.bundle) {
            body["ticket_bundle_type"] = item["type"]
        } else {
            body["event_uuid"] = item["event_uuid"]
            body["event_name"] = events.getValue(item["event_uuid"] as String)["name"]
            body["ticket_uuid"] = item["uuid"]
            body["ticket_type"] = item["type"]
        }
        return StandInServer.json(200, body)
    }

    /** The offered items move into the accepting user's wallet; the owner keeps them as transferred. */
    private fun accept(user: String, wallet: Wallet, uuid: String, form: Map<String, String>): Response {
        val (offer, items) = offered(uuid) ?: return refused(404, "unknown offer $uuid")
        reason(user, offer, items)?.let { return refused(409, it) }
        if (form["email"].isNullOrEmpty()) return refused(400, "no email")
        val visitor = if (form["becomes_visitor"] == "1") form["chosen_name"] ?: return refused(400, "no chosen_name") else null
        if (visitor != null) ageRefusal(items[0], form["date_of_birth"])?.let { return it }
        val received = items.map { item ->
            json.readValue<MutableMap<String, Any?>>(json.writeValueAsString(item)).also {
                it["ownership_details"] = mapOf("is_owner" to false)
                it.remove("companion_type")
            }
        }
        received.forEach { (if (it === received[0] && offer.bundle) wallet.bundles else wallet.tickets)[it["uuid"] as String] = it }
        setStatus(received, if (visitor != null) "assigned_to_self" else "unassigned", visitor)
        setStatus(items, "transferred")
        offer.acceptedBy = user
        return Response(200, "{}")
    }
}
