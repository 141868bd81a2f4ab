/*
 * Reports a save exception as SAVE_FAILED with its message and no details.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

/**
 * 回复保存失败错误
 */
internal suspend fun replySaveFailure(result: MethodChannel.Result, e: Exception) {
    result.error("SAVE_FAILED", e.message, null)
}
