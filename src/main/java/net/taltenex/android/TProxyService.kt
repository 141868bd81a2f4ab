/*
 * Turns the constructor settings into a YAML configuration for the native hev-socks5-tunnel
 * library, writes it to the app's files directory and hands its path, with the VPN interface's
 * descriptor, to the native start call. The companion's init block loads the native library before
 * any external function can run. Start and stop both log exceptions instead of throwing them.
 */
package net.taltenex.android

import android.content.Context
import android.os.ParcelFileDescriptor

import java.io.File

class TProxyService(
    private val context: Context,
    private val vpnInterface: ParcelFileDescriptor,
    private val socksPort: Int,
    private val mtu: Int,
    private val ipv4ClientIp: String,
    private val enableIpv6: Boolean = false,
    private val ipv6ClientIp: String = "",
    private val socksUsername: String? = null,
    private val socksPassword: String? = null,
    private val enableMapDns: Boolean = false,
    private val mapDnsServer: String = "1.1.1.1",
    private val tcpTimeoutMs: Int = 60000,
    private val udpTimeoutMs: Int = 30000
) {

    // redactPassword hides the SOCKS password so the config can be logged safely
    private fun buildConfig(redactPassword: Boolean = false): String {
        val sb = StringBuilder()
        sb.appendLine("tunnel:")
        sb.appendLine(" mtu: $mtu")
        sb.appendLine(" ipv4: $ipv4ClientIp")
        // The IPv6 address is written only when the flag is set and an address was given, so
        // enableIpv6 with an empty ipv6ClientIp leaves it out.
        if (enableIpv6 && ipv6ClientIp.isNotEmpty()) {
            sb.appendLine(" ipv6: '$ipv6ClientIp'")
        }
        sb.appendLine("socks5:")
        sb.appendLine(" port: $socksPort")
        sb.appendLine(" address: '127.0.0.1'")
        sb.appendLine(" udp: 'udp'")
        // Credentials are written only when both are non-null; a username without a password gives
        // a socks5 section with no login.
        if (socksUsername != null && socksPassword != null) {
            // Single quotes are doubled as YAML single-quoted scalars require, so a password of
            // it's becomes 'it''s'.
            sb.appendLine(" username: '${socksUsername.replace("'", "''")}'")
            val password = if (redactPassword) "***" else socksPassword.replace("'", "''")
            sb.appendLine(" password: '$password'")
        }
        if (enableMapDns) {
            sb.appendLine("mapdns:")
            sb.appendLine(" address: $mapDnsServer")
            sb.appendLine(" port: 53")
            sb.appendLine(" network: 240.0.0.0")
            sb.appendLine(" netmask: 240.0.0.0")
            sb.appendLine(" cache-size: 10000")
        }
        sb.appendLine("misc:")
        sb.appendLine(" tcp-read-write-timeout: $tcpTimeoutMs")
        sb.appendLine(" udp-read-write-timeout: $udpTimeoutMs")
        sb.appendLine(" log-level: warn")
        return sb.toString()
    }

    /** False when the config could not be written or the tunnel did not start. */
    fun startTun2Socks(): Boolean {
        // The unredacted text goes to disk, and a second, redacted build is made only for the log.
        val configContent = buildConfig()
        VpnFileLogger.i(TAG, "hev-socks5-tunnel 配置:\n${buildConfig(redactPassword = true)}")

        return try {
            val configFile = File(context.filesDir, "hev-socks5-tunnel.yaml")
            // writeText replaces any earlier file, so each start uses the current settings.
            configFile.writeText(configContent)
            // The call counts as a success once it returns without throwing, because no native
            // result is checked.
            TProxyStartService(configFile.absolutePath, vpnInterface.fd)
            true
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "hev-socks5-tunnel启动异常: ${e.message}", e)
            false
        }
    }

    fun stopTun2Socks() {
        try {
            VpnFileLogger.i(TAG, "TProxyStopService...")
            // Failures are only logged, so callers get no signal that stopping failed.
            TProxyStopService()
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "hev-socks5-tunnel停止异常", e)
        }
    }

    companion object {
        private const val TAG = "TProxyService"

        /**
         * This runs when the companion is first initialized, so the library is loaded before
         * either external call is made.
         */
        init {
            System.loadLibrary("hev-socks5-tunnel")
        }

        // JNI external functions for hev-socks5-tunnel
        @JvmStatic
        private external fun TProxyStartService(configPath: String, fd: Int)

        @JvmStatic
        private external fun TProxyStopService()

        @JvmStatic
        private external fun TProxyGetStats(): LongArray?
    }
}
