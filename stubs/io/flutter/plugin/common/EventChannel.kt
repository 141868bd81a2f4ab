// Stand-in for Flutter's EventChannel: the stream handler is registered with the BinaryMessenger
// stand-in, and whatever plays Dart listens and cancels through it.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}
