/*
 * Starts work from intents and defines small coroutine bodies. BackgroundDownloader accepts an
 * ACTION_DOWNLOAD intent and launches a DownloadRetryCoroutine on its own IO scope. FetchCoroutine
 * makes one request through the downloader's session proxy and reports the outcome through a
 * CompletableDeferred. ChannelDrain and its subclasses empty a shared channel until it closes, and
 * the remaining classes only hold values.
 */
package app.download

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/** Runs the downloads that intents ask for: ACTION_DOWNLOAD with the URL as data. */
class BackgroundDownloader {
    companion object {
        const val ACTION_DOWNLOAD = "app.download.DOWNLOAD"
        const val EXTRA_MODE = "mode"
    }

    /** The proxy every fetch goes through; null stops all fetches. */
    @Volatile
    var session: Proxy? = Proxy.NO_PROXY

    /**
     * A SupervisorJob keeps one failed download from cancelling the others launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun handleIntent(intent: Intent): Boolean {
        val url = intent.dataString
        // Any other action, or an intent with no data, is left alone and answered with false.
        if (intent.action != ACTION_DOWNLOAD || url == null) return false
        // The mode extra defaults to 0 when absent; the method returns as soon as the work is
        // launched.
        scope.launch { DownloadRetryCoroutine(this@BackgroundDownloader, url, intent.getIntExtra(EXTRA_MODE, 0)).retry() }
        return true
    }
}

/** One fetch of the URL through the owner's session; completes `done` with whether it answered 2xx. */
class FetchCoroutine(
    private val owner: BackgroundDownloader,
    private val url: String,
    private val mode: Int,
    private val done: CompletableDeferred<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The session is read once per fetch, so a change applies to the next fetch, not to one
        // already connecting.
        val connection = URL(url).openConnection(owner.session) as HttpURLConnection
        try {
            // Reading responseCode sends the request; only 200 through 299 count as success, and
            // only then is the body read to its end and dropped.
            val ok = connection.responseCode in 200..299
            if (ok) connection.inputStream.use { it.readBytes() }
            done.complete(ok)
        } finally {
            // Runs even when the request throws; that exception then leaves invoke, and done is
            // left as it was.
            connection.disconnect()
        }
    }
}

/** Receives and drops every element of its channel until the channel is closed. */
open class ChannelDrain(private val channel: ReceiveChannel<*>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The loop suspends between elements and ends only when the channel is closed; the scope
        // parameter is unused.
        for (element in channel) Unit
    }
}

class EventsCollector : ChannelDrain(EventBus.events)
class CommandsCollector : ChannelDrain(EventBus.commands)
class UpdatesCollector : ChannelDrain(SyncChannels.updates)
class SignalsCollector : ChannelDrain(SyncChannels.signals)

/** Handler of ChannelHolder.channel; the files give it no method. */
class ChannelHandler : MethodChannel.MethodCallHandler {
    /**
     * Every call on that channel is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = result.notImplemented()
}

class SortEntry(@JvmField val sortKey: Comparable<*>?)

class SectionCallback(val kind: Int)

class SectionGroup(val title: String, val first: SectionCallback, val second: SectionCallback)
