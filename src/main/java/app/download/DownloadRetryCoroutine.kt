/*
 * Retries a download fetch up to five times with doubling waits between failed attempts, reporting
 * whether any attempt succeeded.
 */
package app.download

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class DownloadRetryCoroutine(private val owner: BackgroundDownloader, private val url: String, private val mode: Int) {

    /** True once an attempt succeeds; false when all five failed. */
    suspend fun retry(): Boolean {
        repeat(5) { attempt ->
            var success = false
            try {
                // Without a session the attempt counts as failed but still waits out its backoff.
                if (owner.session != null) {
                    val fetched = CompletableDeferred<Boolean>()
                    withContext(Dispatchers.Default, FetchCoroutine(owner, url, mode, fetched))
                    success = fetched.await()
                }
            } catch (e: Exception) {
                Log.v("BackgroundDownloader", "Exception in handleIntent: $e")
            }
            if (success) return true
            // Exponential backoff before the next attempt.
            val backoffMs = 100L * (1 shl attempt)
            delay(backoffMs)
        }
        return false
    }
}
