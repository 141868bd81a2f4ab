/*
 * Fails a method call with FILE_NOT_FOUND when the cached config file is missing, with no details.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

/**
 * 回复文件不存在错误
 */
internal suspend fun replyBatchTestFileNotFound(result: MethodChannel.Result) {
    result.error("FILE_NOT_FOUND", "缓存配置文件不存在", null)
}
