/*
 * Reports a batch-test start exception as START_FAILED, carrying only its message, which may be
 * null.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

/**
 * 回复批量测试启动失败错误
 */
internal suspend fun replyBatchTestStartFailure(result: MethodChannel.Result, e: Exception) {
    result.error("START_FAILED", e.message, null)
}
