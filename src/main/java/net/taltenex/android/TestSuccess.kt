package net.taltenex.android

import kotlinx.coroutines.CoroutineScope

/**
 * Delegates straight to testHttpConnection and returns its Boolean result.
 */
internal suspend fun XRayVpnService.testSuccess(scope: CoroutineScope): Boolean {
    return testHttpConnection()
}
