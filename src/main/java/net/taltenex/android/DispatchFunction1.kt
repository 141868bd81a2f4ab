package net.taltenex.android

import io.flutter.plugin.common.EventChannel
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

/**
 * dispatchIndex picks the target: 0 attaches the progress sink, 1 the complete sink, and any other
 * value calls disconnectOnCancel. The receiver and argument must match that index, or the casts
 * throw ClassCastException; the argument may be null (a cancelled stream, a normal completion).
 */
class DispatchFunction1(val receiver: Any?, val dispatchIndex: Int) : Function1<Any?, Unit> {
  override operator fun invoke(argument: Any?) = when (dispatchIndex) {
    0 -> { MainActivity.BatchTestBridge.attachProgressSink(receiver as MainActivity.BatchTestBridge, argument as EventChannel.EventSink?) }
    1 -> { MainActivity.BatchTestBridge.attachCompleteSink(receiver as MainActivity.BatchTestBridge, argument as EventChannel.EventSink?) }
    else -> { XRayVpnServiceTestSingleUrlConnection2.disconnectOnCancel(receiver as Ref.ObjectRef<HttpURLConnection?>, argument as Throwable?) }
  }
}
