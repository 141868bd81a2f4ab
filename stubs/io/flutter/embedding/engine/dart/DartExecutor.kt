// Stand-in for Flutter's DartExecutor: holds the handlers that the host registers and hands every
// host-to-Dart call to `dartSide`, which the start example or a test sets in place of Dart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()
    var dartSide: (channel: String, method: String, arguments: Any?) -> Unit = { _, _, _ -> }

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /**
     * Unlike Flutter, which encodes the call and posts it to Dart, this hands it straight to
     * `dartSide`, a no-op by default.
     */
    override fun sendToDart(channel: String, method: String, arguments: Any?) = dartSide(channel, method, arguments)
}
