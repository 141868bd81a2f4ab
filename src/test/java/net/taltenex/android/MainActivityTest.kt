package net.taltenex.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : HostTest() {
    @Test
    fun stateQueryAnswersTheServiceStateAndUpdatesTheFlow() {
        assertEquals(false, host.call("getVpnStatus").value)
        host.connect(web.port)
        host.activity.vpnStatusFlow.value = false
        assertEquals(true, host.call("getVpnStatus").value)
        assertTrue(host.activity.vpnStatusFlow.value)
    }

    @Test
    fun startWithPermissionGrantedConnectsAndTellsDart() {
        val service = host.connect(web.port)
        assertEquals(XRayVpnService.XRayState.CONNECTED, service?.currentState?.get())
        assertEquals(listOf("onVpnConnected"), host.dartCalls)
        assertTrue(host.activity.vpnStatusFlow.value)
    }

    @Test
    fun startWithPermissionDeniedAnswersPermissionDenied() {
        val reply = host.call("startVpn", mapOf("config" to vpnConfig(web.port)))
        host.answerVpnDialog(false)
        assertEquals("PERMISSION_DENIED", reply.code)
        assertEquals(null, host.activity.pendingRequest)
        assertEquals(null, XRayVpnService.instance)
    }

    @Test
    fun startWithoutConfigAnswersUnknownError() {
        assertEquals("UNKNOWN_ERROR", host.call("startVpn", emptyMap<String, Any>()).code)
    }

    @Test
    fun stopFromDartDisconnectsAndTellsDart() {
        val service = host.connect(web.port)!!
        assertEquals(true, host.call("stopVpn").value)
        host.pumpUntil(2000) { "onVpnDisconnected" in host.dartCalls }
        assertEquals(XRayVpnService.XRayState.DISCONNECTED, service.currentState.get())
        assertEquals(listOf("onVpnConnected", "onVpnDisconnected"), host.dartCalls)
        assertFalse(XRayServiceManager.isRunning())
    }

    @Test
    fun trafficStatsCountTheCoreBytesAndReuseTheCacheForACallTooSoon() {
        val service = host.connect(web.port)!!
        @Suppress("UNCHECKED_CAST")
        val first = host.call("getTrafficStats").value as Map<String, Long>
        assertTrue(first.getValue("uploadTotal") > 0 && first.getValue("downloadTotal") > 0)
        kotlinx.coroutines.runBlocking { service.testHttpConnection() }
        assertEquals(first, host.call("getTrafficStats").value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        @Suppress("UNCHECKED_CAST")
        val later = host.call("getTrafficStats").value as Map<String, Long>
        assertTrue(later.getValue("uploadTotal") > first.getValue("uploadTotal"))
    }

    @Test
    fun resumeSyncTellsDartOnlyOnAMismatch() {
        host.activity.vpnStatusFlow.value = true
        host.activityController.pause().resume()
        host.pump(0)
        host.activityController.pause().resume()
        host.pump(0)
        assertEquals(listOf("onVpnDisconnected"), host.dartCalls)
        assertFalse(host.activity.vpnStatusFlow.value)
    }

    @Test
    fun switchNodeIntentTellsDart() {
        host.activityController.newIntent(Intent(host.app, MainActivity::class.java).setAction("ACTION_SWITCH_NODE_CLICKED"))
        assertEquals(listOf("onSwitchNodeClicked"), host.dartCalls)
    }

    @Test
    fun appListIsSortedByNameAndItsPermissionIsChecked() {
        listOf("zeta.app" to "Zeta", "alpha.app" to "Alpha").forEach { (name, label) ->
            shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
        }
        @Suppress("UNCHECKED_CAST")
        val apps = host.call("getInstalledApps").value as List<Map<String, String>>
        assertEquals(listOf("Alpha", "TalteNex", "Zeta"), apps.map { it["appName"] })
        assertEquals(false, host.call("checkAppListPermission").value)
        shadowOf(host.app).grantPermissions("android.permission.QUERY_ALL_PACKAGES")
        assertEquals(true, host.call("checkAppListPermission").value)
    }

    @Test
    fun logSaveCopiesTheLoggerFileOrAnswersSaveFailed() {
        VpnFileLogger.i("Test", "line to save")
        val saved = File(host.call("saveLogFile").value as String)
        assertTrue(saved.readText().contains("line to save"))
        assertNotEquals(VpnFileLogger.logFile, saved)
        VpnFileLogger.logFile!!.delete()
        assertEquals("SAVE_FAILED", host.call("saveLogFile").code)
    }

    @Test
    fun batchStartAnswersItsErrors() {
        assertEquals("NotSupported", host.call("startBatchTest", mapOf("useCacheFile" to false)).code)
        assertEquals("FILE_NOT_FOUND", host.call("startBatchTest", mapOf("useCacheFile" to true)).code)
        assertEquals("START_FAILED", host.call("startBatchTest", mapOf("useCacheFile" to "yes")).code)
    }
}
