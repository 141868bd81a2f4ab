package net.taltenex.android

import android.app.NotificationManager
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** A MainActivity host and a web server on this machine, both ended after each test. */
abstract class HostTest {
    protected val web = LocalHttpServer()
    protected val host = AppHost()

    @After
    fun tearDown() {
        host.stop()
        web.close()
    }
}

/** A node config: the core's SOCKS inbound on socksPort, a freedom outbound redirected to this machine. */
fun vpnConfig(redirectPort: Int, socksPort: Int = AppHost.freePort()) =
    """{"inbounds":[{"tag":"socks","protocol":"socks","port":$socksPort}],""" +
        """"outbounds":[{"tag":"proxy","protocol":"freedom","settings":{"redirect":"127.0.0.1:$redirectPort"}}]}"""

/** Starts the VPN from Dart, grants the dialog and waits until Dart hears how it ended. */
fun AppHost.connect(redirectPort: Int): XRayVpnService? {
    call("startVpn", mapOf("config" to vpnConfig(redirectPort)))
    answerVpnDialog(true)
    pumpUntil(15_000) { "onVpnConnected" in dartCalls || "onVpnDisconnected" in dartCalls }
    return XRayVpnService.instance
}

fun AppHost.notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
