/*
 * Polls the service state after a background node switch. If CONNECTED is not seen in time, it
 * falls back to opening MainActivity with a switch-node action.
 */
package net.taltenex.android

import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// 轮询等待最多 8秒 切换完成
internal suspend fun CoroutineScope.switchNodeCheck(service: XRayVpnService) {
    var success = false
    // There are 16 checks 500 ms apart, about 8 seconds in all. Returning early on cancellation or
    // DISCONNECTED skips the fallback.
    repeat(16) {
        delay(500)
        if (!isActive || service.currentState.get() == XRayVpnService.XRayState.DISCONNECTED) {
            return
        }
        if (service.currentState.get() == XRayVpnService.XRayState.CONNECTED) {
            success = true
            VpnFileLogger.i("XRayVpnService", "后台切换成功，状态已恢复为 CONNECTED")
            return
        }
    }
    if (!success) {
        VpnFileLogger.w("XRayVpnService", "后台切换超时或失败，强制拉起界面并自动切换")
        try {
            val intent = Intent(service, MainActivity::class.java)
            // NEW_TASK is needed to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.action = "ACTION_SWITCH_NODE_CLICKED"
            intent.putExtra("from_notification", true)
            service.startActivity(intent)
        } catch (e: Exception) {
            VpnFileLogger.e("XRayVpnService", "拉起 MainActivity 失败", e)
        }
    }
}
