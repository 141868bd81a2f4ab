/*
 * Confirms to Flutter that the batch test started by replying true.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

/**
 * 回复批量测试已启动
 */
internal suspend fun replyBatchTestStarted(result: MethodChannel.Result) {
    result.success(true)
}
