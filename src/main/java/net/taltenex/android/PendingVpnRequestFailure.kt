/*
 * Coroutine block for withContext that fails a pending VPN request's Flutter result with
 * UNKNOWN_ERROR.
 */
package net.taltenex.android

import kotlinx.coroutines.CoroutineScope

internal class PendingVpnRequestFailure(private val request: MainActivity.PendingVpnRequest) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        request.result.error("UNKNOWN_ERROR", "UNKNOWN_ERROR", null)
    }
}
