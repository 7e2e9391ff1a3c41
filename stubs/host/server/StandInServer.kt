// Stand-in for the app's servers (Keycloak, onboarding, mail, user and ticketing can't be had here): one
// small HTTP server on loopback, its state in memory. Each part registers a handler under its path prefix;
// the base URLs point at it when the setting SERVER_URL_PROPERTY is set (the start and the tests set it).
package host.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object StandInServer {
    /** The setting read where the app forms its base URLs: the server's URL, without a trailing slash. */
    const val SERVER_URL_PROPERTY = "siip.server.url"

    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val text: String get() = body.decodeToString()
        fun form(): Map<String, String> = parseQuery(text)

        /** The parts of a multipart/form-data body by name, each part's bytes as sent. */
        fun parts(): Map<String, ByteArray> {
            val boundary = headers["content-type"]?.substringAfter("boundary=", "")?.trim('"') ?: return emptyMap()
            return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }
                .associate { part ->
                    val head = part.removePrefix("\r\n").substringBefore("\r\n\r\n")
                    head.substringAfter("name=\"").substringBefore('"') to
                        part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                }
        }
    }

    class Response(val status: Int, val body: ByteArray, val contentType: String = "application/json") {
        constructor(status: Int, body: String, contentType: String = "application/json") :
            this(status, body.encodeToByteArray(), contentType)
    }

    /** A JSON reply of [value] (maps, lists, strings, numbers). */
    fun json(status: Int, value: Any?) = Response(status, mapper.writeValueAsString(value))

    /** Reads a JSON body as a map. */
    fun readJson(text: String): Map<String, Any?> = mapper.readValue(text, Map::class.java) as Map<String, Any?>

    private val mapper = com.fasterxml.jackson.databind.ObjectMapper()

    fun interface Handler {
        /** Answers a request under the handler's prefix, or null when it has no such endpoint (404). */
        fun handle(request: Request): Response?
    }

    private val handlers = linkedMapOf<String, Handler>()
    private var server: HttpServer? = null

    @Synchronized
    fun register(prefix: String, handler: Handler) {
        handlers[prefix.trimEnd('/')] = handler
    }

    /** Starts the server once on a free loopback port, sets the setting, and returns its URL. */
    @Synchronized
    fun start(): String {
        server?.let { return System.getProperty(SERVER_URL_PROPERTY) }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val prefix = handlers.keys.firstOrNull { path == it || path.startsWith("$it/") }
            val request = Request(
                exchange.requestMethod,
                prefix?.let { path.removePrefix(it) } ?: path,
                parseQuery(exchange.requestURI.rawQuery ?: ""),
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
                exchange.requestBody.readBytes(),
            )
            val response = try {
                prefix?.let { handlers[it]!!.handle(request) } ?: Response(404, """{"error":"not found"}""")
            } catch (e: Exception) {
                Response(500, """{"error":"${e.javaClass.simpleName}"}""")
            }
            exchange.responseHeaders.add("Content-Type", response.contentType)
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            exchange.responseBody.use { it.write(response.body) }
        }
        http.start()
        server = http
        val url = "http://127.0.0.1:${http.address.port}"
        System.setProperty(SERVER_URL_PROPERTY, url)
        return url
    }

    private fun parseQuery(query: String): Map<String, String> =
        query.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
