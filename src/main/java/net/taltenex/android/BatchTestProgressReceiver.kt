/*
 * Forwards BATCH_TEST_PROGRESS broadcasts to the bridge's progress sink as a map of current, total
 * and results; other actions and null intents are ignored.
 */
package net.taltenex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BatchTestProgressReceiver(
    private val bridge: MainActivity.BatchTestBridge
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "BATCH_TEST_PROGRESS") {
            // Missing counts default to 0, so an intent without extras sends current=0 and
            // total=0.
            val current = intent.getIntExtra("current", 0)
            val total = intent.getIntExtra("total", 0)
            // On Android 13 (Tiramisu) and later the typed getter is used through the compat
            // helper; older versions use the deprecated untyped getter with a safe cast.
            val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtraCompat<ArrayList<*>>("results")
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("results") as? ArrayList<*>
            }
            // Null or non-list results become an empty list, so Flutter always receives a list.
            bridge.safeSuccess(bridge.batchTestProgressSink, mapOf(
                "current" to current,
                "total" to total,
                "results" to (results ?: emptyList<Any>())
            ))
        }
    }
}
