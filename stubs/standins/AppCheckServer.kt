// Stands in for the App Check token exchange server: over HTTP on 127.0.0.1 it answers the three
// exchange paths with a token made from the request (path, cert header, body) and its ttl, or,
// when the test sets a status, with that status and an error JSON body.
package standins

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import org.json.JSONObject

class AppCheckServer : Closeable {
    @JvmField var status = 200
    @JvmField var ttl = "3600s"
    @JvmField var sendToken = true
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @JvmField val baseUrl = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/v1/projects/") { exchange ->
            val request = exchange.requestURI.path.substringAfter("/v1/projects/") + "?" + exchange.requestURI.query
            // The token simply echoes the path, query, cert header and body, unlike the real App
            // Check exchange, which returns a signed JWT.
            val token = request + "|" + exchange.requestHeaders.getFirst("X-Android-Cert") + "|" + exchange.requestBody.readBytes().decodeToString()
            val reply = if (status != 200) JSONObject().put("error", JSONObject().put("code", status).put("message", "refused"))
            else JSONObject().put("token", if (sendToken) token else null).put("ttl", ttl)
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
