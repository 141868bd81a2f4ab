package app.download

import android.util.Log

class DownloadRetryCoroutine(private val owner: BackgroundDownloader, private val url: String, private val mode: Int) {

    suspend fun retry() {
        // Up to five attempts; a null session or a thrown exception counts as a failure.
        repeat(5) { attempt ->
            var success = false
            try {
                if (owner.session != null) {
                    val m = T0.G_2.a()
                    val dispatcher: a1.e = T0.U_2.a
                    T0.G_2.s(FetchCoroutine(owner, url, mode, m), Y0.q_2.a)
                    success = m.h()
                }
            } catch (e: Exception) {
                Log.v("BackgroundDownloader", "Exception in handleIntent: $e")
            }
            if (success) return
            // Exponential backoff before the next attempt.
            val backoffMs = 100L * (1 shl attempt)
            // backoffMs runs 100, 200, 400, 800, 1600 and is used after the fifth failure too.
            T0.N_2.b(backoffMs)
        }
    }
}
