// Stand-in for the portal and the CDN, on this machine: GET serves the files of the data folder by
// path, POST stores the body under its path, where a later GET (or a test) reads it back.
package stubs

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class PortalServer(port: Int, private val data: File) {
    val posted = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            var body: ByteArray? = ByteArray(0)
            if (exchange.requestMethod == "POST") {
                posted[path] = exchange.requestBody.readBytes()
            } else {
                body = posted[path] ?: File(data, path).takeIf { it.isFile }?.readBytes()
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }
}
