// Stand-in for the two servers the app calls, which can't be had here: the web site
// (https://www.app-site.example: GET /app-version) and the session server
// (https://session-server.example: POST /logout, POST /cleanup-session). Serves both on loopback.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StubServer(private val apkVersion: String) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Paths asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Sessions (their `Cookie` headers) that /logout ended and whose data /cleanup-session cleared. */
    val endedSessions = CopyOnWriteArrayList<String>()
    val clearedSessions = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange -> answer(exchange, 404, "Not found") }
        server.createContext("/app-version") { exchange ->
            val json = JSONObject().put("version", apkVersion).put("apkUrl", "$url/zenvalix.apk")
            answer(exchange, 200, json.toString())
        }
        server.createContext("/logout") { exchange ->
            session(exchange)?.let { endedSessions.add(it) }
            answer(exchange, 200, "")
        }
        server.createContext("/cleanup-session") { exchange ->
            session(exchange)?.let { clearedSessions.add(it) }
            answer(exchange, 200, "")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun session(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Cookie")?.takeIf { exchange.requestMethod == "POST" && it.isNotBlank() }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
    }
}
