/*
 * Rejects a batch test call with NotSupported unless it runs in useCacheFile=true mode.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

/**
 * 回复必须使用缓存文件模式的错误
 */
internal suspend fun replyBatchTestNotSupported(result: MethodChannel.Result) {
    result.error("NotSupported", "必须使用 useCacheFile=true 模式以防止崩溃", null)
}
