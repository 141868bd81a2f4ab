/*
 * Coroutine block for withContext that fails a Flutter call with SERVICE_STOP_FAILED and an
 * old-service-stop message.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

internal class StopOldServiceFailure(private val result: MethodChannel.Result) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        result.error("SERVICE_STOP_FAILED", "无法停止旧服务", null)
    }
}
