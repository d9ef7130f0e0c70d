/*
 * Bridges a key storage interface to Dart code over a Flutter MethodChannel. Each operation packs
 * its input under "keys", invokes the Dart method of the same name, and hands the reply to the
 * caller's callback. contains, remove and store go through invokeBlockingMethod, which holds the
 * calling thread until Dart answers. load launches on the main dispatcher and returns at once.
 * Byte values cross the channel as hex strings: store encodes them and load decodes them. Errors,
 * notImplemented and unexpected replies are logged and delivered as an empty map instead of being
 * thrown.
 */
package com.simple.ncw.plugin

import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.logger.Logger
import com.pritelio.sdk.keys.PritelioKeyStorage
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * tag prefixes every log line, and the one channel carries all four operations.
 */
class PritelioKeyStorageImpl(
    private val tag: String,
    private val channel: MethodChannel,
) : PritelioKeyStorage {

    // Invokes the channel method and blocks until the Flutter side answers.
    private fun invokeBlockingMethod(
        arguments: Any,
        callback: (Map<String, Boolean>) -> Unit,
        methodName: String,
    ) {
        // runBlocking keeps the caller's thread waiting until the suspendCoroutine below resumes,
        // while the channel call itself runs on the main dispatcher.
        runBlocking(Dispatchers.Main) {
            // suspendCoroutine turns the one-shot MethodChannel.Result into a plain value, and
            // each branch of that Result resumes exactly once.
            val result: Map<String, Boolean> = suspendCoroutine { continuation ->
                channel.invokeMethod(methodName, arguments, object : MethodChannel.Result {
                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?,
                    ) {
                        Logger.e(
                            "$tag - $methodName error: $errorCode, $errorMessage, $errorDetails"
                        )
                        continuation.resume(emptyMap()) // Resume with the default value
                    }

                    override fun notImplemented() {
                        Logger.e("$tag - $methodName notImplemented")
                        continuation.resume(emptyMap()) // Resume with the default value
                    }

                    override fun success(response: Any?) {
                        Logger.d("$tag - $methodName success: $response")
                        // Only a Map reply is passed on as the result. Anything else, including
                        // null, takes the else branch and becomes an empty map.
                        if (response is Map<*, *>) {
                            try {
                                continuation.resume(response as Map<String, Boolean>) // Resume with the typed result
                            } catch (e: Throwable) {
                                Logger.e("$tag - $methodName error: ${e.message}")
                                continuation.resume(emptyMap()) // Resume with the default value
                            }
                        } else {
                            Logger.e(
                                "$tag - $methodName error: unexpected result: $response"
                            )
                            continuation.resume(emptyMap()) // Handle unexpected response type
                        }
                    }
                })
            }
            // The callback runs inside runBlocking, so it has finished before invokeBlockingMethod
            // returns.
            callback(result)
        }

    }

    /**
     * The reply maps each key to a Boolean, for example {"a": true, "b": false}. An empty map also
     * results when the call fails.
     */
    override fun contains(keys: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        Logger.i("$tag - contains keys: $keys")
        val arguments = hashMapOf(
            "keys" to keys.toList()
        )
        invokeBlockingMethod(arguments, callback, "contains")
        // Because the call blocks, this line is logged only after the callback has already run.
        Logger.i("$tag - after contains keys: $keys")
    }

    override fun load(keys: Set<String>, callback: (Map<String, ByteArray?>) -> Unit) {
        Logger.d("$tag - load keys: $keys")
        val arguments = hashMapOf(
            "keys" to keys.toList()
        )
        // Unlike the other operations, this launch does not wait, so load returns before its
        // callback runs.
        CoroutineScope(Dispatchers.Main).launch {
            channel.invokeMethod("load", arguments, object : MethodChannel.Result {
                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    Logger.e(
                        "$tag - load error: $errorCode, $errorMessage, $errorDetails"
                    )
                    callback(emptyMap())
                }

                override fun notImplemented() {
                    Logger.e("$tag - load notImplemented")
                    callback(emptyMap())
                }

                override fun success(result: Any?) {
                    // Only the reply's keys are logged here, not the hex values.
                    Logger.d("$tag - load success: ${(result as? Map<*, *>)?.keys}")
                    if (result is Map<*, *>) {
                        try {
                            // Values are expected to be hex strings. A value that is not a String
                            // fails when forEach hands it to fromHexString, and that exception
                            // lands in the catch below.
                            val hexValues: Map<String, String> =
                                result as Map<String, String>
                            val mutableMap = hashMapOf<String, ByteArray>()
                            hexValues.forEach { (key, value) ->
                                mutableMap[key] = value.fromHexString()
                            }
                            // The result contains only the keys that Dart returned, so requested
                            // keys that were not found are simply absent rather than mapped to
                            // null.
                            callback(mutableMap)
                        } catch (e: Throwable) {
                            Logger.e("$tag - load error: ${e.message}")
                            callback(emptyMap())
                        }
                    } else {
                        Logger.e(
                            "$tag - load error: unexpected result: $result"
                        )
                        callback(emptyMap())
                    }
                }

            })
        }
    }

    override fun remove(keys: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        Logger.i("$tag - remove keys: $keys")
        val arguments = hashMapOf(
            "keys" to keys.toList()
        )
        invokeBlockingMethod(arguments, callback, "remove")
    }

    override fun store(map: Map<String, ByteArray>, callback: (Map<String, Boolean>) -> Unit) {
        Logger.d("$tag - store keys: $map")
        // Each value is hex-encoded so the channel carries strings, and load reverses this with
        // fromHexString.
        val mutableMap = hashMapOf<String, String>()
        map.forEach { (key, value) ->
            mutableMap[key] = value.toHexString()
        }
        // Despite its name, the "keys" entry here carries the whole key-to-hex map rather than a
        // list.
        val arguments = hashMapOf(
            "keys" to mutableMap
        )
        invokeBlockingMethod(arguments, callback, "store")
    }
}
