/*
 * Stores traffic stats with their timestamp in the activity cache, then returns them to Flutter.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

/**
 * 更新缓存并返回流量统计数据
 */
internal suspend fun MainActivity.replyTrafficStats(result: MethodChannel.Result, stats: Map<String, Any?>, currentTime: Long) {
    // The lock guards the cache write, which happens before replying, so a failed reply still
    // leaves the fresh cache.
    synchronized(trafficStatsLock) {
        cachedTrafficStats = MainActivity.CachedTrafficStats(stats, currentTime)
    }
    try {
        result.success(stats)
    } catch (e: Exception) {
        VpnFileLogger.e("MainActivity", "发送流量统计失败", e)
    }
}
