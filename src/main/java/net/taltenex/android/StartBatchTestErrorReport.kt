/*
 * Coroutine block for withContext that reports a batch-test start failure to Flutter as
 * START_FAILED, carrying the exception message.
 */
package net.taltenex.android

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

internal class StartBatchTestErrorReport(
    private val result: MethodChannel.Result,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        result.error("START_FAILED", e.message, null)
    }
}
