/*
 * Runs one walkthrough. It starts the local web server, picks the ports, builds an AppHost and
 * plays the input file's steps in order, printing each step before it runs. Port placeholders are
 * filled in every line and in every cache file before use. An unknown step or a throwing call ends
 * the run.
 */
package net.taltenex.android

import java.io.File
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric, with Dart played from an input file, one step a line:
 * `call METHOD [JSON arguments]`, `grant` / `deny` (the VPN dialog), `listen STREAM` /
 * `cancel STREAM`, `screen on` / `screen off`, `tap BUTTON` (a notification button), `wait MS`,
 * `cache FILE` (Dart writes the batch test cache file). ${HTTP_PORT} is a web server on this
 * machine, ${SOCKS_PORT} a free port, ${CLOSED_PORT} a port where nothing listens.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // A blank example.input, or one beginning with $, counts as unset, and the default
        // walkthrough is used.
        val input = System.getProperty("example.input")?.takeUnless { it.isBlank() || it.startsWith("$") }
            ?: "example/walkthrough.txt"
        LocalHttpServer().use { web ->
            val ports = mapOf("HTTP_PORT" to web.port, "SOCKS_PORT" to AppHost.freePort(), "CLOSED_PORT" to AppHost.freePort())
            val fill = { text: String -> ports.entries.fold(text) { acc, (name, port) -> acc.replace("\${$name}", "$port") } }
            val host = AppHost()
            // Placeholders are filled before filtering. Blank lines are skipped, and so are lines
            // starting with #, checked before any trimming.
            File(input).readLines().map(fill).filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                println("-> $line")
                // Splits at the first run of whitespace into the step word and the rest; a bare
                // word gets an empty rest.
                val (word, rest) = line.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
                when (word) {
                    "call" -> {
                        val parts = rest.split(Regex("\\s+"), 2)
                        // Whatever follows the method name is parsed as one JSON value; with
                        // nothing there, Dart sends null.
                        host.call(parts[0], parts.getOrNull(1)?.let { AppHost.fromJson(JSONTokener(it).nextValue()) })
                    }
                    "grant", "deny" -> host.answerVpnDialog(word == "grant")
                    "listen" -> host.listen(rest)
                    "cancel" -> host.cancel(rest)
                    "screen" -> host.screen(rest == "on")
                    "tap" -> host.tapNotificationAction(rest)
                    "wait" -> host.pump(rest.toLong())
                    "cache" -> File(host.activity.cacheDir, "batch_test_cache.json").writeText(fill(File(rest).readText()))
                    else -> error("unknown step: $line")
                }
            }
            // Reached only when every step succeeded; the web server closes through use either
            // way.
            host.stop()
        }
    }
}
