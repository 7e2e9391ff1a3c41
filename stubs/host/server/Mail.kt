// Stand-in for the mail server (part of the server stand-in for servers that can't be had here): creating a
// mail address for the signed-in user sends a code to it (into the outbox the start's `@outbox` shows), and
// verifying with that code adds the address to the user's account.
package host.server

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Mail : StandInServer.Handler {
    class Sent(val emailId: String, val userId: String, val to: String, val code: String)

    /** Every mail sent, last one last. */
    val outbox: MutableList<Sent> = java.util.Collections.synchronizedList(mutableListOf())

    private val pending = ConcurrentHashMap<String, Sent>()
    private val random = SecureRandom()

    override fun handle(request: StandInServer.Request): StandInServer.Response? {
        val verify = Regex("/v1/mails/([^/]+)/verify").matchEntire(request.path)
        if (!(request.method == "POST" && request.path == "/v1/mails") && !(request.method == "PUT" && verify != null)) return null
        val account = Accounts.userOf(request.bearer) ?: return StandInServer.json(401, mapOf("error" to "not signed in"))
        val body = StandInServer.readJson(request.text)
        if (verify == null) {
            val to = body["email"] as? String ?: return StandInServer.json(400, mapOf("error" to "no email"))
            val sent = Sent(UUID.randomUUID().toString(), account.organizationUserId, to, "%06d".format(random.nextInt(1_000_000)))
            pending[sent.emailId] = sent
            outbox.add(sent)
            return StandInServer.json(201, mapOf("emailId" to sent.emailId))
        }
        val sent = pending[verify.groupValues[1]]?.takeIf { it.userId == account.organizationUserId }
            ?: return StandInServer.json(404, mapOf("error" to "no such mail"))
        if (body["code"] != sent.code) return StandInServer.json(400, mapOf("error" to "wrong code"))
        pending.remove(sent.emailId)
        if (sent.to !in account.emails) account.emails.add(sent.to)
        return StandInServer.json(200, mapOf("siipId" to account.organizationUserId))
    }

    /** The last mail sent, as the start's `@outbox` prints it. */
    fun last(): String = outbox.lastOrNull()?.let { "mail to ${it.to}: code ${it.code}" } ?: "outbox empty"
}
