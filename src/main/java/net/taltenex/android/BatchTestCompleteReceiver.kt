/*
 * Turns a BATCH_TEST_COMPLETE broadcast into one completion event on the bridge's
 * batch-test-complete sink.
 */
package net.taltenex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BatchTestCompleteReceiver(
    private val bridge: MainActivity.BatchTestBridge
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Other actions are ignored, and the null-safe check also drops a null intent.
        if (intent?.action == "BATCH_TEST_COMPLETE") {
            // A missing success extra counts as success, hence the default true.
            val success = intent.getBooleanExtra("success", true)
            val reason = intent.getStringExtra("reason")
            VpnFileLogger.d("MainActivity", "收到测试完成广播: success=$success, reason=$reason")
            // A null reason becomes an empty string, so the map sent to Flutter always holds a
            // string, and completed is always true.
            bridge.safeSuccess(bridge.batchTestCompleteSink, mapOf(
                "completed" to true,
                "success" to success,
                "reason" to (reason ?: "")
            ))
        }
    }
}
