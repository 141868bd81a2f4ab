/*
 * Completes a save call successfully with the display path string as the result.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

/**
 * 回复保存成功的路径
 */
internal suspend fun replySavedPath(result: MethodChannel.Result, displayPath: String) {
    result.success(displayPath)
}
