/*
 * Builds and posts the app's notifications. A Service and its companion object hold the shared
 * helpers. Three channels are created lazily through ensureChannel. A synchronized set of channel
 * ids and a cached icon id are shared by every helper. When the service receives an
 * ACTION_SHOW_NOTIFICATION intent, it builds an alert and briefly runs in the foreground with it.
 * After one second it detaches that notification and stops. Other code can post alerts directly
 * with showNotification, or get VPN and batch-test notifications from the builders and post them
 * itself.
 */
package net.taltenex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.Collections
import java.util.HashSet

import kotlin.jvm.JvmStatic

/**
 * 通用前台通知服务 - 统一管理所有通知
 * 
 * 功能特点：
 * 1. 所有 Android 系统通知入口点
 * 2. 管理 3 个通知 Channel
 * 3. 支持 VPN 前台通知（连接状态）
 * 4. 支持批量测速通知
 * 5. 支持错误/警告/信息通知
 * 6. 通知可由其他模块调用
 */
class NotificationService : Service() {
    
    /**
     * Registers all three channels, each with its configure callback, before any command is
     * handled. ensureChannel skips ids it has already recorded, so the sound, vibration and badge
     * settings are applied only if this runs before a builder helper touches the same channel id.
     */
    override fun onCreate() {
        super.onCreate()
        createAllNotificationChannels(this)
        VpnFileLogger.d(TAG, "NotificationService onCreate")
    }
    
    /**
     * Only a non-null intent carrying ACTION_SHOW_NOTIFICATION does any work. Any other intent,
     * including a null redelivery, stops the service at once. Every path returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        
        // 内部启动命令：启动前台服务并显示通知
        if (action == ACTION_SHOW_NOTIFICATION && intent != null) {
            // Missing extras fall back to an error alert titled with the app name. For example, an
            // intent with only a message gives title "TalteNex", type ERROR and category VPN_ERROR.
            val message = intent.getStringExtra(EXTRA_MESSAGE) ?: "Error"
            val appName = intent.getStringExtra(EXTRA_APP_NAME) ?: "TalteNex"
            val title = intent.getStringExtra(EXTRA_TITLE) ?: appName
            val typeStr = intent.getStringExtra(EXTRA_TYPE) ?: NotificationType.ERROR.name
            val categoryStr = intent.getStringExtra(EXTRA_CATEGORY) ?: NotificationCategory.VPN_ERROR.name
            
            // valueOf throws for any name that is not an enum constant. An extra such as
            // "CRITICAL" or a lowercase "error" therefore falls back to ERROR instead of failing
            // the command.
            val type = try {
                NotificationType.valueOf(typeStr)
            } catch (e: Exception) {
                NotificationType.ERROR
            }
            
            // Same fallback as the type, so an unknown category string is treated as VPN_ERROR and
            // gets id 998.
            val category = try {
                NotificationCategory.valueOf(categoryStr)
            } catch (e: Exception) {
                NotificationCategory.VPN_ERROR
            }
            
            // The id comes from the category, not from the message. Two VPN_ERROR alerts both use
            // id 998, so the second replaces the first on screen.
            val notificationId = getNotificationId(category)
            val notification = createAlertNotification(this, title, message, type)
            
            // 根据 Android 版本选择启动前台服务的方式
            try {
                // On API 29 and above, the three-argument overload declares the data-sync
                // foreground type. The API 34 branch and the API 29 branch make the identical
                // call. Below API 29, the two-argument form is used.
                when {
                    // Android 14+ (SDK 34+)
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                        startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    }
                    // Android 10+ (SDK 29+)
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    }
                    // 更低版本直接调用 startForeground
                    else -> {
                        startForeground(notificationId, notification)
                    }
                }
            } catch (e: Exception) {
                // 启动前台服务失败，降级为普通通知
                VpnFileLogger.e(TAG, "Service内部启动前台服务失败", e)
                // If the foreground start throws, the same notification is posted as an ordinary
                // one so the message still appears. The service then stops without scheduling the
                // delayed detach.
                try {
                    getNotificationManagerCompat(this)?.notify(notificationId, notification)
                } catch (ex: Exception) { /* ignore */ }
                stopSelf()
                return START_NOT_STICKY
            }
            
            // 延迟1秒后结束前台状态
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Runs on the main thread 1000 ms after startForeground succeeded. Re-posting with
                // the same id and Notification keeps the content visible once the foreground link
                // is removed.
                try {
                    // STOP_FOREGROUND_DETACH: 分离前台服务状态，但保持通知显示
                    // 这样通知变为普通通知，用户可以滑动删除
                    stopForeground(Service.STOP_FOREGROUND_DETACH)
                    
                    // 手动更新通知，确保通知仍然显示
                    getNotificationManagerCompat(this)?.notify(notificationId, notification)
                    // Logged only when both the detach and the re-post returned without throwing.
                    VpnFileLogger.d(TAG, "独立通知已转换为普通通知 (DETACH 策略)")
                } catch (e: Exception) {
                    VpnFileLogger.e(TAG, "分离前台服务失败", e)
                }
                
                // 无论成功与否，最后都要停止该服务的生命周期
                stopSelf()
            }, 1000)
            
            // Returned while the delayed task is still pending. The service stays alive until that
            // task calls stopSelf.
            return START_NOT_STICKY  // 不自动重启
        }
        
        // 默认：停止服务
        stopSelf()
        // Reached for any intent that is not a show command. The service stops without posting
        // anything.
        return START_NOT_STICKY
    }
    
    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    
    companion object {
        private const val TAG = "NotificationService"
        
        // ==================== VPN 服务通知 (前台) ====================
        const val CHANNEL_ID_VPN = "taltenex_channel"
        /**
         * Ids 1 and 2 stay apart from the alert ids 995–998. Ongoing notifications and alerts
         * therefore never replace one another.
         */
        const val NOTIFICATION_ID_VPN_FOREGROUND = 1
        
        // ==================== 批量测速通知 ====================
        const val CHANNEL_ID_BATCH_TEST = "taltenex_batch_test_channel"
        const val NOTIFICATION_ID_BATCH_FOREGROUND = 2
        
        // ==================== 告警通知 (错误/警告/信息) ====================
        const val CHANNEL_ID_ALERTS = "taltenex_notification_channel"
        /**
         * Each NotificationCategory maps to exactly one of these four ids through
         * getNotificationId.
         */
        const val NOTIFICATION_ID_VPN_ERROR = 998  // VPN 相关错误
        const val NOTIFICATION_ID_BATCH_ERROR = 997  // 批量测速错误
        const val NOTIFICATION_ID_WARNING = 996  // 警告
        const val NOTIFICATION_ID_INFO = 995  // 一般信息
        
        // ==================== Actions ====================
        // 用于通知和广播接收器之间的通信
        const val ACTION_STOP_VPN = "net.taltenex.android.STOP_VPN"
        const val ACTION_SWITCH_NODE = "net.taltenex.android.SWITCH_NODE"
        
        // 内部启动命令：显示独立通知并启动前台服务
        const val ACTION_SHOW_NOTIFICATION = "SHOW_NOTIFICATION"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_APP_NAME = "app_name"
        const val EXTRA_TITLE = "notification_title"
        const val EXTRA_TYPE = "notification_type"
        const val EXTRA_CATEGORY = "notification_category"
        
        // 通知类型
        enum class NotificationType {
            /**
             * createAlertNotification turns these into compat priorities: HIGH, DEFAULT, LOW and
             * LOW. Only ERROR also gets CATEGORY_ERROR.
             */
            ERROR,     // 错误 - 高优先级
            WARNING,   // 警告 - 中等优先级
            INFO,      // 信息 - 低优先级
            SUCCESS    // 成功 - 低优先级
        }
        
        // 通知分类
        enum class NotificationCategory {
            /**
             * Also used by cancelNotification, so a category both posts and cancels the same slot.
             */
            VPN_ERROR,      // VPN 错误
            BATCH_ERROR,    // 批量测速错误
            WARNING,        // 警告
            INFO            // 一般信息
        }
        
        // 缓存 App 图标资源 ID，避免多次访问 PackageManager
        private var cachedAppIcon: Int? = null
        
        // 已初始化的通道记录
        private val initializedChannels = Collections.synchronizedSet(HashSet<String>())
        
        /**
         * 获取 App 图标资源 ID
         */
        @JvmStatic
        fun getAppIcon(context: Context): Int {
            // The first successful call reads ApplicationInfo.icon and stores it, and later calls
            // return the stored value. If the lookup throws, the system info drawable is returned
            // without caching, so the next call tries again.
            return cachedAppIcon ?: try {
                val icon = context.packageManager.getApplicationInfo(context.packageName, 0).icon
                cachedAppIcon = icon
                icon
            } catch (e: Exception) {
                android.R.drawable.ic_dialog_info
            }
        }
        
        /**
         * 获取主界面 PendingIntent
         */
        @JvmStatic
        fun getMainPendingIntent(context: Context): PendingIntent {
            // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new
            // one. NEW_TASK lets this start from a non-activity context.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 and an intent with no extras give every caller the same PendingIntent
            // identity. FLAG_UPDATE_CURRENT reuses the existing one.
            return PendingIntent.getActivity(
                context, 
                0, 
                intent, 
                getPendingIntentFlags(false)
            )
        }
        
        /**
         * 获取 PendingIntent 标志 (适配 Android 不同版本)
         */
        @JvmStatic
        fun getPendingIntentFlags(isMutable: Boolean = false): Int {
            // From API 31, a PendingIntent must declare mutability, so immutable is the default
            // here. Older versions reject or ignore those flags, so only FLAG_UPDATE_CURRENT is
            // passed.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isMutable) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                }
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }
        
        /**
         * 获取 NotificationManager，失败时返回 null
         */
        @JvmStatic
        fun getNotificationManagerCompat(context: Context): NotificationManager? {
            // Any failure is logged and turned into null. Every caller uses ?. on the result, so a
            // missing manager silently skips the post or cancel.
            return try {
                context.getSystemService(NotificationManager::class.java)
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "获取NotificationManager失败", e)
                null
            }
        }
        
        /**
         * 确保通道已创建（每个通道只初始化一次）
         */
        @JvmStatic
        fun ensureChannel(
            context: Context,
            id: String,
            name: String,
            desc: String,
            importance: Int,
            configure: ((NotificationChannel) -> Unit)? = null
        ) {
            // Channels do not exist before API 26, so nothing is done there. The in-memory set
            // also skips ids already handled in this process, without calling the system.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || id in initializedChannels) {
                return
            }
            
            try {
                val notificationManager = getNotificationManagerCompat(context)
                
                // A channel that already exists in the system is left untouched. Its name,
                // importance and configured settings keep their first values, and configure is not
                // run again.
                if (notificationManager?.getNotificationChannel(id) == null) {
                    val channel = NotificationChannel(id, name, importance).apply {
                        description = desc
                        configure?.invoke(this)
                    }
                    notificationManager?.createNotificationChannel(channel)
                }
                
                // Recorded even when the manager was null. After that, no later call in this
                // process retries creating that channel.
                initializedChannels.add(id)
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "创建通知通道失败: $id", e)
            }
        }
        
        /**
         * 创建 VPN 服务通知 (前台服务通知)
         * @param title 通知标题
         * @param content 通知内容
         * @param isConnecting 是否正在连接中
         * @param disconnectBtnText "断开连接"按钮文本
         * @param switchNodeBtnText "切换节点"按钮文本
         */
        @JvmStatic
        fun createVpnNotification(
            context: Context,
            title: String,
            content: String,
            isConnecting: Boolean,
            disconnectBtnText: String = "Disconnect",
            switchNodeBtnText: String = "Switch Node"
        ): NotificationCompat.Builder {
            // 确保 VPN 通道已创建
            ensureChannel(context, CHANNEL_ID_VPN, "VPN Service", "VPN connection status", 
                NotificationManager.IMPORTANCE_LOW)
            
            // The builder is returned unbuilt, so the caller can adjust it before building. It is
            // ongoing, never auto-cancels and shows no timestamp, which suits a persistent
            // connection status.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID_VPN)
                .setSmallIcon(getAppIcon(context))
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(getMainPendingIntent(context))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setAutoCancel(false)
                
            // While connecting, the notification has no action buttons and no expanded text style.
            // Both appear only once isConnecting is false.
            if (!isConnecting) {
                // 1. 断开连接按钮
                val disconnectIntent = Intent(ACTION_STOP_VPN).apply {
                    // Setting the package limits the broadcast to receivers inside this app.
                    `package` = context.packageName
                }
                // Request code 0 here is a broadcast PendingIntent, so it does not collide with
                // the activity PendingIntent that also uses code 0.
                val discPendingIntent = PendingIntent.getBroadcast(
                    context, 
                    0, 
                    disconnectIntent, 
                    getPendingIntentFlags(false)
                )
                
                builder.addAction(
                    0,
                    disconnectBtnText,
                    discPendingIntent
                )
                
                // 2. 切换节点按钮
                val switchIntent = Intent(context, MainActivity::class.java).apply {
                    action = "ACTION_SWITCH_NODE_CLICKED"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                
                // Request code 1 and the custom action keep this PendingIntent distinct from the
                // content intent. Both target MainActivity.
                val switchPendingIntent = PendingIntent.getActivity(
                    context,
                    1,
                    switchIntent,
                    getPendingIntentFlags(false)
                )
                
                builder.addAction(
                    0,
                    switchNodeBtnText,
                    switchPendingIntent
                )
                
                // The expanded view repeats the title and shows the full content, which may be
                // longer than one collapsed line.
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(content).setBigContentTitle(title))
            }
            
            return builder
        }
        
        /**
         * 创建批量测速通知
         */
        @JvmStatic
        fun createBatchTestNotification(
            context: Context,
            title: String,
            content: String,
            isSuccess: Boolean = true,
            isFinished: Boolean = false
        ): Notification {
            // 确保批量测速通道已创建
            ensureChannel(context, CHANNEL_ID_BATCH_TEST, "Batch Speed Test", "Batch testing node speeds",
                NotificationManager.IMPORTANCE_LOW)
            
            // Shares the low-importance channel pattern with the VPN notification. This method
            // returns a built Notification instead of a builder.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID_BATCH_TEST)
                .setSmallIcon(getAppIcon(context))
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(getMainPendingIntent(context))
            
            // A finished run becomes a dismissable status entry with a timestamp that clears on
            // tap. A running test stays ongoing like a service notification. isSuccess is not read
            // in this method.
            if (isFinished) {
                builder.setOngoing(false)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
            } else {
                builder.setOngoing(true)
                    .setShowWhen(false)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setAutoCancel(false)
            }
            
            // The caller is expected to post this itself, either through the manager or
            // startForeground.
            return builder.build()
        }
        
        /**
         * 显示独立通知
         * @param context 应用上下文
         * @param message 通知内容
         * @param title 通知标题 (如果为 null，则使用 appName)
         * @param appName 应用名称 (用于通知标题)
         * @param type 通知类型 (ERROR/WARNING/INFO/SUCCESS)
         * @param category 通知分类 (VPN_ERROR/BATCH_ERROR/WARNING/INFO)
         */
        @JvmStatic
        fun showNotification(
            context: Context,
            message: String,
            title: String? = null,
            appName: String = "TalteNex",
            type: NotificationType = NotificationType.ERROR,
            category: NotificationCategory = NotificationCategory.VPN_ERROR
        ) {
            // Posts directly without touching the service or the foreground state. Any exception
            // from building or posting is logged and swallowed.
            try {
                // A null title falls back to appName. With only a message given, the title is the
                // default app name, the type ERROR and the id 998.
                val notification = createAlertNotification(context, title ?: appName, message, type)
                val notificationId = getNotificationId(category)
                
                // 直接通过 NotificationManager 显示通知
                getNotificationManagerCompat(context)?.notify(notificationId, notification)
                
                VpnFileLogger.d(TAG, "通知已显示: type=$type, category=$category")
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "显示通知失败", e)
            }
        }
        
        /**
         * 创建告警通知 (错误/警告/信息)
         * @param context 应用上下文
         * @param title 通知标题
         * @param message 通知内容
         * @param type 通知类型 (ERROR/WARNING/INFO/SUCCESS)
         */
        @JvmStatic
        fun createAlertNotification(
            context: Context,
            title: String,
            message: String,
            type: NotificationType
        ): Notification {
            // 确保告警通道已创建
            ensureChannel(context, CHANNEL_ID_ALERTS, "Alerts", "Errors and Warnings",
                NotificationManager.IMPORTANCE_HIGH)
            
            // 根据通知类型选择优先级
            val priority = when (type) {
                // Compat priority affects only devices below API 26. On newer devices the alerts
                // channel's IMPORTANCE_HIGH decides how every alert type is shown.
                NotificationType.ERROR -> NotificationCompat.PRIORITY_HIGH
                NotificationType.WARNING -> NotificationCompat.PRIORITY_DEFAULT
                NotificationType.INFO -> NotificationCompat.PRIORITY_LOW
                NotificationType.SUCCESS -> NotificationCompat.PRIORITY_LOW
            }
            
            // Auto-cancel removes the alert when it is tapped. The content intent opens
            // MainActivity through the shared PendingIntent.
            return NotificationCompat.Builder(context, CHANNEL_ID_ALERTS)
                .setSmallIcon(getAppIcon(context))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(priority)
                .setCategory(if (type == NotificationType.ERROR) 
                    NotificationCompat.CATEGORY_ERROR 
                else 
                    NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(getMainPendingIntent(context))
                .build()
        }
        
        /**
         * 根据分类获取通知 ID
         */
        private fun getNotificationId(category: NotificationCategory): Int {
            // The when is exhaustive over the enum, so adding a category without an id here will
            // not compile.
            return when (category) {
                NotificationCategory.VPN_ERROR -> NOTIFICATION_ID_VPN_ERROR
                NotificationCategory.BATCH_ERROR -> NOTIFICATION_ID_BATCH_ERROR
                NotificationCategory.WARNING -> NOTIFICATION_ID_WARNING
                NotificationCategory.INFO -> NOTIFICATION_ID_INFO
            }
        }
        
        /**
         * 取消通知
         */
        @JvmStatic
        fun cancelNotification(context: Context, category: NotificationCategory) {
            // Cancels whatever is currently in the category's slot, whichever alert last used that
            // id.
            cancelNotificationById(context, getNotificationId(category))
        }
        
        /**
         * 根据通知 ID 取消通知
         */
        @JvmStatic
        fun cancelNotificationById(context: Context, id: Int) {
            try {
                // Cancelling an id with nothing posted is a no-op. Failures are logged, not
                // thrown.
                getNotificationManagerCompat(context)?.cancel(id)
            } catch (e: Exception) {
                VpnFileLogger.e(TAG, "取消通知ID失败: $id", e)
            }
        }
        
        /**
         * 创建并初始化所有通知通道
         */
        @JvmStatic
        fun createAllNotificationChannels(context: Context) {
            // VPN 服务通道
            ensureChannel(
                context,
                CHANNEL_ID_VPN,
                "VPN Service",
                "VPN connection status",
                NotificationManager.IMPORTANCE_LOW,
                ::configureVpnChannel
            )
            
            // 批量测速通道
            ensureChannel(
                context,
                CHANNEL_ID_BATCH_TEST,
                "Batch Speed Test",
                "Batch testing node speeds",
                NotificationManager.IMPORTANCE_LOW,
                ::configureBatchChannel
            )
            
            // 告警通道 (错误/警告)
            ensureChannel(
                context,
                CHANNEL_ID_ALERTS,
                "Alerts",
                "Errors and Warnings",
                NotificationManager.IMPORTANCE_HIGH,
                ::configureAlertChannel
            )
        }
        
        /**
         * VPN 通道配置
         */
        private fun configureVpnChannel(channel: NotificationChannel) {
            // The version check repeats the one in ensureChannel. These setters exist only on API
            // 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel.setShowBadge(false)
                channel.enableVibration(false)
                channel.setSound(null, null)
            }
        }
        
        /**
         * 批量测速通道配置
         */
        private fun configureBatchChannel(channel: NotificationChannel) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel.setShowBadge(false)
                channel.enableVibration(false)
                channel.setSound(null, null)
            }
        }
        
        /**
         * 告警通道配置
         */
        private fun configureAlertChannel(channel: NotificationChannel) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Alerts show a badge, vibrate and use the default notification sound, unlike the
                // two silent low-importance channels.
                channel.setShowBadge(true)
                channel.enableVibration(true)
                channel.setSound(
                    android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
                    null
                )
            }
        }
    }
}
