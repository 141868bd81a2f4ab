/*
 * Plays both Android and Dart around MainActivity under Robolectric. Every wait is a pump: the
 * main looper advances in small steps, then deliver hands on what the app queued. It creates or
 * restarts services, and sends activity starts either to onNewIntent or to the pending VPN dialog.
 * Dart's side goes through the engine's dartExecutor: call feeds the handler for CHANNEL and pumps
 * until a Reply arrives, listen attaches a printing sink, and dartSide catches what the app
 * invokes on Dart. stop destroys the services, then the activity.
 */
package net.taltenex.android

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host around MainActivity under Robolectric: it does what Android does for the app (starts
 * the services it starts, shows the VPN dialog, delivers new intents, runs the main looper), and
 * lets its caller play Dart over the Flutter stand-in. Everything Dart would see is printed.
 */
class AppHost(private val out: (String) -> Unit = ::println) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs the activity from create through resume, so the channels are registered before
     * the dart field below reads the engine.
     */
    val activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = activityController.get()
    private val dart = activity.flutterEngine!!.dartExecutor
    /**
     * One controller per service class; a repeated start reuses it and gets another
     * onStartCommand. Insertion order decides the order in which stop destroys them.
     */
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0
    /**
     * Set by deliver to the latest activity start not aimed at MainActivity; call stops waiting
     * once it is set, and answerVpnDialog consumes it.
     */
    private var vpnDialog: Intent? = null
    val dartCalls = mutableListOf<String>()
    val events = mutableMapOf<String, MutableList<Any?>>()

    init {
        dart.dartSide = { _, method, arguments ->
            dartCalls += method
            out("dart <- $method ${arguments ?: ""}".trim())
        }
    }

    /** Dart's answer slot for one method call. */
    inner class Reply(private val method: String) : MethodChannel.Result {
        /**
         * done turns true on any of the three answers; code is null after success, the error code
         * after error, and "notImplemented" after notImplemented.
         */
        var done = false
        var value: Any? = null
        var code: String? = null

        override fun success(result: Any?) = finish(null, result, "success $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            finish(errorCode, null, "error $errorCode $errorMessage")
        override fun notImplemented() = finish("notImplemented", null, "not implemented")

        private fun finish(code: String?, value: Any?, text: String) {
            this.code = code
            this.value = value
            done = true
            out("<- $method: $text")
        }
    }

    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 15_000): Reply {
        val reply = Reply(method)
        dart.methodHandlers.getValue(MainActivity.CHANNEL).onMethodCall(MethodCall(method, arguments), reply)
        // Also stops when a dialog opens, because a startVpn that needs permission answers only
        // after grant or deny. After timeoutMs the reply comes back with done still false rather
        // than failing.
        pumpUntil(timeoutMs) { reply.done || vpnDialog != null }
        return reply
    }

    fun listen(stream: String) {
        dart.streamHandlers.getValue(stream).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.getOrPut(stream) { mutableListOf() } += event
                out("event $stream: $event")
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = out("event $stream: error $errorCode")
            override fun endOfStream() = out("event $stream: end")
        })
    }

    fun cancel(stream: String) = dart.streamHandlers.getValue(stream).onCancel(null)

    /** Answers the VPN permission dialog that the app opened. */
    fun answerVpnDialog(granted: Boolean) {
        pump(0)
        val dialog = checkNotNull(vpnDialog) { "no VPN dialog is open" }
        // Cleared before the result goes in, so a dialog the app opens while handling this one is
        // recorded afresh.
        vpnDialog = null
        shadowOf(activity).receiveResult(dialog, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        pump(0)
    }

    fun screen(on: Boolean) {
        app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
        pump(0)
    }

    /** Taps the button with this title on the posted notifications. */
    fun tapNotificationAction(title: String) {
        val manager = app.getSystemService(NotificationManager::class.java)
        // first throws NoSuchElementException when no posted button has exactly this title; when
        // several match, the first one wins.
        val action = shadowOf(manager).allNotifications.flatMap { it.actions?.toList() ?: emptyList() }
            .first { it.title == title }
        action.actionIntent.send()
        pump(0)
    }

    /**
     * pump(0) is exactly one round, because the deadline has already passed at the first check;
     * pump(500) keeps going for about half a second of real time.
     */
    fun pump(ms: Long) = pumpUntil(ms) { false }

    fun pumpUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advances Robolectric's clock by STEP_MS and runs whatever falls due; the real sleep
            // below gives work on other threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            deliver()
            // done is checked before the deadline, so a condition that is already met wins even at
            // timeout 0.
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(STEP_MS)
        }
    }

    /**
     * Android's part: destroys services that stopped themselves, starts the ones asked for (a
     * foreground start fails as on Android when its service is not in the foreground after the
     * command), routes activity starts.
     */
    private fun deliver() {
        // A service that stopped itself is destroyed and dropped here, so a later start of its
        // class builds a new instance.
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            val running = services[type]
            val foregroundStart = ShadowForegroundStart.foregroundStarts.removeIf { it === intent }
            // Taken before the command: a service already in the foreground passes even if this
            // command does nothing, while a fresh service that never calls startForeground fails
            // the check below.
            val wasForeground = running != null && isForeground(running.get())
            if (running != null) {
                running.withIntent(intent).startCommand(0, ++startId)
            } else {
                services[type] = Robolectric.buildService(type, intent).create().startCommand(0, ++startId)
            }
            check(!foregroundStart || wasForeground || isForeground(services.getValue(type).get())) {
                "Context.startForegroundService() did not then call Service.startForeground(): $intent"
            }
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            // Any start not aimed at MainActivity is taken as the VPN dialog, and a later one
            // replaces an earlier one.
            if (intent.component?.className == MainActivity::class.java.name) {
                activityController.newIntent(intent)
            } else {
                vpnDialog = intent
            }
        }
    }

    private fun isForeground(service: Service) = shadowOf(service).run { !isForegroundStopped && lastForegroundNotification != null }

    fun stop() {
        services.values.forEach { it.destroy() }
        services.clear()
        activityController.pause().stop().destroy()
    }

    companion object {
        private const val STEP_MS = 10L

        /**
         * The port is free when it is returned, but nothing holds it afterwards.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        /** Dart's values from JSON: maps, lists, strings, numbers, booleans. */
        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            // org.json's null marker becomes a Kotlin null, so {"a":[1,null]} comes out as
            // mapOf("a" to listOf(1, null)).
            JSONObject.NULL -> null
            else -> value
        }
    }
}
