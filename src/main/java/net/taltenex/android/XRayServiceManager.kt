/*
 * Keeps one process-wide XRay core controller and a screen-state broadcast receiver, and ties both
 * to the VPN service held through a weak reference. startCoreLoop registers the receiver, then
 * runs the blocking startLoop on the IO dispatcher and reports success from the controller's
 * running flag. stopCoreLoop stops the core and unregisters the receiver; CoreCallback sends the
 * core's shutdown to the service's stopXRay and logs status by level. The isReceiverRegistered
 * flag is shared by start and stop so that registering and unregistering stay paired.
 */
package net.taltenex.android

import androidx.core.content.ContextCompat
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

object XRayServiceManager {

    private const val TAG = "XRayServiceManager"

    /**
     * The reference is weak, so this singleton does not keep the service from being collected.
     * Assigning a live service re-runs Go context setup and initCoreEnv with that service's paths.
     * Assigning null, or a reference that is already cleared, only stores the field.
     */
    var serviceControl: java.lang.ref.WeakReference<XRayVpnService>? = null
        set(value) {
            field = value
            // 当服务引用更新时，重新初始化 Go 运行时上下文
            value?.get()?.let { service ->
                go.Seq.setContext(service.applicationContext)
                Libv2ray.initCoreEnv(
                    service.getXRayAssetsPathPublic(),
                    service.getDeviceIdForXRayPublic()
                )
                VpnFileLogger.i(TAG, "Go运行时上下文已更新")
            }
        }
    
    // 使用统一的广播接收器（内部类）
    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * Registering happens only on a false-to-true swap and unregistering only on a true-to-false
     * swap, so repeated start or stop calls cannot register twice or unregister a receiver that is
     * not registered.
     */
    private val isReceiverRegistered = AtomicBoolean(false)
    
    // 创建 CoreController
    fun createCoreController(): CoreController {
        return Libv2ray.newCoreController(CoreCallback())
    }
    
    // 使用 by lazy 延迟初始化
    private val coreController: CoreController by lazy {
        createCoreController()
    }
    
    /**
     * 检查核心是否正在运行
     */
    fun isRunning(): Boolean {
        return coreController.isRunning
    }
    
    /**
     * 查询流量统计
     */
    fun queryStats(tag: String, link: String): Long {
        // Any failure returns 0, so callers cannot tell a failed query from zero traffic.
        return try {
            coreController.queryStats(tag, link)
        } catch (e: Exception) {
            VpnFileLogger.w(TAG, "查询流量统计失败: $tag/$link", e)
            0L
        }
    }
    
    /**
     * CoreCallbackHandler 实现
     */
    class CoreCallback : CoreCallbackHandler {
        override fun startup(): Long {
            VpnFileLogger.i(TAG, "CoreCallback.startup() 被调用")
            return 0L
        }
        
        /**
         * Returns 0 when a live service exists and stopXRay was either launched or skipped for an
         * inactive scope. Returns -1 when there is no service or the scope lookup throws.
         */
        override fun shutdown(): Long {
            VpnFileLogger.i(TAG, "CoreCallback.shutdown() 被调用")
            // 在服务协程作用域中执行 stopXRay（避免阻塞回调）
            serviceControl?.get()?.let { service ->
                try {
                    val scope = service.getServiceScopeForCallback()
                    if (scope.isActive) {
                        // Launching instead of calling stopXRay directly keeps the core's callback
                        // from waiting on the service's stop work.
                        scope.launch {
                            service.stopXRay()
                        }
                    } else {
                        VpnFileLogger.w(TAG, "Service scope已失效，跳过stopXRay调用")
                    }
                } catch (e: Exception) {
                    VpnFileLogger.e(TAG, "shutdown回调异常", e)
                    return -1L
                }
                return 0L
            }
            return -1L
        }
        
        override fun onEmitStatus(level: Long, status: String?): Long {
            // Maps core levels to log levels: 0 and 1 go to info, 2 to warn, 3 and 4 to error, and
            // anything else to info. For example, level 3 is logged as an error. The method always
            // returns 0.
            when (level.toInt()) {
                0, 1 -> VpnFileLogger.i(TAG, "[XRay] $status")
                2 -> VpnFileLogger.w(TAG, "[XRay] $status")
                3, 4 -> VpnFileLogger.e(TAG, "[XRay] $status")
                else -> VpnFileLogger.i(TAG, "[XRay] $status")
            }
            return 0L
        }
    }
    
    /**
     * 统一的广播接收器
     */
    class ReceiveMessageHandler : BroadcastReceiver() {
        /**
         * There is a single mMsgReceive instance, so this timestamp is the one debounce state for
         * all screen-on events.
         */
        private var lastScreenOnTriggerTime = 0L
        
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // If no live service is held, every broadcast is ignored.
            serviceControl?.get()?.let { service ->
                when (intent?.action) {
                    Intent.ACTION_SCREEN_ON,
                    Intent.ACTION_USER_PRESENT -> {
                        // 屏幕开启或用户解锁 - 恢复流量统计和连接检查
                        val currentTime = SystemClock.elapsedRealtime()
                        // SCREEN_ON and USER_PRESENT can arrive close together. With screen-on at
                        // 10000 ms and unlock at 11500 ms, the gap of 1500 ms is under 3000, so
                        // resumeTrafficStats runs only once. SCREEN_OFF is not debounced.
                        if (currentTime - lastScreenOnTriggerTime >= 3000) {
                            lastScreenOnTriggerTime = currentTime
                            VpnFileLogger.i(TAG, "屏幕开启，恢复流量统计和连接检查")
                            service.resumeTrafficStats()
                        }
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        // 屏幕关闭 - 暂停流量统计和连接检查
                        VpnFileLogger.i(TAG, "屏幕关闭，暂停流量统计和连接检查")
                        service.pauseTrafficStats()
                    }
                }
            }
        }
    }
    
    /**
     * 启动 XRay 核心循环（协程版，避免阻塞调用者线程）
     *
     * @param configJson XRay 配置 JSON
     * @return 是否启动成功
     */
    suspend fun startCoreLoop(configJson: String): Boolean = withContext(Dispatchers.IO) {
        // Returns before touching the receiver, so a second start leaves the running core and its
        // registration as they are.
        if (coreController.isRunning) {
            VpnFileLogger.w(TAG, "XRay核心已在运行")
            return@withContext false
        }

        val service = serviceControl?.get() ?: run {
            VpnFileLogger.e(TAG, "Service引用为空")
            return@withContext false
        }

        VpnFileLogger.i(TAG, "========== 启动XRay核心循环 ==========")
        VpnFileLogger.i(TAG, "当前线程: ${Thread.currentThread().name}")

        try {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)

            // 注册统一的广播接收器（线程安全的注册检查）
            try {
                // 线程安全检查：使用原子操作检查并设置状态
                if (isReceiverRegistered.compareAndSet(false, true)) {
                    // Registered on the application context, so it stays registered until
                    // stopCoreLoop or a failed start unregisters it.
                    ContextCompat.registerReceiver(service.applicationContext, mMsgReceive, filter, ContextCompat.RECEIVER_EXPORTED)
                    VpnFileLogger.i(TAG, "广播接收器已注册")
                }
            } catch (e: Exception) {
                // 注册失败，重置状态
                isReceiverRegistered.set(false)
                VpnFileLogger.e(TAG, "注册广播接收器失败", e)
                // The flag was reset above, so a later start will try registering again.
                return@withContext false
            }
            
            // 调用 startLoop()（同步阻塞）
            VpnFileLogger.i(TAG, ">>> 调用 coreController.startLoop() <<<")
            val loopStartTime = SystemClock.elapsedRealtime()

            // Blocks this IO thread until the core's start routine returns.
            coreController.startLoop(configJson, 0)

            val loopElapsed = SystemClock.elapsedRealtime() - loopStartTime
            VpnFileLogger.i(TAG, "startLoop() 耗时: ${loopElapsed}ms")

            // Success is judged only by the controller's running state after startLoop returns.
            if (coreController.isRunning) {
                VpnFileLogger.i(TAG, "XRay核心启动成功")
                return@withContext true
            } else {
                VpnFileLogger.e(TAG, "XRay核心启动失败（isRunning=false）")
                // 注销广播接收器（如果已注册）
                try {
                    if (isReceiverRegistered.compareAndSet(true, false)) {
                        service.applicationContext.unregisterReceiver(mMsgReceive)
                        VpnFileLogger.i(TAG, "启动失败，广播接收器已注销")
                    }
                } catch (e: Exception) {
                    isReceiverRegistered.set(false)
                    VpnFileLogger.w(TAG, "启动失败后注销广播接收器也失败", e)
                }
                return@withContext false
            }
        } catch (e: Exception) {
            VpnFileLogger.e(TAG, "启动XRay核心异常", e)
            // The stop's cleanup unregisters the screen receiver registered above.
            stopCoreLoop()
            return@withContext false
        }
    }
    
    /**
     * 停止 XRay 核心循环
     * 
     * 即使 service 缺失，也尝试停止核心并清理资源
     */
    fun stopCoreLoop(): Boolean {
        // Stopping goes ahead without a service, but the receiver can only be unregistered through
        // the service's context. With no service, the short-circuit leaves isReceiverRegistered
        // true.
        val service = serviceControl?.get()
        if (service == null) {
            VpnFileLogger.w(TAG, "Service引用为空，仍将尝试停止核心")
        }

        VpnFileLogger.i(TAG, "停止XRay核心循环")

        // 1. 优先停止 XRay 核心 - 即使 service 缺失也要尝试
        if (coreController.isRunning) {
            try {
                coreController.stopLoop()
                VpnFileLogger.i(TAG, "XRay核心已停止")
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "停止XRay核心异常", e)
            }
        }

        // 2. 清理 BroadcastReceiver
        try {
            if (service != null && isReceiverRegistered.compareAndSet(true, false)) {
                service.applicationContext.unregisterReceiver(mMsgReceive)
                VpnFileLogger.i(TAG, "广播接收器已注销")
            }
        } catch (e: Exception) {
            // The flag is forced false so that the next start registers the receiver again.
            isReceiverRegistered.set(false)
            VpnFileLogger.w(TAG, "注销广播接收器失败，可能已被注销", e)
        }

        // Returns true whatever happened above; failures are only logged.
        return true
    }
    
    /**
     * 预热 XRay Go 运行时
     * 
     * 初始化运行时环境并触发 CoreController 的创建，失败时只记录日志
     * 
     * @param context 上下文
     */
    fun warmup(context: Context) {
        try {
            // 初始化 Go 运行时上下文
            go.Seq.setContext(context.applicationContext)
            
            // 1. 初始化环境变量和资源路径
            val assetsDir: File? = context.getExternalFilesDir("assets")
            // Falls back to the app's private "assets" directory when getExternalFilesDir returns
            // null.
            val xrayPath = assetsDir?.absolutePath ?: context.getDir("assets", Context.MODE_PRIVATE).absolutePath
            val deviceId = try {
                @Suppress("HardwareIds")
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // The ID's bytes are cut or zero-padded to exactly 32 bytes, then URL-safe Base64
                // encoded without padding, giving 43 characters. A 16-character ID becomes 16
                // bytes plus 16 zero bytes. A null ID throws here, which the catch logs before
                // continuing.
                Base64.encodeToString(androidId.toByteArray().copyOf(32), Base64.URL_SAFE or Base64.NO_PADDING)
            } catch (e: Exception) {
                VpnFileLogger.w(TAG, "预热阶段获取设备ID失败", e)
                ""
            }
            Libv2ray.initCoreEnv(xrayPath, deviceId)
            
            // 2. 触发 CoreController 创建（通过lazy委托）
            coreController.isRunning
            
            VpnFileLogger.d(TAG, "XRay Go 运行时预热成功")
        } catch (e: Exception) {
            // 预热失败只记录日志
            VpnFileLogger.w(TAG, "XRay Go 运行时预热失败（不影响正常连接流程）", e)
        }
    }
}
