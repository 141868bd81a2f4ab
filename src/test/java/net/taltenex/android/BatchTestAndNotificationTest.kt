package net.taltenex.android

import android.app.NotificationManager
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatchTestAndNotificationTest : HostTest() {
    private fun node(id: String, port: Int) = """{"id":"$id","name":"$id","configJson":""" +
        """"{\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":$port}]}}]}"}"""

    private fun cache(text: String) = File(host.activity.cacheDir, "batch_test_cache.json").writeText(text)

    private fun completions(): List<Any?> {
        host.pumpUntil(8000) { host.events["batch_test_complete_stream"] != null }
        host.pump(300)
        return host.events["batch_test_complete_stream"].orEmpty().map { (it as Map<*, *>)["reason"] }
    }

    private fun startListening() {
        host.listen(MainActivity.PROGRESS_STREAM)
        host.listen(MainActivity.COMPLETE_STREAM)
    }

    @Test
    fun batchRunReportsEachNodeDelayAndCompletes() {
        startListening()
        cache("[${node("a", web.port)},${node("b", web.port)},${node("c", AppHost.freePort())}]")
        assertEquals(true, host.call("startBatchTest", mapOf("useCacheFile" to true, "localizedStrings" to mapOf("batch_title" to "Nodes"))).value)
        assertEquals(listOf("Completed"), completions())
        val delays = host.events.getValue(MainActivity.PROGRESS_STREAM)
            .flatMap { (it as Map<*, *>)["results"] as List<*> }
            .associate { (it as Map<*, *>)["serverId"] to it["delay"] as Long }
        assertEquals(setOf("a", "b", "c"), delays.keys)
        assertTrue(delays.getValue("a") >= 0 && delays.getValue("b") >= 0)
        assertEquals(-1L, delays["c"])
        assertEquals(3, (host.events.getValue(MainActivity.PROGRESS_STREAM).last() as Map<*, *>)["total"])
    }

    @Test
    fun missingEmptyOrUnparsableFileEndsAsInvalid() {
        startListening()
        for (text in listOf(null, "[]", "{not json")) {
            host.events.clear()
            val path = File(host.app.cacheDir, "nodes.json").apply { delete(); text?.let { writeText(it) } }.absolutePath
            XRayBatchTestService.startTest(host.app, path)
            assertEquals(listOf("Empty or invalid config file"), completions())
        }
    }

    @Test
    fun stopMidRunEndsAsUserStopped() {
        startListening()
        cache("[${node("a", web.port)}]")
        host.call("startBatchTest", mapOf("useCacheFile" to true))
        host.call("stopBatchTest")
        // A stop that lands while the file is read also ends the loading coroutine as "Cancelled".
        val reasons = completions()
        assertTrue(reasons.toString(), "User stopped" in reasons && "Completed" !in reasons)
    }

    @Test
    fun stopWithNoRunIsAPlainStart() {
        startListening()
        assertEquals(true, host.call("stopBatchTest").value)
        assertEquals(listOf("User stopped"), completions())
    }

    @Test
    fun secondStartWhileRunningIsIgnored() {
        startListening()
        cache("[${node("a", web.port)},${node("b", web.port)}]")
        host.call("startBatchTest", mapOf("useCacheFile" to true))
        host.call("startBatchTest", mapOf("useCacheFile" to true))
        assertEquals(listOf("Completed"), completions())
    }

    @Test
    fun alertCommandPostsInTheCategoryIdAndFallsBackOnUnknownNames() {
        val manager = host.app.getSystemService(NotificationManager::class.java)
        fun show(type: String, category: String) {
            val intent = Intent(host.app, NotificationService::class.java).setAction(NotificationService.ACTION_SHOW_NOTIFICATION)
                .putExtra(NotificationService.EXTRA_MESSAGE, "$type/$category")
                .putExtra(NotificationService.EXTRA_TYPE, type)
                .putExtra(NotificationService.EXTRA_CATEGORY, category)
            val service = Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1).get()
            assertEquals(false, shadowOf(service).isForegroundStopped)
        }
        show("WARNING", "BATCH_ERROR")
        show("error", "NOPE")
        assertEquals("WARNING/BATCH_ERROR", shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID_BATCH_ERROR).extras.getString("android.text"))
        val fallback = shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID_VPN_ERROR)
        assertEquals("error/NOPE", fallback.extras.getString("android.text"))
        assertEquals("err", fallback.category)
    }

    @Test
    fun notificationChannelsGetTheirSettings() {
        NotificationService::class.java.getDeclaredField("initializedChannels").apply { isAccessible = true }
            .let { (it.get(null) as MutableSet<*>).clear() }
        NotificationService.createAllNotificationChannels(host.app)
        val manager = host.app.getSystemService(NotificationManager::class.java)!!
        val alerts = manager.getNotificationChannel(NotificationService.CHANNEL_ID_ALERTS)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.importance)
        assertTrue(alerts.canShowBadge() && alerts.shouldVibrate() && alerts.sound != null)
        val vpn = manager.getNotificationChannel(NotificationService.CHANNEL_ID_VPN)
        assertTrue(!vpn.canShowBadge() && !vpn.shouldVibrate() && vpn.sound == null)
    }
}
