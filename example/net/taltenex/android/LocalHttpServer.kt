/*
 * Serves HTTP on a loopback port the system picks. One handler answers every path on the server's
 * own thread and counts each request. The status depends first on failing, then on the path.
 */
package net.taltenex.android

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * A web server on this machine for the runs: the probe pages answer as the real ones do (204 for
 * generate_204, "Success" for hotspot-detect), any other path 200, or 500 for all while `failing`.
 */
class LocalHttpServer : AutoCloseable {
    /**
     * Counts every request, failing ones included; it is atomic because the handler increments it
     * on the server's thread.
     */
    val requests = AtomicInteger()
    /**
     * Volatile, so a change made on another thread is seen by the handler at its next request.
     */
    @Volatile
    var failing = false
    /**
     * Port 0 lets the system choose a free port; the port property reads it back from the bound
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            val path = exchange.requestURI.path
            val (code, body) = when {
                failing -> 500 to "failing"
                path.endsWith("generate_204") -> 204 to ""
                path.contains("hotspot-detect") -> 200 to "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>"
                else -> 200 to "ok"
            }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, as a 204 needs; otherwise the
            // exact byte length is sent.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /**
     * stop(0) closes at once without waiting for exchanges in progress.
     */
    override fun close() = server.stop(0)
}
