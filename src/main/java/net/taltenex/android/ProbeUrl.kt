/*
 * Runs one URL probe in a race. A success completes the shared deferred with true. Each failure or
 * non-cancellation exception increments the shared AtomicInteger, and only the probe that brings
 * it to urlCount completes the deferred with false. Cancellation is rethrown, so a probe that
 * loses the race logs nothing.
 */
package net.taltenex.android

import android.os.SystemClock

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred

// 并发去竞速
internal suspend fun probeUrl(service: XRayVpnService, url: String, raceStartTime: Long, deferred: CompletableDeferred<Boolean>, failCount: AtomicInteger, urlCount: Int) {
    val urlStartTime = SystemClock.elapsedRealtime()
    try {
        val success = service.testSingleUrlConnection(url)
        val urlDuration = SystemClock.elapsedRealtime() - urlStartTime
        if (success) {
            VpnFileLogger.i("XRayVpnService", "探测成功: $url (${urlDuration}ms) [竞速胜出, 总耗时${SystemClock.elapsedRealtime() - raceStartTime}ms]")
            deferred.complete(true) // 只要有一个成功，立刻结束其它请求，并返回成功
        } else {
            VpnFileLogger.w("XRayVpnService", "探测失败: $url (${urlDuration}ms)")
            val failed = failCount.incrementAndGet()
            // An exact match fires once: with 3 URLs, only the third failure reaches this branch.
            if (failed == urlCount) {
                VpnFileLogger.w("XRayVpnService", "所有探测均失败")
                // If another probe already won, this has no effect, because a deferred completes
                // only once.
                deferred.complete(false)
            }
        }
    } catch (e: CancellationException) {
        // 竞速协程被取消时，可以安全地静默抛出CancellationException以跳过后续逻辑（如记录失败日志）
        throw e
    } catch (e: Exception) {
        val urlDuration = SystemClock.elapsedRealtime() - urlStartTime
        VpnFileLogger.w("XRayVpnService", "探测端点请求失败 ($url): ${e.message} (${urlDuration}ms)")
        val failed = failCount.incrementAndGet()
        if (failed == urlCount) {
            deferred.complete(false)
        }
    }
}
