// Stand-in for the Xray core (libv2ray's gomobile bindings). The core itself is not rebuilt; this
// does the part it plainly can: a SOCKS5 inbound on 127.0.0.1 at the config's socks inbound port
// whose requests go out directly, as Xray's "freedom" outbound does (honouring its "redirect"),
// byte counts per outbound tag, and an outbound delay timed on a real connection.
package libv2ray

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(level: Long, status: String?): Long
}

object Libv2ray {
    internal const val CONNECT_TIMEOUT_MS = 5000

    @Volatile
    var assetsPath: String? = null
        private set

    @JvmStatic
    fun initCoreEnv(envPath: String?, key: String?) {
        assetsPath = envPath
    }

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler) = CoreController(handler)

    /** Milliseconds taken to connect to the first outbound's server; throws when it can't connect. */
    @JvmStatic
    fun measureOutboundDelay(config: String, url: String): Long {
        val server = outboundServer(JSONObject(config).getJSONArray("outbounds").getJSONObject(0))
            ?: throw IllegalArgumentException("outbound has no server")
        // Only the TCP connect is timed and `url` is ignored, unlike libv2ray, which times a
        // request to `url` made through the outbound.
        val start = System.nanoTime()
        Socket().use { it.connect(server, CONNECT_TIMEOUT_MS) }
        return (System.nanoTime() - start) / 1_000_000
    }

    /** A freedom outbound's redirect, or the first server of a vnext / servers list. */
    internal fun outboundServer(outbound: JSONObject): InetSocketAddress? {
        val settings = outbound.optJSONObject("settings") ?: return null
        settings.optString("redirect").takeIf { it.isNotEmpty() }?.let {
            return InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt())
        }
        val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.optJSONObject(0)
            ?: return null
        return InetSocketAddress(server.getString("address"), server.getInt("port"))
    }
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile
    private var server: ServerSocket? = null
    private var acceptor: Thread? = null
    private val traffic = ConcurrentHashMap<String, AtomicLong>()

    val isRunning: Boolean get() = server != null

    fun startLoop(configJson: String, tunFd: Int) {
        val config = JSONObject(configJson)
        val inbounds = config.getJSONArray("inbounds")
        val socks = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .first { it.optString("protocol") == "socks" }
        val outbound = config.getJSONArray("outbounds").getJSONObject(0)
        val tag = outbound.optString("tag", "proxy")
        val redirect = if (outbound.optString("protocol") == "freedom") Libv2ray.outboundServer(outbound) else null
        val listener = ServerSocket()
        listener.reuseAddress = true
        listener.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), socks.getInt("port")))
        server = listener
        acceptor = thread(isDaemon = true, name = "core-socks-inbound") {
            try {
                while (true) {
                    val client = listener.accept()
                    thread(isDaemon = true) { serve(client, tag, redirect) }
                }
            } catch (e: Exception) {
                // Closed by stopLoop; any other end of the inbound is the core shutting down.
                if (server === listener) {
                    server = null
                    handler.shutdown()
                }
            }
        }
        handler.startup()
        handler.onEmitStatus(0, "socks inbound listening on 127.0.0.1:${listener.localPort}")
    }

    fun stopLoop() {
        val listener = server ?: return
        server = null
        listener.close()
        // The port is free only once the accepting thread has left accept().
        acceptor?.join(1000)
        handler.onEmitStatus(0, "core stopped")
    }

    /** Bytes carried for the tag in that direction ("uplink" / "downlink") since the last query. */
    fun queryStats(tag: String, link: String): Long = traffic["$tag>>>$link"]?.getAndSet(0) ?: 0L

    private fun serve(client: Socket, tag: String, redirect: InetSocketAddress?) = client.use {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        input.readFully(ByteArray(input.readUnsignedByte()))
        output.write(byteArrayOf(5, 0))
        input.readUnsignedByte()
        val command = input.readUnsignedByte()
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            else -> return
        }
        val port = input.readUnsignedShort()
        if (command != 1) return reply(output, 7)
        val upstream = Socket()
        try {
            upstream.connect(redirect ?: InetSocketAddress(host, port), Libv2ray.CONNECT_TIMEOUT_MS)
        } catch (e: Exception) {
            upstream.close()
            return reply(output, 5)
        }
        upstream.use {
            reply(output, 0)
            val down = thread(isDaemon = true) {
                pump(upstream.getInputStream(), output, "$tag>>>downlink")
                runCatching { client.shutdownOutput() }
            }
            pump(input, upstream.getOutputStream(), "$tag>>>uplink")
            runCatching { upstream.shutdownOutput() }
            down.join()
        }
    }

    private fun reply(output: OutputStream, code: Int) = output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

    private fun pump(from: InputStream, to: OutputStream, key: String) {
        val counter = traffic.getOrPut(key) { AtomicLong() }
        val buffer = ByteArray(8192)
        try {
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                to.write(buffer, 0, n)
                to.flush()
                counter.addAndGet(n.toLong())
            }
        } catch (_: Exception) {
        }
    }
}
