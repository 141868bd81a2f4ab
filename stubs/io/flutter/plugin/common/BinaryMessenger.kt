// Stand-in for Flutter's engine messenger (io.flutter.plugin.common.BinaryMessenger): no Dart VM,
// no codec; channels register their handlers here, and whatever plays Dart reaches them here.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)
    fun sendToDart(channel: String, method: String, arguments: Any?)
}
