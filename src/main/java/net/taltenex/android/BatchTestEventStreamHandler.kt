/*
 * Adapts a callback to Flutter's EventChannel.StreamHandler: listening hands the sink to the
 * callback, and cancelling hands it null.
 */
package net.taltenex.android

import io.flutter.plugin.common.EventChannel

class BatchTestEventStreamHandler(
    private val onListenHandler: (EventChannel.EventSink?) -> Unit,
    private val name: String,
    private val bridge: MainActivity.BatchTestBridge
) : EventChannel.StreamHandler {
    override fun onCancel(arguments: Any?) {
        onListenHandler(null)
        // Only cancelling the progress stream unregisters the bridge's broadcast receivers; any
        // other name just clears the sink.
        if (name == "batch_test_progress_stream") {
            bridge.unregisterReceivers()
        }
    }
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        onListenHandler(events)
    }
}
