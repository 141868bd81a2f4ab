/*
 * Suspend helper on CoroutineScope that asks VpnFileLogger to flush all logs.
 */
package net.taltenex.android

import kotlinx.coroutines.CoroutineScope

// 刷新日志
internal suspend fun CoroutineScope.onDestroyFlush() {
    VpnFileLogger.flushAll()
}
