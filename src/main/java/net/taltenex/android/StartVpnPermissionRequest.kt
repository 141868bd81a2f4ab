/*
 * Coroutine block that opens the system VPN permission screen for a result under VPN_REQUEST_CODE.
 * If launching throws, it logs the error, clears the activity's pending request and replies
 * PERMISSION_DENIED to Flutter.
 */
package net.taltenex.android

import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

internal class StartVpnPermissionRequest(
    private val activity: MainActivity,
    private val intent: Intent,
    private val result: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.startActivityForResult(intent, MainActivity.VPN_REQUEST_CODE)
        } catch (e: Exception) {
            VpnFileLogger.e("MainActivity", "无法请求 VPN 权限", e)
            activity.pendingRequest = null
            result.error("PERMISSION_DENIED", "PERMISSION_DENIED", null)
        }
    }
}
