/*
 * Runs a foreground service that reads a JSON array of server entries from a file path, measures
 * each entry's outbound delay through the Libv2ray core, and reports the results to listeners in
 * the same process. The companion's startTest and stopTest send intents that onStartCommand routes
 * to handleStartTest or handleStopTest. handleStartTest takes the wake lock and the foreground
 * slot, then a coroutine loads the file and startBatchRealPing launches one job per server on a
 * dispatcher capped at BATCH_SIZE. Each finished job queues a result and bumps a shared counter,
 * and throttled BATCH_TEST_PROGRESS broadcasts drain that queue. A coordinator coroutine waits for
 * all jobs, sends BATCH_TEST_COMPLETE, swaps the foreground notification for a final one and stops
 * the service, while shared atomic flags keep progress posts from overwriting the final
 * notification and make that swap run once.
 */
package net.taltenex.android

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import go.Seq
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

/**
 * 批量测试服务 - 支持 config_path 模式
 * 通知交互：测试中 -> 完成
 */
class XRayBatchTestService : Service() {

    companion object {
        private const val TAG = "XRayBatchTestService"
        
        // --- 配置常量 ---
        private const val ACTION_START_TEST = "START_BATCH_TEST"
        private const val ACTION_STOP_TEST = "STOP_BATCH_TEST"
        private const val EXTRA_CONFIG_PATH = "config_path"
        /**
         * Per-node limit on one core delay measurement; a node that hits it reports -1.
         */
        private const val TEST_TIMEOUT_MS = 6000L
        /**
         * Parallelism cap for realDispatcher: every node job is launched at once, and the
         * dispatcher limits how many of them execute at the same moment; the list is not split
         * into batches.
         */
        private const val BATCH_SIZE = 3
        /**
         * The same id serves the foreground notification, the progress updates and the final
         * result notification, so each post replaces the previous one.
         */
        private const val NOTIFICATION_ID = NotificationService.NOTIFICATION_ID_BATCH_FOREGROUND
        /**
         * Probe URL passed to every delay measurement.
         */
        private const val DEFAULT_TEST_URL = "http://connectivitycheck.gstatic.com/generate_204"
        
        // 单例引用
        @Volatile private var instance: XRayBatchTestService? = null

        // --- 静态方法 ---

        @JvmStatic
        fun isServiceRunning(): Boolean {
            // True only while a live instance exists and a test is in progress; handleStopTest and
            // onTaskRemoved clear the instance and the flag together.
            return instance?.isServiceRunningInternal?.get() == true
        }

        /**
         * 请求重发最后一次进度
         */
        @JvmStatic
        fun requestLastProgress() {
            // Re-sends the current count, for a listener that attached late. Because
            // sendProgressWithResults drains the result queue, any results queued since the last
            // broadcast go out with this call and are not repeated later. Nothing is sent before
            // startBatchRealPing has set a nonzero total.
            instance?.let { service ->
                if (service.isServiceRunningInternal.get()) {
                    val current = service.completedTaskCount.get()
                    val total = service.currentTotalCount.get()
                    if (total > 0) {
                        service.sendProgressWithResults(current, total)
                    }
                }
            }
        }

        @JvmStatic
        fun startTest(context: Context, configPath: String) {
            val intent = Intent(context, XRayBatchTestService::class.java).apply {
                action = ACTION_START_TEST
                putExtra(EXTRA_CONFIG_PATH, configPath)
            }
            
            // From Android O a background start must use startForegroundService, and the service
            // must then call startForeground promptly, which handleStartTest does before it loads
            // the file.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, intent)
                } else {
                    context.startService(intent)
                }
                VpnFileLogger.i(TAG, "批量测试服务启动命令已发送 (FilePath Mode)")
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "启动批量测试服务失败", e)
            }
        }

        @JvmStatic
        fun stopTest(context: Context) {
            val intent = Intent(context, XRayBatchTestService::class.java).apply {
                action = ACTION_STOP_TEST
            }
            // A plain start: the stop path never calls startForeground, and a running test
            // already keeps the service in the foreground.
            try {
                context.startService(intent)
                VpnFileLogger.d(TAG, "批量测试停止命令已发送")
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "发送批量测试停止命令失败", e)
            }
        }
    }

    // --- 内部状态与资源 ---
    
    private val instanceLocalizedStrings = mutableMapOf(
        "appName" to "TalteNex",
        "batch_title" to "Speed Testing",
        "batch_testing" to "Testing",
        "batch_completed" to "Speed Test Complete",
        "batch_failed" to "Speed Test Failed",
        "batch_success_content" to "Tested %total nodes"
    )

    /**
     * Lets the app change the notification language mid-test: every l10n_ extra replaces the
     * matching key in instanceLocalizedStrings, e.g. l10n_batch_title sets batch_title. It is
     * registered as not exported in onCreate, so only broadcasts from this app reach it.
     */
    private val updateNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "net.taltenex.android.UPDATE_NOTIFICATION") {
                VpnFileLogger.d(TAG, "批量测试服务收到语言更新广播")
                intent.extras?.keySet()?.forEach { key ->
                    if (key.startsWith("l10n_")) {
                        val k = key.removePrefix("l10n_")
                        val v = intent.getStringExtra(key)
                        if (v != null) instanceLocalizedStrings[k] = v
                    }
                }
                
                // 只有在测试还在进行中时才更新通知
                if (isServiceRunningInternal.get()) {
                    val current = completedTaskCount.get()
                    val total = currentTotalCount.get()
                    // Redraws only an unfinished progress notification; once the final
                    // notification is up, new strings apply only from the next test.
                    if (!testCompletedSuccessfully.get() && total > 0 && current < total) {
                        updateNotificationProgress(current, total)
                    }
                }
            }
        }
    }

    /**
     * Both onTaskRemoved and onDestroy call this, so the second call can throw
     * IllegalArgumentException for a receiver that is already gone, and that is ignored.
     */
    private fun safeUnregisterReceiver() {
        try {
            unregisterReceiver(updateNotificationReceiver)
        } catch (e: IllegalArgumentException) {
            // ignore
        } catch (e: Exception) {
            VpnFileLogger.w(TAG, "注销广播接收器失败", e)
        }
    }

    /**
     * Builds one BATCH_TEST_PROGRESS broadcast. The poll loop empties the shared queue, so each
     * broadcast carries the results queued since the previous drain and a result is delivered only
     * once. With nothing queued, the results extra is left out and listeners get the counts only.
     */
    private fun sendProgressWithResults(current: Int, total: Int) {
        try {
            val resultsList = ArrayList<HashMap<String, Any>>()
            var result = resultQueue.poll()
            while (result != null) {
                resultsList.add(result)
                result = resultQueue.poll()
            }

            val intent = Intent("BATCH_TEST_PROGRESS").apply {
                putExtra("current", current)
                putExtra("total", total)
                if (resultsList.isNotEmpty()) {
                    @Suppress("DEPRECATION")
                    putExtra("results", resultsList)
                }
            }
            // LocalBroadcastManager delivers only to receivers inside this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            
            if (resultsList.isNotEmpty()) {
                VpnFileLogger.d(TAG, "进度更新: $current/$total, 携带结果: ${resultsList.size} 条")
            } else {
                VpnFileLogger.d(TAG, "进度更新: $current/$total")
            }
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "发送进度+结果广播失败", e)
        }
    }

    /**
     * realTestScope runs on this job. SupervisorJob keeps one failing child from cancelling the
     * other node jobs, while cancelling the job itself (on stop, task removal or onDestroy)
     * cancels all of them.
     */
    private val realTestJob = SupervisorJob()
    /**
     * A view of the IO pool on which at most BATCH_SIZE of this scope's coroutines run on threads
     * at the same moment.
     */
    private val realDispatcher = Dispatchers.IO.limitedParallelism(BATCH_SIZE)
    private val realTestScope = CoroutineScope(realTestJob + realDispatcher + CoroutineName("BatchRealTest"))
    /**
     * Created in onCreate as non-reference-counted, so one release frees it however many times it
     * was acquired. It stays null if creation failed, and every use of it is null-safe.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Counts finished node jobs whatever their outcome. The finally block in each job increments
     * it, and reaching currentTotalCount marks the batch as done for the coordinator and for
     * onDestroy.
     */
    private val completedTaskCount = AtomicInteger(0)
    /**
     * Time of the last throttled progress send; starting at 0 makes the first completion always
     * send.
     */
    private val lastProgressUpdateTime = AtomicLong(0)
    /**
     * Set by handleStartTest and cleared by a stop, by task removal or by onDestroy. It blocks
     * duplicate starts, gates the success broadcast and silences per-node error logs after a stop.
     */
    private val isServiceRunningInternal = AtomicBoolean(false)
    /**
     * Holds serverId/delay maps from the node jobs until a progress broadcast drains them. It is
     * concurrent because several jobs add to it while another thread polls.
     */
    private val resultQueue = ConcurrentLinkedQueue<HashMap<String, Any>>()
    /**
     * Node count of the current batch. It stays 0 until startBatchRealPing runs, which suppresses
     * progress resends and the onDestroy fallback.
     */
    private val currentTotalCount = AtomicInteger(0)
    
    /**
     * Becomes true only when all jobs have joined while the service is still running. It stops
     * further progress notifications and selects the success text for the final notification.
     */
    private val testCompletedSuccessfully = AtomicBoolean(false)
    /**
     * Set once the foreground notification has been removed, by a stop, by task removal or by the
     * final swap. It makes the final swap run once and keeps later progress posts from bringing
     * back a testing notification.
     */
    private val hasDetachedForegroundNotification = AtomicBoolean(false)

    // --- Lifecycle Methods ---

    override fun onCreate() {
        super.onCreate()
        // Published first so the companion helpers can reach the service; it is cleared on stop,
        // task removal and destroy.
        instance = this
        
        VpnFileLogger.init(applicationContext)
        VpnFileLogger.i(TAG, "[生命周期] XRayBatchTestService onCreate 执行")
        VpnFileLogger.i(TAG, "[环境] 当前进程ID: ${android.os.Process.myPid()}")
        
        try {
            // The gomobile bridge needs the application context before any Libv2ray call. A failed
            // core init is only logged, and service creation continues.
            Seq.setContext(applicationContext)
            Libv2ray.initCoreEnv(getXRayAssetsPath(), getDeviceIdForXRay())
            VpnFileLogger.i(TAG, "XRay 核心环境初始化完毕")
        } catch (e: Throwable) {
            VpnFileLogger.e(TAG, "XRay 核心环境初始化失败", e)
        }
        
        NotificationService.createAllNotificationChannels(this)
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // The partial wake lock keeps the CPU running with the screen off during a test; it is
            // acquired in handleStartTest, not here.
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "TalteNex:BatchTestWakeLock"
            ).apply { setReferenceCounted(false) }
        } catch (e: Exception) {
            VpnFileLogger.w(TAG, "创建电源锁失败", e)
        }
        
        try {
            val filter = IntentFilter("net.taltenex.android.UPDATE_NOTIFICATION")
            // ContextCompat applies the not-exported flag on the Android versions that require one
            // for runtime-registered receivers.
            ContextCompat.registerReceiver(this, updateNotificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "注册语言更新广播失败", e)
        }
    }

    /**
     * Pads or truncates the ANDROID_ID bytes to exactly 32, e.g. 16 ASCII characters become 16
     * bytes plus 16 zero bytes. It then encodes them as URL-safe Base64 without padding, which
     * gives 43 characters on success. Any failure is logged, and the method does not throw.
     */
    private fun getDeviceIdForXRay(): String {
        return try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            val deviceId = androidId.toByteArray().copyOf(32)
            Base64.encodeToString(deviceId, Base64.URL_SAFE or Base64.NO_PADDING)
        } catch (e: Exception) {
            VpnFileLogger.w(TAG, "获取设备ID失败", e)
            ""
        }
    }

    /**
     * Prefers the app's external files "assets" folder and falls back to a private internal
     * directory when external storage is unavailable, creating either one if it is missing;
     * onCreate hands the path to the core.
     */
    private fun getXRayAssetsPath(): String {
        val externalDirectory = getExternalFilesDir("assets")
        return if (externalDirectory != null) {
            if (!externalDirectory.exists()) externalDirectory.mkdirs()
            externalDirectory.absolutePath
        } else {
            val directory = getDir("assets", 0)
            if (!directory.exists()) { directory.mkdirs() }
            directory.absolutePath
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        VpnFileLogger.i(TAG, "[生命周期] onStartCommand Action: $action")
        
        // Localized strings are merged before dispatch, so the first foreground notification in
        // handleStartTest already uses them.
        intent?.extras?.keySet()?.forEach { key ->
            if (key.startsWith("l10n_")) {
                val k = key.removePrefix("l10n_")
                val v = intent.getStringExtra(key)
                if (v != null) instanceLocalizedStrings[k] = v
            }
        }
        
        when (action) {
            // The !! holds because a non-null action implies a non-null intent.
            ACTION_START_TEST -> handleStartTest(intent!!)
            ACTION_STOP_TEST -> handleStopTest()
            else -> {
                // A null or unknown action stops an idle service but leaves a running test alone.
                if (!isServiceRunningInternal.get()) {
                    stopSelf()
                }
            }
        }
        
        // The system does not recreate the service after killing it, so a new test needs a fresh
        // startTest.
        return START_NOT_STICKY
    }

    /**
     * Swiping the app away ends the test without a BATCH_TEST_COMPLETE broadcast. The flag and
     * instance are cleared first, the jobs are cancelled and the wake lock is released. The
     * notification is then removed and marked detached, so onDestroy posts no final one.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        VpnFileLogger.w(TAG, "应用任务被移除，执行批量测试服务资源清理")
        isServiceRunningInternal.set(false)
        instance = null
        
        realTestJob.cancel()
        
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                VpnFileLogger.d(TAG, "电源锁已释放 (onTaskRemoved)")
            }
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "释放电源锁异常", e)
        }

        stopForegroundCompat(true)
        hasDetachedForegroundNotification.set(true)
        safeUnregisterReceiver()
        stopSelf()
    }

    override fun onDestroy() {
        VpnFileLogger.d(TAG, "[生命周期] XRayBatchTestService onDestroy")
        safeUnregisterReceiver()
        instance = null
        isServiceRunningInternal.set(false)
        
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                VpnFileLogger.d(TAG, "电源锁已释放 (onDestroy)")
            }
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "释放电源锁异常", e)
        }

        // Posts the final notification here when every job was counted but no swap has happened
        // yet; the success flag chooses its text.
        val current = completedTaskCount.get()
        val total = currentTotalCount.get()
        if (total > 0 && current >= total && !hasDetachedForegroundNotification.get()) {
             VpnFileLogger.w(TAG, "检测到任务已完成但通知未转换，执行兜底处理")
             updateNotificationToFinalState(total, testCompletedSuccessfully.get())
        }

        // Otherwise the foreground notification is still attached and is removed outright.
        if (!hasDetachedForegroundNotification.get()) {
             stopForegroundCompat(true)
             VpnFileLogger.d(TAG, "前台服务通知已强制移除 (onDestroy)")
        }

        // Cancels realTestJob along with every remaining node job and the coordinator.
        realTestScope.cancel()
        super.onDestroy()
    }

    // --- Core Logic ---

    private fun handleStartTest(intent: Intent) {
        val configPath = intent.getStringExtra(EXTRA_CONFIG_PATH)
        if (configPath.isNullOrEmpty()) {
            VpnFileLogger.e(TAG, "配置文件路径为空，无法启动测试")
            notifyTestComplete(false, "Config path missing")
            stopSelf()
            return
        }

        // A second start while a test runs is ignored, so only one batch runs at a time.
        if (isServiceRunningInternal.get()) {
             VpnFileLogger.w(TAG, "批量测试已在运行，忽略重复启动")
             return
        }
        // The flags are reset here, before any coroutine starts, so state left by a previous batch
        // cannot block progress notifications.
        isServiceRunningInternal.set(true)
        testCompletedSuccessfully.set(false)
        hasDetachedForegroundNotification.set(false)

        try {
            // The 10-minute timeout releases the lock by itself if the batch never reaches its
            // finally block.
            wakeLock?.acquire(10 * 60 * 1000L)
            VpnFileLogger.d(TAG, "电源锁已申请")
        } catch (e: Exception) {
            VpnFileLogger.w(TAG, "申请电源锁失败", e)
        }

        try {
            // Starts at 0/0 because the node count is unknown until the file is parsed.
            val notification = createTestingNotification(0, 0)
            // From Android 10 the data-sync type is passed to startForeground. Below Android O
            // there is no foreground requirement, so the notification is simply posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            } else {
                NotificationService.getNotificationManagerCompat(this)?.notify(NOTIFICATION_ID, notification)
            }
            VpnFileLogger.i(TAG, "前台服务已启动")
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "前台服务启动失败", e)
            // Without the foreground slot the test is abandoned, and listeners get a failed
            // completion.
            notifyTestComplete(false, "Foreground service failed")
            stopSelf()
            return
        }

        // File parsing and the whole batch run off the main thread in realTestScope.
        realTestScope.launch {
            try {
                VpnFileLogger.i(TAG, "开始解析配置文件: $configPath")
                val serverConfigs = loadServersFromFile(configPath)
                
                // Covers a missing file, a parse error before the first entry and an empty array
                // alike.
                if (serverConfigs.isEmpty()) {
                    VpnFileLogger.e(TAG, "未从文件中读取到有效配置")
                    notifyTestComplete(false, "Empty or invalid config file")
                    stopSelf()
                    return@launch
                }
                
                VpnFileLogger.i(TAG, "解析完成，节点数量: ${serverConfigs.size}")
                VpnFileLogger.d(TAG, "批次大小: $BATCH_SIZE, 超时: $TEST_TIMEOUT_MS")

                try {
                    // Re-posts the notification with the real total, e.g. 0/25.
                    val startNotification = createTestingNotification(0, serverConfigs.size)
                    NotificationService.getNotificationManagerCompat(this@XRayBatchTestService)?.notify(NOTIFICATION_ID, startNotification)
                } catch (e: Exception) {
                    VpnFileLogger.w(TAG, "更新初始通知失败", e)
                }

                // Returns as soon as the node jobs and the coordinator are launched; completion is
                // reported by the coordinator, not here.
                startBatchRealPing(serverConfigs)
            } catch (e: CancellationException) {
                VpnFileLogger.w(TAG, "批量测试被取消")
                notifyTestComplete(false, "Cancelled")
                stopSelf()
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "批量测试异常", e)
                notifyTestComplete(false, e.message ?: "Unknown error")
                stopSelf()
            }
        }
    }

    /**
     * The running flag drops before cancelling, so node jobs that end in cancellation log quietly.
     * The notification is removed and marked detached so that no progress or final notification
     * follows. Listeners then get success=false with the reason "User stopped".
     */
    private fun handleStopTest() {
        VpnFileLogger.d(TAG, "收到停止测试请求")
        isServiceRunningInternal.set(false)
        instance = null
        realTestJob.cancel()
        
        stopForegroundCompat(true)
        hasDetachedForegroundNotification.set(true)
        
        notifyTestComplete(false, "User stopped")
        stopSelf()
    }
    
    /**
     * Reads the whole file as one JSON array of objects with id, name and configJson. A missing
     * file gives an empty list. An error partway through the array is logged and the entries
     * parsed so far are returned, e.g. a bad fourth element yields three servers.
     */
    private suspend fun loadServersFromFile(filePath: String): List<ServerConfigData> = withContext(Dispatchers.IO) {
        val serverConfigs = mutableListOf<ServerConfigData>()
        try {
            val file = File(filePath)
            if (!file.exists()) return@withContext emptyList()
            
            val jsonContent = file.readText()
            val jsonArray = JSONArray(jsonContent)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                serverConfigs.add(ServerConfigData.fromJson(jsonObject))
            }
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "读取配置文件失败", e)
        }
        return@withContext serverConfigs
    }
    
    /**
     * Local broadcast carrying success and reason; every failure path sends it, and the
     * coordinator sends it on success.
     */
    private fun notifyTestComplete(success: Boolean, reason: String) {
        try {
            val intent = Intent("BATCH_TEST_COMPLETE").apply {
                putExtra("success", success)
                putExtra("reason", reason)
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "发送完成通知失败", e)
        }
    }

    // --- VPN Test Logic ---

    private fun startBatchRealPing(servers: List<ServerConfigData>) {
        // The counters are reset per batch before any job starts, so progress begins at 0/n.
        completedTaskCount.set(0)
        currentTotalCount.set(servers.size)
        lastProgressUpdateTime.set(0)
        val totalCount = servers.size
        val jobList = mutableListOf<Job>()
        
        for (server in servers) {
            // One job per server, all launched immediately; realDispatcher decides how many run at
            // once.
            val job = realTestScope.launch {
                try {
                    try {
                        ensureActive()
                        val delay = startRealPing(server)
                        // The delay is what startRealPing returned, which is -1 for a failed node.
                        resultQueue.add(hashMapOf("serverId" to server.id, "delay" to delay))
                    } catch (e: CancellationException) {
                        VpnFileLogger.d(TAG, "测试被取消: ${server.name}")
                        // A cancelled node is still reported, with -1, so listeners can mark it.
                        resultQueue.add(hashMapOf("serverId" to server.id, "delay" to -1L))
                    } catch (e: Exception) {
                        // Any other exception queues no result, although the node still counts as
                        // completed in the finally block.
                        VpnFileLogger.e(TAG, "测试异常: ${server.name}", e)
                    }
                } finally {
                    // Runs for every node whatever happened, so the counter reaches the total once
                    // all jobs end. Sends are throttled to one per second, but the last completion
                    // always sends: with 5 nodes finishing at 0.2, 0.5, 1.4, 1.6 and 2.0 s, sends
                    // happen at 0.2, 1.4 and 2.0 s.
                    val completed = completedTaskCount.incrementAndGet()
                    val now = System.currentTimeMillis()
                    val last = lastProgressUpdateTime.get()
                    
                    if (completed < totalCount && (now - last >= 1000)) {
                        lastProgressUpdateTime.set(now)
                        sendProgressWithResults(completed, totalCount)
                        updateNotificationProgress(completed, totalCount)
                    } else if (completed == totalCount) {
                        sendProgressWithResults(completed, totalCount)
                        updateNotificationProgress(completed, totalCount)
                    }
                }
            }
            jobList.add(job)
        }

        // The coordinator runs in the same scope, so a stop or destroy cancels it along with the
        // node jobs. It reports success only if the service is still running after the join and a
        // 300 ms pause.
        realTestScope.launch {
            var exceptionToThrow: Throwable? = null
            try {
                jobList.joinAll()
                // Repeats total/total to flush any results still in the queue; the broadcast may
                // carry counts only.
                sendProgressWithResults(totalCount, totalCount)
                VpnFileLogger.i(TAG, "最后一批结果已发送")
                delay(300)
                
                if (isServiceRunningInternal.get()) {
                    VpnFileLogger.i(TAG, "批量测试全部完成，发送完成信号")
                    testCompletedSuccessfully.set(true)
                    notifyTestComplete(true, "Completed")
                } else {
                    VpnFileLogger.d(TAG, "批量测试结束，但服务已停止，不发送完成广播")
                }
            } catch (e: CancellationException) {
                VpnFileLogger.w(TAG, "批量测试主协程被取消")
                testCompletedSuccessfully.set(false)
            } catch (e: Throwable) {
                // Other failures are held and rethrown after the finally block, so cleanup and
                // stopSelf run first.
                exceptionToThrow = e
            } finally {
                try {
                    if (wakeLock?.isHeld == true) {
                        wakeLock?.release()
                        VpnFileLogger.d(TAG, "电源锁已主动释放 (Batch Finished)")
                    }
                } catch (e: Exception) {
                    VpnFileLogger.w(TAG, "主动释放电源锁异常", e)
                }
                
                // The final notification is shown only when every job was counted. If jobs were
                // left unfinished, the stop path or onDestroy deals with the notification.
                val current = completedTaskCount.get()
                val total = currentTotalCount.get()
                if (total > 0 && current >= total) {
                     updateNotificationToFinalState(total, testCompletedSuccessfully.get())
                }
                
                // The pause leaves the final notification and broadcasts in place before the
                // service stops.
                delay(1000)
                stopSelf()
            }
            exceptionToThrow?.let { throw it }
        }
    }

    /**
     * Returns a node's delay, or -1 for an empty config, a timeout or any core or logic error.
     * Only cancellation of the calling job propagates, and the caller turns that into a -1 result.
     */
    private suspend fun startRealPing(server: ServerConfigData): Long {
        return try {
            VpnFileLogger.d(TAG, "[测试开始] 节点: ${server.name}")
            if (server.configJson.isEmpty()) {
                VpnFileLogger.e(TAG, "[错误] 节点 ${server.name} 配置为空，跳过测试")
                return -1L
            }

            // Returns null after 6 s, which maps to -1. Core exceptions also map to -1, so a
            // failed node always reports -1 and never throws from here. The blocking core call
            // runs outside the batch's slots, so the timeout frees the slot while it finishes.
            val result = withTimeoutOrNull(TEST_TIMEOUT_MS) {
                realTestScope.async(Dispatchers.IO) {
                    try {
                        Libv2ray.measureOutboundDelay(server.configJson, DEFAULT_TEST_URL)
                    } catch (e: Throwable) {
                        if (isServiceRunningInternal.get()) {
                            VpnFileLogger.w(TAG, "[Core异常] 节点: ${server.name}, 错误: ${e.message}")
                        }
                        -1L
                    }
                }.await()
            }
            result ?: -1L
        } catch (e: CancellationException) {
            if (!isServiceRunningInternal.get()) {
                VpnFileLogger.d(TAG, "[已停止] 节点测试终止: ${server.name}")
            } else {
                VpnFileLogger.d(TAG, "[超时/取消] 节点: ${server.name}")
            }
            // Rethrown so the node job sees its own cancellation and structured cancellation keeps
            // working.
            throw e
        } catch (e: Exception) {
            if (isServiceRunningInternal.get()) {
                 VpnFileLogger.e(TAG, "[逻辑异常] startRealPing 未知错误: ${server.name}", e)
            }
            -1L
        }
    }

    // --- Notification Logic ---

    private fun stopForegroundCompat(remove: Boolean) {
        // REMOVE drops the notification along with the foreground state, while DETACH would leave
        // it posted; every caller here passes true.
        val flags = if (remove) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH
        try {
            stopForeground(flags)
        } catch (e: Exception) {
            VpnFileLogger.w(TAG, "停止前台服务失败 (remove=$remove)", e)
        }
    }

    /**
     * Uses localized strings with English fallbacks, e.g. "TalteNex - Speed Testing" and "Testing
     * 4/12...".
     */
    private fun createTestingNotification(current: Int, total: Int): Notification {
        val appName = instanceLocalizedStrings["appName"] ?: "TalteNex"
        val title = "$appName - ${instanceLocalizedStrings["batch_title"] ?: "Speed Testing"}"
        val content = "${instanceLocalizedStrings["batch_testing"] ?: "Testing"} $current/$total..."
        
        return NotificationService.createBatchTestNotification(
            context = this,
            title = title,
            content = content,
            isFinished = false   // 测试中：不是终态
        )
    }

    private fun updateNotificationProgress(current: Int, total: Int) {
        // No progress post happens after success or after the foreground notification is gone, so
        // a late update from a node job cannot replace the final or removed notification.
        if (testCompletedSuccessfully.get() || hasDetachedForegroundNotification.get()) return
        
        try {
            val notification = createTestingNotification(current, total)
            NotificationService.getNotificationManagerCompat(this)?.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            VpnFileLogger.d(TAG, "更新通知失败")
        }
    }

    /**
     * 更新为最终状态
     * 保持通知 ID (NOTIFICATION_ID) 不变。
     */
    private fun updateNotificationToFinalState(total: Int, isSuccess: Boolean) {
        // 使用 compareAndSet 确保只执行一次
        if (hasDetachedForegroundNotification.compareAndSet(false, true)) {
            // Only the first caller gets past compareAndSet. If anything below throws, the flag is
            // reset so that onDestroy's fallback can try again.
            try {
                // 1. 从前台服务移除
                stopForegroundCompat(true)

                // 2. 极短延时
                Thread.sleep(200)

                // 3. 构建最终通知
                val appName = instanceLocalizedStrings["appName"] ?: "TalteNex"
                var title: String
                var content: String
                
                // Success replaces %total in the body, e.g. 12 nodes gives "Tested 12 nodes",
                // while failure or cancellation uses a fixed English body.
                if (isSuccess) {
                    title = instanceLocalizedStrings["batch_completed"] ?: "Speed Test Complete"
                    content = (instanceLocalizedStrings["batch_success_content"] ?: "Tested %total nodes")
                        .replace("%total", total.toString())
                } else {
                    // 失败或被取消
                    title = instanceLocalizedStrings["batch_failed"] ?: "Speed Test Failed"
                    content = "Test cancelled/failed"
                }
                
                title = "$appName - $title"

                // 标记为终态
                val finalNotification = NotificationService.createBatchTestNotification(
                    this,
                    title,
                    content,
                    isSuccess,
                    true
                )
                
                // 4. 使用相同的 NOTIFICATION_ID 更新
                NotificationService.getNotificationManagerCompat(this)?.notify(NOTIFICATION_ID, finalNotification)
                
                VpnFileLogger.i(TAG, "通知已更新为完成状态 (REMOVE+NOTIFY): ${if(isSuccess) "Success" else "Failed/Cancelled"}")
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "转换完成通知失败", e)
                hasDetachedForegroundNotification.set(false)
            }
        }
    }
    
    /**
     * One entry of the config file. fromJson uses optString, so missing keys do not throw, and an
     * absent configJson is skipped as empty by startRealPing.
     */
    data class ServerConfigData(val id: String, val name: String, val configJson: String) {
        companion object {
            fun fromJson(json: JSONObject) = ServerConfigData(
                id = json.optString("id"),
                name = json.optString("name"),
                configJson = json.optString("configJson")
            )
        }
    }
}
