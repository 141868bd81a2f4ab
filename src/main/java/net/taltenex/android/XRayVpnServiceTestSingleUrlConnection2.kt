/*
 * Probes one URL through the service's local SOCKS proxy and reports whether the reply looks like
 * real connectivity. run opens an HttpURLConnection over that proxy and registers a job-completion
 * hook that disconnects it on cancellation. It then connects, reads the status code and a body
 * preview, and logs the elapsed time at each checkpoint. The verdict depends on the URL:
 * generate_204 needs 204, captive.apple.com needs 200 with "Success" in the body, and any other
 * URL needs a 2xx code. Caught failures return false, and the connection is disconnected in the
 * finally block.
 */
package net.taltenex.android

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job

class XRayVpnServiceTestSingleUrlConnection2(
    private val service: XRayVpnService,
    private val url: String
)
{
    companion object {
        /**
         * Acts only when the job ended with a CancellationException, so normal completion leaves
         * the connection open. Errors from disconnect are swallowed so they never escape the
         * completion handler.
         */
        internal fun disconnectOnCancel(connectionRef: Ref.ObjectRef<HttpURLConnection?>, e: Throwable?) {
            if (e is CancellationException) {
                try { connectionRef.element?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    suspend fun run(scope: CoroutineScope): Boolean {
        // The holder lets the completion hook reach a connection created later in the try block.
        // If openConnection throws, it stays null, and both the hook and the finally block skip
        // the disconnect.
        val connectionRef = Ref.ObjectRef<HttpURLConnection?>()
        val startTotal = SystemClock.elapsedRealtime()
        var cancelRegistration: DisposableHandle? = null
        try {
            // 1. 构建 SOCKS 代理
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", service.socksPort))
            // requestStart excludes proxy construction, so the diagnostic total is slightly
            // shorter than the full-chain total measured from startTotal.
            val requestStart = SystemClock.elapsedRealtime()

            val connection = URL(url).openConnection(proxy) as HttpURLConnection
            connectionRef.element = connection
            // Connect and read each get their own 3500 ms limit, so a stalled proxy or server ends
            // in SocketTimeoutException rather than hanging.
            connection.connectTimeout = 3500
            connection.readTimeout    = 3500
            connection.requestMethod  = "GET"
            // Redirects are not followed, so a portal's 302 is judged as-is. It fails generate_204
            // and falls outside 200..299 for other URLs.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Connection", "close")
            // 使用浏览器的 User-Agent
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.0.0 Safari/537.36"
            )

            // 取消钩子先于 connect() 注册：协程被取消时 disconnect，以唤醒阻塞中的 connect()
            cancelRegistration = scope.coroutineContext.job.invokeOnCompletion {
                disconnectOnCancel(connectionRef, it)
            }
            // If the scope is no longer active, the run returns false before connecting; the
            // finally block still disposes the hook.
            if (!scope.isActive) return false

            // 检查点：准备完毕
            val midTime = SystemClock.elapsedRealtime()
            VpnFileLogger.i(
                "XRayVpnService",
                "⏱ [时序] 准备阶段耗时: ${midTime - startTotal}ms，开始 SOCKS5 CONNECT → $url"
            )

            connection.connect()

            // 检查点：连接握手完成
            val connectTime = SystemClock.elapsedRealtime()
            VpnFileLogger.i(
                "XRayVpnService",
                "⏱ [时序] SOCKS5 CONNECT 完成，耗时: ${connectTime - midTime}ms"
            )

            val code = connection.responseCode
            // 检查点：HTTP 响应头接收完毕
            val recvTime = SystemClock.elapsedRealtime()
            VpnFileLogger.i(
                "XRayVpnService",
                "⏱ [时序] HTTP响应获取完成，耗时: ${recvTime - connectTime}ms（HTTP over已建立隧道），responseCode=$code"
            )
            val preview = try {
                // For a code such as 404, errorStream is used, falling back to inputStream when it
                // is null. A read failure becomes the Read Body Error text instead of failing the
                // probe.
                val stream = if (code in 200..399)
                    connection.inputStream
                else
                    connection.errorStream ?: connection.inputStream

                stream?.bufferedReader(Charsets.UTF_8)?.readText()
                    ?.take(256)
                    ?.replace("\n", " ")
                    ?: "<空>"
            } catch (e: Exception) { "<Read Body Error: ${e.message}>" }

            // 全链路报告
            val totalTime = SystemClock.elapsedRealtime() - requestStart
            VpnFileLogger.i(
                "XRayVpnService",
                "► HTTP诊断 [$url] 耗时:${totalTime}ms | 状态码:$code | 报文:$preview"
            )

            val finalEndTotal = SystemClock.elapsedRealtime()
            VpnFileLogger.i(
                "XRayVpnService",
                "⏱ [时序] 全链路总耗时: ${finalEndTotal - startTotal}ms"
            )

            // 按探测地址判定结果
            return when {
                url.contains("generate_204") -> {
                    (code == 204).also { success -> if (!success) VpnFileLogger.w("XRayVpnService", "✘ generate_204 异常：预期 204，实际 $code (可能被强制门户劫持)") }
                }
                // The preview holds only the first 256 characters, so "Success" must appear early
                // in the body. A body-read error string never contains it, so that case yields
                // false.
                url.contains("captive.apple.com") -> {
                    if (code == 200) {
                        preview.contains("Success").also { success -> if (!success) VpnFileLogger.w("XRayVpnService", "✘ captive.apple 异常：没有返回 Success (被劫持到登录页！)") }
                    } else {
                        VpnFileLogger.w("XRayVpnService", "✘ captive.apple 异常：状态码 $code")
                        false
                    }
                }
                else -> {
                    // For example, 204 gives true, while 301 and 500 give false.
                    code in 200..299
                }
            }

        } catch (e: SocketTimeoutException) {
            val totalTime = SystemClock.elapsedRealtime() - startTotal
            VpnFileLogger.w(
                "XRayVpnService",
                "✘ HTTP 超时 ($url): ${e.message}， 异常类型: ${e.javaClass.name}，总耗时: ${totalTime}ms"
            )
            return false
        } catch (e: SocketException) {
            VpnFileLogger.w(
                "XRayVpnService",
                "✘ HTTP 底层网络异常/被阻断 ($url): ${e.message}，大概率由于 XRay 冷启动未完成而主动断开 SOCKS 引起"
            )
            return false
        } catch (e: Exception) {
            // CancellationException is rethrown so the coroutine's cancellation propagates instead
            // of being reported as a failed probe.
            if (e is CancellationException) throw e
            VpnFileLogger.e(
                "XRayVpnService",
                "✘ HTTP 连接严重异常 ($url): ${e.javaClass.simpleName} - ${e.message}"
            )
            return false
        } finally {
            // 本轮结束先注销取消钩子
            cancelRegistration?.dispose()
            // 无条件 disconnect
            try {
                // The hook is disposed first so it cannot fire after this run ends. disconnect may
                // repeat one already done by the hook, and its errors are ignored.
                connectionRef.element?.disconnect()
            } catch (_: Exception) {}
        }
    }
}
