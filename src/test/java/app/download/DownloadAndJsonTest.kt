package app.download

import android.content.Intent
import android.net.Uri
import android.view.View
import app.json.JsonPoolConfig
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.json.Json
import libv2ray.CoreController
import net.taltenex.android.AppHost
import net.taltenex.android.LocalHttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadAndJsonTest {
    private fun downloadThroughMainActivity(failing: Boolean, expectedRequests: Int) = LocalHttpServer().use { web ->
        web.failing = failing
        val host = AppHost()
        val url = Uri.parse("http://127.0.0.1:${web.port}/file.bin")
        host.activityController.newIntent(Intent(BackgroundDownloader.ACTION_DOWNLOAD, url))
        host.pumpUntil(10_000) { web.requests.get() >= expectedRequests }
        host.pump(2000)
        assertEquals(expectedRequests, web.requests.get())
        host.stop()
    }

    @Test
    fun downloadIntentFetchesTheUrlOnce() = downloadThroughMainActivity(failing = false, expectedRequests = 1)

    @Test
    fun failingDownloadIsTriedFiveTimes() = downloadThroughMainActivity(failing = true, expectedRequests = 5)

    @Test
    fun decodersBuildThroughTheirSeenMaskConstructors() {
        val json = Json { ignoreUnknownKeys = true }
        assertEquals("Notification(title='T', body='B')", json.decodeFromString(NotificationSerializer, """{"title":"T","body":"B"}""").toString())
        assertThrows(MissingFieldException::class.java) { json.decodeFromString(NotificationSerializer, """{"title":"T"}""") }

        val timeout = json.decodeFromString(ConfigSerializer, """{"startTime":1,"endTime":2,"timeout":null,"settings":{"connect":500}}""")
        assertEquals(listOf(1L, 2L, null, 500L), listOf(timeout.startTime, timeout.endTime, timeout.timeout, timeout.settings.timeouts["connect"]))
        assertThrows(MissingFieldException::class.java) { json.decodeFromString(ConfigSerializer, """{"startTime":1,"endTime":2,"timeout":3}""") }

        val n = """{"title":"t","body":"b"}"""
        val config = """{"running":$n,"complete":$n,"error":null,"paused":null,"cancelled":null,"progressBar":true,"tapOpensFile":false"""
        assertEquals(
            "NotificationConfig(running=Notification(title='t', body='b'), complete=Notification(title='t', body='b'), error=null, " +
                "paused=null, progressBar=true, tapOpensFile=false, groupNotificationId=g)",
            json.decodeFromString(NotificationConfigSerializer, "$config,\"groupNotificationId\":\"g\"}").toString()
        )
        assertThrows(MissingFieldException::class.java) { json.decodeFromString(NotificationConfigSerializer, "$config}") }
    }

    @Test
    fun sortComparatorKinds() {
        assertTrue(SortComparator(0).compare(SortEntry(null), SortEntry("a")) < 0)
        assertTrue(SortComparator(0).compare(SortEntry("b"), SortEntry("a")) > 0)
        assertTrue(SortComparator(1).compare(m1.h(1), m1.h(2)) < 0)
        val context = RuntimeEnvironment.getApplication()
        val (high, low) = listOf(10, 40).map { top -> View(context).apply { layout(0, top, 10, top + 5) } }
        assertEquals(-30, SortComparator(2).compare(high, low))
    }

    @Test
    fun jsonPoolConfigReadsItsProperty() {
        System.setProperty("kotlinx.serialization.json.pool.size", "1234")
        assertEquals(1234, JsonPoolConfig.poolSize)
    }

    @Test
    fun lazyProviderKinds() {
        assertEquals("Updates", (LazyProvider(0).invoke() as SectionGroup).title)
        assertTrue(LazyProvider(1).invoke() is CoreController)
    }
}
