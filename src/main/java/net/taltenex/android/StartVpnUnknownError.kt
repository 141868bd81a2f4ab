/*
 * Coroutine block for withContext that fails a Flutter method call with code and message
 * UNKNOWN_ERROR.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

internal class StartVpnUnknownError(private val result: MethodChannel.Result) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        result.error("UNKNOWN_ERROR", "UNKNOWN_ERROR", null)
    }
}
