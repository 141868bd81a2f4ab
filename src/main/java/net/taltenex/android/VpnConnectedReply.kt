/*
 * Publishes the queried VPN state on the activity's status flow and answers the first status query
 * with it.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.flow.update

/**
 * 刷新状态流并返回首次查询的状态
 */
internal suspend fun MainActivity.replyVpnConnected(actualState: Boolean, result: MethodChannel.Result) {
    // The flow is updated before replying, so a failing reply, which is only logged as a warning,
    // does not lose the state.
    vpnStatusFlow.update { actualState }
    VpnFileLogger.d("MainActivity", "首次查询 VPN 状态: $actualState")
    try {
        result.success(actualState)
    } catch (e: Exception) {
        VpnFileLogger.w("MainActivity", "发送 VPN 状态失败: ${e.message}")
    }
}
