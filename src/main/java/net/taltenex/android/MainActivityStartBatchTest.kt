/*
 * Handles the Flutter call that starts a batch connection test. When the caller asks for
 * cache-file mode and the cache JSON exists in the app cache directory, it starts the test service
 * with that file path and the localized strings, then replies success. Every reply to the Flutter
 * result is made on the main dispatcher.
 */
package net.taltenex.android

import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.handleStartBatchTest(
    call: MethodCall,
    activity: MainActivity,
    result: MethodChannel.Result
): Unit {
    try {
        // 检查是否使用 FilePath 模式
        val useCacheFile = call.argument<Boolean>("useCacheFile") ?: false

        // Only cache-file mode is handled; a missing or false flag falls through to the
        // not-supported reply.
        if (useCacheFile) {
            val cacheFile = File(activity.cacheDir, "batch_test_cache.json")
            if (!cacheFile.exists()) {
                VpnFileLogger.e("MainActivity", "缓存文件不存在: ${cacheFile.absolutePath}")
                withContext(Dispatchers.Main) { replyBatchTestFileNotFound(result) }
                return
            }

            VpnFileLogger.i("MainActivity", "========== 开始批量真连接测试（FilePath 模式）==========")

            val intent = Intent(activity, XRayBatchTestService::class.java).apply {
                action = "START_BATCH_TEST"
                putExtra("config_path", cacheFile.absolutePath)

                // Each localized string becomes its own extra with an l10n_ prefix, so key title
                // is sent as l10n_title.
                call.argument<Map<String, String>>("localizedStrings")?.forEach { (key, value) ->
                    putExtra(
                        "l10n_$key",
                        value
                    )
                }
            }

            try {
                // From Android O the service is started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(activity, intent)
                } else {
                    activity.startService(intent)
                }
                VpnFileLogger.i("MainActivity", "批量测试服务启动命令已发送（FilePath 模式）")
                withContext(Dispatchers.Main) { replyBatchTestStarted(result) }
            } catch (e: Exception) {
                VpnFileLogger.e("MainActivity", "启动批量测试服务失败", e)
                withContext(Dispatchers.Main) { replyBatchTestStartFailure(result, e) }
            }
        } else {
            withContext(Dispatchers.Main) { replyBatchTestNotSupported(result) }
        }
    } catch (e: Exception) {
        VpnFileLogger.e("MainActivity", "启动批量测试服务失败", e)
        // Any other exception is reported to Flutter as START_FAILED with its message.
        withContext(Dispatchers.Main, StartBatchTestErrorReport(result, e))
    }
}
