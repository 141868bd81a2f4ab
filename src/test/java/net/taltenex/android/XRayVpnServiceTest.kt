/*
 * Robolectric tests that drive XRayVpnService through the `host` and `web` fixtures inherited from
 * HostTest. Each test connects with a config aimed at the local web server's port, or at a free
 * port with no listener. It then checks the service state, the foreground notification, the
 * entries in `host.dartCalls` and the request count that `web` recorded. Probe results, switch
 * outcomes and stops arrive asynchronously, so the tests wait with `host.pump` or `host.pumpUntil`
 * rather than asserting straight after a call.
 */
package net.taltenex.android

import android.os.Looper
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XRayVpnServiceTest : HostTest() {
    /**
     * `runBlocking` waits for the suspend probe, so a test can assert its Boolean result on the
     * test thread.
     */
    private fun XRayVpnService.probe(url: String) = runBlocking { testSingleUrlConnection(url) }

    @Test
    fun connectRunsTheProbesThroughTheCoreAndShowsTheConnectedNotification() {
        val service = host.connect(web.port)!!
        assertEquals(XRayVpnService.XRayState.CONNECTED, service.currentState.get())
        // At least one request reached the local web server while connecting.
        assertTrue(web.requests.get() >= 1)
        assertEquals(NotificationService.NOTIFICATION_ID_VPN_FOREGROUND, shadowOf(service).lastForegroundNotificationId)
        val buttons = shadowOf(service).lastForegroundNotification.actions.map { it.title.toString() }
        // The actions are compared as a list, so their order is part of what is checked.
        assertEquals(listOf("Disconnect", "Switch Node"), buttons)
    }

    @Test
    fun connectFailsWhenEveryProbeFailsAndPostsAnAlertThatALaterConnectClears() {
        val alert = { host.notifications().any { it.extras.getString("android.text") == "VPN connection failed" } }
        // A free port has no listener, so every probe made while connecting fails.
        host.connect(AppHost.freePort())
        assertEquals(listOf("onVpnDisconnected"), host.dartCalls)
        assertFalse(XRayServiceManager.isRunning())
        // The alert is checked only after `pump(100)`, because it is posted after the failure
        // rather than during `connect`.
        host.pump(100)
        assertTrue(alert())
        host.dartCalls.clear()
        host.connect(web.port)
        assertFalse(alert())
    }

    @Test
    fun stopFromTheNotificationAndFromTheCoreShutdown() {
        host.connect(web.port)
        host.tapNotificationAction("Disconnect")
        host.pumpUntil(3000) { "onVpnDisconnected" in host.dartCalls }
        assertFalse(XRayVpnService.isConnected())
        // Clearing `dartCalls` matters here: the first stop already added "onVpnDisconnected",
        // which would otherwise satisfy the next `pumpUntil` at once.
        host.dartCalls.clear()
        val service = host.connect(web.port)!!
        // Calling the core callback's shutdown directly plays the core ending on its own. It
        // returns 0, and the service must then reach DISCONNECTED and stop the manager.
        assertEquals(0L, XRayServiceManager.CoreCallback().shutdown())
        host.pumpUntil(3000) { "onVpnDisconnected" in host.dartCalls }
        assertEquals(XRayVpnService.XRayState.DISCONNECTED, service.currentState.get())
        assertFalse(XRayServiceManager.isRunning())
    }

    @Test
    fun screenOffPausesAndScreenOnResumesTrafficStats() {
        val service = host.connect(web.port)!!
        assertTrue(service.isTrafficStatsRunning)
        host.screen(false)
        assertFalse(service.isTrafficStatsRunning)
        // Advances the main Looper's clock by 4 s while the screen is off, so tasks posted in that
        // window run before the screen comes back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        host.screen(true)
        assertTrue(service.isTrafficStatsRunning)
    }

    @Test
    fun switchNodeThatComesBackStaysInTheBackground() {
        val service = host.connect(web.port)!!
        // The wait below needs a request newer than `requestsBefore` and the state back at
        // CONNECTED. This keeps the first connect's probes from satisfying it.
        val requestsBefore = web.requests.get()
        host.call("switchNode", mapOf("config" to vpnConfig(web.port)))
        assertTrue(host.pumpUntil(5000) { web.requests.get() > requestsBefore && service.currentState.get() == XRayVpnService.XRayState.CONNECTED })
        // A further second of pumping shows the state stays CONNECTED and that a switch which
        // comes back sends no "onSwitchNodeClicked".
        host.pump(1000)
        assertEquals(XRayVpnService.XRayState.CONNECTED, service.currentState.get())
        assertFalse("onSwitchNodeClicked" in host.dartCalls)
    }

    @Test
    fun switchNodeThatTimesOutOpensMainActivity() {
        val service = host.connect(web.port)!!
        host.call("switchNode", mapOf("config" to vpnConfig(AppHost.freePort())))
        // Allows up to 12 s for the switch toward a port with no listener to give up. Afterwards
        // the state is left at CONNECTING.
        assertTrue(host.pumpUntil(12_000) { "onSwitchNodeClicked" in host.dartCalls })
        assertEquals(XRayVpnService.XRayState.CONNECTING, service.currentState.get())
    }

    @Test
    fun probeRules() {
        val service = host.connect(web.port)!!
        // A generate_204 URL and captive.apple.com's hotspot-detect page pass, another
        // captive.apple.com path fails, and an ordinary page passes while `web` answers.
        assertTrue(service.probe("http://connectivitycheck.gstatic.com/generate_204"))
        assertTrue(service.probe("http://captive.apple.com/hotspot-detect.html"))
        assertFalse(service.probe("http://captive.apple.com/other"))
        assertTrue(service.probe("http://example.com/page"))
        // With `web.failing` set, both the generate_204 URL and the ordinary page fail.
        web.failing = true
        assertFalse(service.probe("http://connectivitycheck.gstatic.com/generate_204"))
        assertFalse(service.probe("http://example.com/page"))
    }

    @Test
    fun probeThatGetsNoAnswerTimesOut() {
        // The listener accepts connections and keeps them open in `held`, but never reads or
        // answers. The daemon loop ends quietly once `use` closes the socket.
        ServerSocket(0).use { silent ->
            val held = java.util.Collections.synchronizedList(mutableListOf<java.net.Socket>())
            thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
            val service = host.connect(web.port)!!
            // `vpnConfig` gets the silent listener's port and `service.socksPort`.
            host.call("switchNode", mapOf("config" to vpnConfig(silent.localPort, service.socksPort)))
            assertTrue(host.pumpUntil(5000) { held.isNotEmpty() })
            val start = System.currentTimeMillis()
            assertFalse(service.probe("http://example.com/page"))
            // A probe that gets no answer fails, and only after at least 3000 ms.
            assertTrue(System.currentTimeMillis() - start >= 3000)
        }
    }
}
