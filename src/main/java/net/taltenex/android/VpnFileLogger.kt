package net.taltenex.android

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用日志：写入 android.util.Log，并在 init 之后缓冲写入应用目录下的日志文件
 */
object VpnFileLogger {
    private const val FLUSH_THRESHOLD = 64
    private val buffer = ArrayList<String>()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** The log file, known once init has run; MainActivity copies it for the user. */
    @Volatile
    var logFile: File? = null
        private set

    fun init(context: Context) {
        if (logFile != null) return
        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        logFile = File(dir, "vpn.log")
    }

    fun d(tag: String, msg: String, t: Throwable? = null) = write(Log.DEBUG, tag, msg, t)
    fun i(tag: String, msg: String, t: Throwable? = null) = write(Log.INFO, tag, msg, t)
    fun w(tag: String, msg: String, t: Throwable? = null) = write(Log.WARN, tag, msg, t)
    fun e(tag: String, msg: String, t: Throwable? = null) = write(Log.ERROR, tag, msg, t)

    private fun write(priority: Int, tag: String, msg: String, t: Throwable?) {
        val text = if (t == null) msg else "$msg\n${Log.getStackTraceString(t)}"
        Log.println(priority, tag, text)
        if (logFile == null) return
        val level = "VDIWE"[priority - Log.VERBOSE]
        val line = "${synchronized(timeFormat) { timeFormat.format(Date()) }} $level/$tag: $text"
        val full = synchronized(buffer) {
            buffer.add(line)
            buffer.size >= FLUSH_THRESHOLD
        }
        if (full) flushAll()
    }

    /** Appends every buffered line to the log file. */
    fun flushAll() {
        val file = logFile ?: return
        val lines = synchronized(buffer) { ArrayList(buffer).also { buffer.clear() } }
        if (lines.isEmpty()) return
        try {
            synchronized(this) { file.appendText(lines.joinToString("\n", postfix = "\n")) }
        } catch (e: Exception) {
            Log.e("VpnFileLogger", "写入日志文件失败", e)
        }
    }
}
