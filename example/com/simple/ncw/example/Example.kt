package com.simple.ncw.example

import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The example host: runs a calls file (-Dexample.file=...) against the plugins as the Flutter app
 * would. One JSON object a line, `{"channel":..., "method":..., "args":{...}}`; `#` lines are skipped;
 * `"wait":false` sends the next line before the reply comes; `"after":"m"` first waits for the plugins'
 * call `m`, or the reply to a `"wait":false` line of method `m`, since the previous line was sent;
 * `$requestId`, `$txId`, `$deviceId`, `$keyId` and `$privateKey` in args stand for the last such value
 * seen, and `$name` for the member `name` of the last `server` reply that had one (a string as is,
 * else its JSON). Prints `> channel method args`, `< reply`, and each call the plugins make to the
 * Flutter side as `<< method args`. Fails if a reply never came.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val seen = HashMap<String, String>()
    /** What was printed; `"after"` looks at what came since the previous line was sent. */
    private val printed = java.util.Collections.synchronizedList(ArrayList<String>())

    private fun out(line: String) {
        println(line)
        printed.add(line)
        if (line.startsWith("<")) remember(line)
    }

    /** Keeps the last requestId, txId, deviceId, keyId and privateKey that a reply or a plugin's call held, for the `$` names of later lines. */
    private fun remember(text: String) {
        for (name in listOf("requestId", "txId", "deviceId", "keyId", "privateKey")) {
            Regex("\\\\?\"$name\\\\?\":\\\\?\"([^\"\\\\]+)").findAll(text).lastOrNull()?.let { seen[name] = it.groupValues[1] }
        }
    }

    @Test
    fun run() {
        val file = File(System.getProperty("example.file").orEmpty())
        require(file.isFile) { "give the calls file: -Dexample.file=<calls file>" }
        val flutter = FlutterSide(RuntimeEnvironment.getApplication(), ::out)
        var pending = 0
        val timeout = System.getProperty("example.timeout")?.toLongOrNull() ?: 120_000
        var sent = 0
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // "after":"<method>": first wait for the plugin's call of that method, or the reply to that method, since the previous line.
            (Json.readObject(line)["after"] as? String)?.let { after ->
                val since = sent
                if (!flutter.runUntil(timeout) { synchronized(printed) { printed.drop(since).any { it.startsWith("<< $after ") || it.startsWith("< $after: ") } } }) {
                    fail("no $after before $line")
                }
            }
            sent = printed.size
            var text = line
            seen.forEach { (name, value) -> text = text.replace("\$$name", value) }
            val call = Json.readObject(text)
            val channel = call["channel"] as String
            val method = call["method"] as String
            out("> $channel $method ${Json.write(call["args"])}")
            var replied = false
            pending++
            flutter.send(channel, method, call["args"]) { reply ->
                out("< ${if (call["wait"] == false) "$method: " else ""}$reply")
                if (method == "generateDeviceId") reply.value?.let { seen["deviceId"] = it.toString() }
                if (channel == "server") (reply.value as? Map<*, *>)?.forEach { (name, value) -> seen["$name"] = value as? String ?: Json.write(value) }
                replied = true
                pending--
            }
            if (call["wait"] != false && !flutter.runUntil(timeout) { replied }) {
                fail("no reply to $channel $method")
            }
        }
        if (!flutter.runUntil(timeout) { pending == 0 }) fail("$pending replies never came")
    }
}
