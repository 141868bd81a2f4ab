/*
 * A coroutine context element that logs uncaught coroutine exceptions through VpnFileLogger under
 * the XRayVpnService tag. It only logs, so the exception is not rethrown or retried.
 */
package net.taltenex.android

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

// 异常处理器，记录未处理的协程异常
internal class XRayExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        VpnFileLogger.e("XRayVpnService", "协程异常", exception)
    }
}
