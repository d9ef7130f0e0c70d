package com.simple.ncw.example

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import com.pritelio.sdk.Environment
import com.simple.ncw.plugin.NcwSdkPlugin
import com.simple.ncw.server.Server
import dev.syradex.fast_rsa.FastRsaPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import org.spongycastle.jce.provider.BouncyCastleProvider
import java.security.Provider
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The host's part, as the Flutter app does it: registers what Android itself provides, attaches the
 * plugins to the engine stand-in as Flutter's plugin registrant would, and plays the Flutter side of
 * the plugins' channels. The tests go through this same wiring.
 */
class FlutterSide(context: Context, private val print: (String) -> Unit = {}) {
    val messenger = BinaryMessenger()
    /** The Flutter side's key storage: key to hex value. */
    val keyStorage = ConcurrentHashMap<String, String>()
    /** Passphrases that resolvePassphrase answers, by passphraseId. */
    val passphrases = ConcurrentHashMap<String, String>()
    /** The app's server (stubs/server), which also answers the calls file's `server` channel. */
    val backend = Server()
    /** Where handleOutgoingMessage payloads go: the app's server. Null answers an error. */
    var server: ((String) -> String)? = backend::handle
    private val network = Executors.newCachedThreadPool()
    private val mainThread = Handler(Looper.getMainLooper())
    /** Calls the plugins made to the Flutter side, in order, as (method, arguments). */
    val calls: MutableList<Pair<String, Any?>> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        // Android has its key store, and a BouncyCastle provider named "BC".
        AndroidKeyStoreProvider.install()
        if (Security.getProvider("BC") == null) {
            Security.addProvider(object : Provider("BC", "1.58", "BouncyCastle as Android names it") {
                init {
                    putAll(BouncyCastleProvider())
                }
            })
        }
        messenger.setFlutterHandler("flutter_ncw") { call, result ->
            val args = call.arguments
            calls.add(call.method to args)
            print("<< ${call.method} ${Json.write(if (call.method == "store") mapOf("keys" to (call.argument<Map<String, String>>("keys")?.keys)) else args)}")
            @Suppress("UNCHECKED_CAST")
            when (call.method) {
                "store" -> result.success(call.argument<Map<String, String>>("keys")!!.mapValues { (key, value) -> keyStorage[key] = value; true })
                "load" -> result.success(call.argument<List<String>>("keys")!!.filter { keyStorage.containsKey(it) }.associateWith { keyStorage[it] })
                "contains" -> result.success(call.argument<List<String>>("keys")!!.associateWith { keyStorage.containsKey(it) })
                "remove" -> result.success(call.argument<List<String>>("keys")!!.associateWith { keyStorage.remove(it) != null })
                // As the app awaits its HTTP call, the server answers off the main thread; the reply
                // comes back on it.
                "handleOutgoingMessage" -> server?.let {
                    network.execute {
                        val answer = runCatching { it(call.argument<String>("payload")!!) }
                        mainThread.post {
                            answer.fold(result::success) { e -> result.error("SERVER_ERROR", e.message, null) }
                        }
                    }
                } ?: result.error("NO_SERVER", "no server", null)
                "resolvePassphrase" -> result.success(passphrases[call.argument<String>("passphraseId")])
                else -> result.success(null)
            }
        }
        val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
        NcwSdkPlugin().onAttachedToEngine(binding)
        FastRsaPlugin().onAttachedToEngine(binding)
    }

    /** A reply of the plugin: the success value, or an error, or notImplemented. */
    data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode $errorMessage"
            else -> Json.write(value)
        }
    }

    /** Sends a call from the Flutter side on the main thread; reply is called when it comes. */
    @Suppress("UNCHECKED_CAST")
    fun send(channel: String, method: String, args: Any?, reply: (Reply) -> Unit) {
        if (channel == "server") {
            // The app's backend answers over the network too, so a command may wait for the device.
            network.execute {
                val answer = runCatching { Reply(backend.command(method, args as Map<String, Any?>?)) }.getOrElse { Reply(null, "SERVER_ERROR", it.message) }
                mainThread.post { reply(answer) }
            }
            return
        }
        if (channel == "host") {
            // The app's own state: the key storage a reinstalled app starts with, and the passphrase the user gives.
            val map = args as? Map<String, Any?>
            return reply(when (method) {
                "clearKeyStorage" -> Reply(keyStorage.size.also { keyStorage.clear() })
                "passphrase" -> { passphrases[map!!["passphraseId"] as String] = map["passphrase"] as String; Reply(true) }
                else -> Reply(null, notImplemented = true)
            })
        }
        if (channel == "flutter_ncw" && method == "initialize") {
            // The app talks to the server of the environment it initializes the SDK with.
            val map = args as? Map<String, Any?>
            val env = (map?.get("pritelioOptions") as? Map<String, Any?>)?.get("env") as? String
            runCatching { Environment.valueOf(env ?: "DEFAULT").descriptor }.onSuccess { backend.environments[map?.get("deviceId") as? String ?: ""] = it }
        }
        messenger.callPlatform(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = reply(Reply(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply(Reply(null, errorCode, errorMessage))
            override fun notImplemented() = reply(Reply(null, notImplemented = true))
        })
    }

    /** Runs the main looper, as Android would, until done() or the time limit. */
    fun runUntil(timeoutMillis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return true
    }

    /** Sends a call and waits for its reply. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMillis: Long = 60_000): Reply {
        var reply: Reply? = null
        send(channel, method, args) { reply = it }
        check(runUntil(timeoutMillis) { reply != null }) { "no reply to $channel $method" }
        return reply!!
    }
}
