/*
 * Hosts the Flutter UI and answers Dart over the CHANNEL method channel, running each call as a
 * coroutine on the main scope and moving blocking work to Dispatchers.IO. A VPN start first stops
 * a running XRayVpnService, may wait on the system permission dialog through pendingRequest, and
 * then starts the service in the foreground. VPN state broadcasts and switch-node intents reach
 * Dart as method calls. Batch test progress and completion reach Dart through two event streams
 * fed by local broadcasts. The download channel and new intents go to the app.download side, and
 * onDestroy undoes the registrations and cancels the scope.
 */
package net.taltenex.android

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.download.BackgroundDownloader
import app.download.ChannelHolder
import app.download.IntentListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "MainActivity"
        const val CHANNEL = "net.taltenex.android/vpn"
        const val DOWNLOAD_CHANNEL = "app.download/background"
        const val PROGRESS_STREAM = "batch_test_progress_stream"
        const val COMPLETE_STREAM = "batch_test_complete_stream"
        const val VPN_REQUEST_CODE = 100
        private const val TRAFFIC_CACHE_MS = 500L
        /**
         * Answered when no VPN service instance exists: every total and speed is zero.
         */
        private val NO_TRAFFIC = mapOf("uploadTotal" to 0L, "downloadTotal" to 0L, "uploadSpeed" to 0L, "downloadSpeed" to 0L)
    }

    data class AppInfo(val appName: String?, val packageName: String)

    /**
     * Holds the config and Dart's reply while the permission dialog is open, so onActivityResult
     * can finish the call.
     */
    class PendingVpnRequest(val config: String, val result: MethodChannel.Result)

    class CachedTrafficStats(val stats: Map<String, Any?>, val timestamp: Long)

    /** 批量测试事件桥：两个 EventChannel 的 sink 与本地广播接收器 */
    class BatchTestBridge(private val activity: MainActivity) {
        @Volatile var batchTestProgressSink: EventChannel.EventSink? = null
        @Volatile var batchTestCompleteSink: EventChannel.EventSink? = null
        private var progressReceiver: BatchTestProgressReceiver? = null
        private var completeReceiver: BatchTestCompleteReceiver? = null

        /**
         * Always hops to the UI thread before touching the sink. A null sink makes it a no-op, and
         * an exception from the sink is logged instead of thrown.
         */
        fun safeSuccess(sink: EventChannel.EventSink?, data: Any?) {
            activity.runOnUiThread {
                try {
                    sink?.success(data)
                } catch (e: Exception) {
                    VpnFileLogger.e(TAG, "发送批量测试事件失败", e)
                }
            }
        }

        private fun registerReceivers() {
            // Once registered, later calls return at once; the progress receiver's field stands
            // for both receivers.
            if (progressReceiver != null) return
            val manager = LocalBroadcastManager.getInstance(activity)
            progressReceiver = BatchTestProgressReceiver(this).also { manager.registerReceiver(it, IntentFilter("BATCH_TEST_PROGRESS")) }
            completeReceiver = BatchTestCompleteReceiver(this).also { manager.registerReceiver(it, IntentFilter("BATCH_TEST_COMPLETE")) }
        }

        fun unregisterReceivers() {
            val manager = LocalBroadcastManager.getInstance(activity)
            progressReceiver?.let { manager.unregisterReceiver(it) }
            completeReceiver?.let { manager.unregisterReceiver(it) }
            progressReceiver = null
            completeReceiver = null
        }

        companion object {
            fun attachProgressSink(bridge: BatchTestBridge, sink: EventChannel.EventSink?) {
                bridge.batchTestProgressSink = sink
                // A null sink only detaches it, and the receivers stay registered until
                // unregisterReceivers. A non-null sink also triggers
                // XRayBatchTestService.requestLastProgress, which runs after registration.
                if (sink != null) {
                    bridge.registerReceivers()
                    XRayBatchTestService.requestLastProgress()
                }
            }

            fun attachCompleteSink(bridge: BatchTestBridge, sink: EventChannel.EventSink?) {
                bridge.batchTestCompleteSink = sink
                if (sink != null) bridge.registerReceivers()
            }
        }
    }

    val vpnStatusFlow = MutableStateFlow(false)
    lateinit var channel: MethodChannel
    val trafficStatsLock = Any()
    var cachedTrafficStats: CachedTrafficStats? = null
    var pendingRequest: PendingVpnRequest? = null

    private val scope = MainScope()
    private lateinit var batchTestBridge: BatchTestBridge
    private val downloadListener = IntentListener(BackgroundDownloader())

    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent is ignored, and a missing extra counts as disconnected. The Dart call
            // needs channel, which configureFlutterEngine sets.
            val connected = intent?.getBooleanExtra("connected", false) ?: return
            vpnStatusFlow.value = connected
            channel.invokeMethod(if (connected) "onVpnConnected" else "onVpnDisconnected", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        VpnFileLogger.init(applicationContext)
        super.onCreate(savedInstanceState)
        // Registered with LocalBroadcastManager, so only in-process ACTION_VPN_STATE broadcasts
        // reach the receiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, IntentFilter(XRayVpnService.ACTION_VPN_STATE))
        // This reads channel, so configureFlutterEngine must already have run by this point.
        handleSwitchNodeIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        channel = MethodChannel(messenger, CHANNEL)
        // Each call gets its own coroutine on MainScope, so a suspended call does not hold up the
        // next; cancelling the scope in onDestroy ends calls still running.
        channel.setMethodCallHandler { call, result -> scope.launch { onMethodCall(call, result) } }
        batchTestBridge = BatchTestBridge(this)
        // The two streams differ only in their name and in the index passed to DispatchFunction1:
        // 0 for progress, 1 for completion.
        EventChannel(messenger, PROGRESS_STREAM).setStreamHandler(
            BatchTestEventStreamHandler(DispatchFunction1(batchTestBridge, 0), PROGRESS_STREAM, batchTestBridge)
        )
        EventChannel(messenger, COMPLETE_STREAM).setStreamHandler(
            BatchTestEventStreamHandler(DispatchFunction1(batchTestBridge, 1), COMPLETE_STREAM, batchTestBridge)
        )
        ChannelHolder.channel = MethodChannel(messenger, DOWNLOAD_CHANNEL)
        ChannelHolder.channel.setMethodCallHandler(ChannelHolder.handler)
        XRayServiceManager.warmup(this)
    }

    private suspend fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getVpnStatus" -> replyVpnConnected(XRayVpnService.isConnected(), result)
            "startVpn" -> startVpn(call.argument<String>("config"), result)
            "stopVpn" -> {
                // The service is stopped only when an instance exists; either way Dart gets true.
                XRayVpnService.instance?.let { withContext(Dispatchers.IO) { it.stopXRay() } }
                result.success(true)
            }
            "switchNode" -> {
                // Only a running service is told to switch, with the config as EXTRA_CONFIG; when
                // none runs, nothing is started and Dart gets false.
                val running = XRayVpnService.instance != null
                if (running) {
                    startService(
                        Intent(this, XRayVpnService::class.java)
                            .setAction(NotificationService.ACTION_SWITCH_NODE)
                            .putExtra(XRayVpnService.EXTRA_CONFIG, call.argument<String>("config"))
                    )
                }
                result.success(running)
            }
            "getTrafficStats" -> trafficStats(result)
            "checkAppListPermission" -> replyAppListPermission(result, hasAppListPermission())
            "getInstalledApps" -> result.success(withContext(Dispatchers.IO) { installedApps() })
            "saveLogFile" -> saveLogFile(result)
            "startBatchTest" -> withContext(Dispatchers.IO) { handleStartBatchTest(call, this@MainActivity, result) }
            "stopBatchTest" -> {
                XRayBatchTestService.stopTest(this)
                result.success(true)
            }
            "updateNotificationStrings" -> {
                val intent = Intent("net.taltenex.android.UPDATE_NOTIFICATION").setPackage(packageName)
                // Each entry becomes an extra with an l10n_ prefix, so "title" to "Connected" is
                // sent as l10n_title. setPackage keeps the broadcast inside this app.
                call.argument<Map<String, String>>("localizedStrings")?.forEach { (key, value) -> intent.putExtra("l10n_$key", value) }
                sendBroadcast(intent)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private suspend fun startVpn(config: String?, result: MethodChannel.Result) {
        try {
            // A missing config throws here and is answered by the catch below, like any other
            // start failure.
            requireNotNull(config) { "config missing" }
            val old = XRayVpnService.instance
            // An instance not yet DISCONNECTED is stopped on IO first. The new start goes ahead
            // only if the state then reads DISCONNECTED; otherwise StopOldServiceFailure answers
            // Dart and nothing starts.
            if (old != null && old.currentState.get() != XRayVpnService.XRayState.DISCONNECTED) {
                val stopped = try {
                    withContext(Dispatchers.IO) { old.stopXRay() }
                    old.currentState.get() == XRayVpnService.XRayState.DISCONNECTED
                } catch (e: Exception) {
                    VpnFileLogger.e(TAG, "停止旧服务失败", e)
                    false
                }
                if (!stopped) {
                    withContext(Dispatchers.Main, StopOldServiceFailure(result))
                    return
                }
            }
            // VpnService.prepare returns null when the app already holds VPN permission; otherwise
            // it returns the intent of the system dialog.
            val permissionIntent = VpnService.prepare(this)
            if (permissionIntent != null) {
                // Saved before the dialog opens so that onActivityResult can find it; the result
                // is answered there, not here.
                pendingRequest = PendingVpnRequest(config, result)
                withContext(Dispatchers.Main, StartVpnPermissionRequest(this, permissionIntent, result))
            } else {
                startVpnService(config)
                result.success(true)
            }
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "启动 VPN 失败", e)
            withContext(Dispatchers.Main, StartVpnUnknownError(result))
        }
    }

    private fun startVpnService(config: String) {
        ContextCompat.startForegroundService(this, Intent(this, XRayVpnService::class.java).putExtra(XRayVpnService.EXTRA_CONFIG, config))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only VPN_REQUEST_CODE results with a pending request are handled. pendingRequest is
        // cleared first, so a second result for the same request is ignored.
        if (requestCode != VPN_REQUEST_CODE) return
        val request = pendingRequest ?: return
        pendingRequest = null
        // Any result other than RESULT_OK, including a cancelled dialog, is answered with
        // PERMISSION_DENIED.
        if (resultCode != RESULT_OK) {
            request.result.error("PERMISSION_DENIED", "PERMISSION_DENIED", null)
            return
        }
        try {
            startVpnService(request.config)
            request.result.success(true)
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "授权后启动 VPN 失败", e)
            scope.launch(block = PendingVpnRequestFailure(request))
        }
    }

    private suspend fun trafficStats(result: MethodChannel.Result) {
        val now = SystemClock.elapsedRealtime()
        // The cache is read under the lock and then used outside it. Example: stats cached at
        // elapsedRealtime 10000 are reused for a call at 10400 (age 400 < 500) and fetched anew at
        // 10500.
        val cached = synchronized(trafficStatsLock) { cachedTrafficStats }
        if (cached != null && now - cached.timestamp < TRAFFIC_CACHE_MS) {
            result.success(cached.stats)
            return
        }
        replyTrafficStats(result, XRayVpnService.instance?.readTrafficStats() ?: NO_TRAFFIC, now)
    }

    /**
     * Before Android 11 (API 30) the app list needs no permission, so the answer there is always
     * true.
     */
    private fun hasAppListPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
        checkSelfPermission(Manifest.permission.QUERY_ALL_PACKAGES) == PackageManager.PERMISSION_GRANTED

    /**
     * Lists every installed application with flags 0, takes each label as a string, sorts with
     * AppNameComparator, and returns maps with appName and packageName; onMethodCall runs it on
     * IO.
     */
    private fun installedApps(): List<Map<String, String?>> =
        packageManager.getInstalledApplications(0)
            .map { AppInfo(packageManager.getApplicationLabel(it).toString(), it.packageName) }
            .sortedWith(AppNameComparator())
            .map { mapOf("appName" to it.appName, "packageName" to it.packageName) }

    private suspend fun saveLogFile(result: MethodChannel.Result) {
        try {
            val target = withContext(Dispatchers.IO) {
                VpnFileLogger.flushAll()
                // A missing log file and an unavailable external files directory both throw
                // FileNotFoundException, which replySaveFailure answers.
                val source = VpnFileLogger.logFile?.takeIf { it.exists() } ?: throw FileNotFoundException("日志文件不存在")
                val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw FileNotFoundException("外部存储不可用")
                // The name carries the current time in milliseconds, so a time of 123456 gives
                // taltenex_vpn_123456.log; overwrite matters only for two saves in the same
                // millisecond.
                source.copyTo(File(dir, "taltenex_vpn_${System.currentTimeMillis()}.log"), overwrite = true)
            }
            replySavedPath(result, target.absolutePath)
        } catch (e: Exception) {
            replySaveFailure(result, e)
        }
    }

    private fun handleSwitchNodeIntent(intent: Intent?) {
        if (intent?.action == "ACTION_SWITCH_NODE_CLICKED") {
            channel.invokeMethod("onSwitchNodeClicked", null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent)
        handleSwitchNodeIntent(intent)
        downloadListener.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        scope.launch(block = VpnStateSync(XRayVpnService.isConnected(), this))
    }

    override fun onDestroy() {
        // Receivers go first, then the scope is cancelled, which also ends method calls still
        // running, all before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver)
        batchTestBridge.unregisterReceivers()
        scope.cancel()
        super.onDestroy()
    }
}
