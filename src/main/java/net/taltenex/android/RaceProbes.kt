/*
 * Launches one IO coroutine for each entry in XRayVpnService.PROBE_URLS, and each one runs
 * probeUrl with the shared deferred and failure counter. The function then suspends until the
 * first success or the all-failed signal completes the deferred, and cancels the probes that are
 * still running.
 */
package net.taltenex.android

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 并发去竞速
internal suspend fun CoroutineScope.raceProbes(
    deferred: CompletableDeferred<Boolean>,
    service: XRayVpnService,
    raceStartTime: Long,
    failCount: AtomicInteger,
    urlCount: Int
): Boolean {
    val probeJobs = mutableListOf<Job>()
    XRayVpnService.PROBE_URLS.forEach { url ->
        probeJobs.add(launch(Dispatchers.IO) {
            probeUrl(service, url, raceStartTime, deferred, failCount, urlCount)
        })
    }
    val result = deferred.await() // 等待最快成功或全部失败
    // Cancelled probes end in probeUrl's CancellationException branch, which rethrows without
    // logging.
    probeJobs.forEach { it.cancel() } // 取消剩余请求
    return result
}
