/*
 * Answers a Flutter method call with the app-list permission flag; a failing reply is logged, not
 * rethrown.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel

internal suspend fun replyAppListPermission(result: MethodChannel.Result, hasPermission: Boolean) {
    try {
        result.success(hasPermission)
    } catch (e: Exception) {
        VpnFileLogger.e("MainActivity", "返回应用列表权限检查结果失败", e)
    }
}
