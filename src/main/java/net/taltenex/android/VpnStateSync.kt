/*
 * Coroutine block that reconciles the activity's VPN status flow with the actually observed state.
 * When the two differ, it logs a warning, stores the new value and notifies Flutter through
 * onVpnConnected or onVpnDisconnected; when they agree, nothing happens.
 */
package net.taltenex.android

import kotlinx.coroutines.CoroutineScope

internal class VpnStateSync(private val actualState: Boolean, private val activity: MainActivity) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (actualState != activity.vpnStatusFlow.value) {
            VpnFileLogger.w("MainActivity", "检测到 VPN 状态不一致，已同步: ${activity.vpnStatusFlow.value} -> $actualState")
            activity.vpnStatusFlow.value = actualState
            if (actualState) {
                activity.channel.invokeMethod("onVpnConnected", null)
            } else {
                activity.channel.invokeMethod("onVpnDisconnected", null)
            }
        }
    }
}
