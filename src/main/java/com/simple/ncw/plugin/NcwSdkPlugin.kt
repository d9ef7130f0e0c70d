/*
 * Bridges a Flutter method channel to a native wallet SDK. Each incoming call is dispatched by
 * name and its arguments are read with defaults. Per-device calls then fetch the SDK instance with
 * getInstance(deviceId) and invoke it. Synchronous results are replied at once; asynchronous
 * results arrive in SDK callbacks, are serialized by the shared Gson instance into a JSON string
 * or a list of JSON strings, and go back through sendReply. Joining a wallet and recovering keys
 * also call back into Dart on the same channel, always posted to the main looper.
 * onAttachedToEngine must run before any call, because it sets the channel and context that every
 * other path reads.
 */
package com.simple.ncw.plugin

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.pritelio.logger.Logger
import com.pritelio.sdk.Environment
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.PritelioOptions
import com.pritelio.sdk.adddevice.PritelioJoinWalletHandler
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.events.PritelioEventHandler
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.DerivationParams
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyData
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.logger.Level
import com.pritelio.sdk.transactions.TransactionSignature
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CompletableFuture

/**
 * A Flutter plugin class for managing method calls that interface with a native SDK.
 *
 * This plugin implements the [FlutterPlugin] interface and manages communication
 * between Flutter and the native SDK through method channels.
 * It provides various methods that can be called from Flutter,
 * such as initializing the SDK, managing MPC keys, and handling various device operations.
 */
class NcwSdkPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set in onAttachedToEngine. The join-wallet callbacks and the passphrase resolver in the
     * companion object use it to call into Dart, so reading it before attachment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var appContext: Context
    /**
     * One instance is shared by every reply helper. serializeNulls makes null fields appear as
     * explicit JSON nulls instead of being omitted, so the Dart side always receives the same set
     * of keys for a given SDK type.
     */
    private val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()

    /**
     * Called when the plugin is attached to the Flutter engine.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name is the contract with the Dart side, which must open a channel with
        // exactly this name. The same channel carries both Dart-to-native calls and the
        // native-to-Dart invocations made by the join-wallet and passphrase code.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_ncw")
        methodChannel.setMethodCallHandler(this)
        // The application context, not an activity, is used for SDK initialization, log-file URIs
        // and the content resolver, so none of these hold a reference to a screen.
        appContext = flutterPluginBinding.applicationContext
    }

    /**
     * Called when the plugin is detached from the Flutter engine.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared. Instances created through Pritelio.initialize are not
        // touched here.
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Handles method calls from Flutter and invokes corresponding native code.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Catches failures that happen while a branch runs, such as a bad option name or a
        // non-numeric derivation field. It does not cover SDK callbacks that complete later on
        // another path.
        try {
            when (call.method) {
                "initialize" -> {
                    // A missing deviceId becomes an empty string and is passed on unchanged. The
                    // same default is used in every branch below.
                    val deviceId = call.argument<String>("deviceId") ?: ""

                    // Event listener to pass to the SDK
                    val pritelioEventHandler = PritelioEventHandlerImpl(deviceId, methodChannel)

                    // If the map is absent, every option falls back to the defaults chosen in
                    // buildPritelioOptions.
                    val pritelioOptionsMap = call.argument<Map<String, Any?>>("pritelioOptions") ?: emptyMap()
                    // Native options for initializing the SDK
                    val pritelioOptions = buildPritelioOptions(pritelioOptionsMap, pritelioEventHandler)
                    Logger.i("pritelioOptions: $pritelioOptions")

                    // Handlers to pass to the SDK
                    val keyStorageHandler = PritelioKeyStorageImpl(deviceId, methodChannel)
                    val messageHandler = PritelioMessageHandlerImpl(deviceId, methodChannel)

                    // Initialize SDK
                    try {
                        // The device id, both handlers and the options are bound together here.
                        // The later getInstance(deviceId) calls must use the same id that was
                        // passed to this call.
                        Pritelio.initialize(
                            appContext,
                            deviceId,
                            messageHandler,
                            keyStorageHandler,
                            pritelioOptions
                        )
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("error", e.message, null)
                    }
                }

                "generateDeviceId" -> {
                    val deviceId = Pritelio.generateDeviceId()
                    result.success(deviceId)
                }

                "getPhysicalDeviceId" -> {
                    val physicalDeviceId = Pritelio.getPhysicalDeviceId()
                    result.success(physicalDeviceId)
                }

                "generateRandomPassphrase" -> {
                    val passphrase = Pritelio.generateRandomPassphrase()
                    // Unlike the two branches above, this one replies through sendReply. If
                    // encoding the value fails, Dart therefore gets an error instead of an
                    // uncaught exception.
                    sendReply(result, passphrase)
                }

                "generatePassphraseId" -> {
                    val passphraseId = Pritelio.generatePassphraseId()
                    sendReply(result, passphraseId)
                }

                "getUriForLogFiles" -> {
                    // The result may be null; that case is handled by the safe call below.
                    val uri = Pritelio.getUriForLogFiles(appContext)
                    // Uri is turned into a string because the channel codec has no Uri type; a
                    // missing Uri is sent as null.
                    sendReply(result, uri?.toString())
                }

                "readBytesFromContentUri" -> {
                    // Three distinct error codes let Dart tell the cases apart: INVALID_URI when
                    // the argument is missing, NO_DATA when the resolver returns no stream, and
                    // READ_ERROR when parsing, opening or reading throws.
                    val uriString = call.argument<String>("uri")
                    if (uriString != null) {
                        try {
                            val uri = Uri.parse(uriString)
                            val inputStream = appContext.contentResolver.openInputStream(uri)
                            // use closes the stream even if reading fails. The whole content is
                            // loaded into one byte array and returned as a byte list over the
                            // channel.
                            val bytes = inputStream?.use { it.readBytes() }

                            if (bytes != null) {
                                result.success(bytes)
                            } else {
                                result.error("NO_DATA", "Failed to read data from URI: $uriString", null)
                            }
                        } catch (e: Exception) {
                            result.error("READ_ERROR", "Exception while reading URI: ${e.message}", null)
                        }
                    } else {
                        result.error("INVALID_URI", "URI is null", null)
                    }
                }

                "requestJoinExistingWallet" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    // getInstance runs synchronously inside the outer try, so if it throws, the
                    // error is replied at once.
                    val ncwSdk = Pritelio.getInstance(deviceId)

                    // The two handler methods only notify Dart through separate channel
                    // invocations. The call's own result is answered once, by the trailing
                    // completion lambda, with the key descriptors.
                    ncwSdk.requestJoinExistingWallet(object : PritelioJoinWalletHandler {
                        override fun onProvisionerFound() {
                            Logger.i("requestJoinExistingWallet onProvisionerFound")
                            val arguments = hashMapOf("deviceId" to deviceId)
                            // MethodChannel.invokeMethod must run on the platform main thread, but
                            // these callbacks may arrive on an SDK thread. The invocation is
                            // therefore posted to the main looper.
                            Handler(Looper.getMainLooper()).post {
                                postProvisionerFound(methodChannel, "handleJoinWalletOnProvisionerFound", arguments, deviceId)
                            }
                        }

                        override fun onRequestId(requestId: String) {
                            Logger.i("requestJoinExistingWallet onRequestId requestId:$requestId")
                            val arguments = hashMapOf("deviceId" to deviceId, "requestId" to requestId)
                            Handler(Looper.getMainLooper()).post {
                                postRequestId(methodChannel, "handleJoinWalletOnRequestId", arguments, deviceId)
                            }
                        }
                    }) { keyDescriptors -> replyJoinWalletKeyDescriptors(this, result, keyDescriptors) }
                }

                "approveJoinWalletRequest" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val requestId = call.argument<String>("requestId") ?: ""

                    // A missing requestId is sent as an empty string. The reply is the list of
                    // join-wallet descriptors, each as a JSON string.
                    Pritelio.getInstance(deviceId).approveJoinWalletRequest(requestId) { joinWalletDescriptors ->
                        replyJoinWalletDescriptors(this, result, joinWalletDescriptors)
                    }
                }

                "stopJoinWallet" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    Pritelio.getInstance(deviceId).stopJoinWallet()
                    // The reply is sent right after stopJoinWallet returns. It only confirms that
                    // the call was made; a pending requestJoinExistingWallet result is answered by
                    // its own callback.
                    result.success(true)
                }

                "generateMpcKeys" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val algorithmsList = call.argument<List<String>>("algorithms") ?: emptyList()

                    // Unrecognized names are dropped silently, and duplicates collapse in the set.
                    // For example, two equal valid names plus one unknown string give a
                    // one-element set. An empty or missing list passes an empty set to the SDK.
                    val algorithmsSet = HashSet<Algorithm>()
                    for (algorithmString in algorithmsList) {
                        val algorithm = Algorithm.from(algorithmString)
                        if (algorithm != null) {
                            algorithmsSet.add(algorithm)
                        }
                    }

                    Pritelio.getInstance(deviceId).generateMPCKeys(algorithmsSet) { keyDescriptors ->
                        replyMpcKeyDescriptors(this, result, keyDescriptors)
                    }
                }

                "takeover" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    Pritelio.getInstance(deviceId).takeover { fullKeys ->
                        replyTakeoverKeys(this, result, fullKeys)
                    }
                }

                "exportFullKeys" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val chainCode = call.argument<String>("chainCode") ?: ""
                    // Each list of shares becomes a set in parseCloudKeyShares, so repeated shares
                    // under one key are dropped.
                    val cloudKeySharesMap = call.argument<Map<String, List<String>>>("cloudKeyShares") ?: emptyMap()
                    val cloudKeyShares = parseCloudKeyShares(cloudKeySharesMap)

                    Pritelio.getInstance(deviceId).exportFullKeys(chainCode, cloudKeyShares) { fullKeys ->
                        replyExportedFullKeys(this, result, fullKeys)
                    }
                }

                "getKeysStatus" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    // Each status entry is serialized on its own, so Dart receives a list of JSON
                    // strings rather than one JSON array.
                    val keysJsonList = Pritelio.getInstance(deviceId).getKeysStatus().map { gson.toJson(it) }
                    sendReply(result, keysJsonList)
                }

                "deriveAssetKey" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val extendedPrivateKey = call.argument<String>("extendedPrivateKey") ?: ""

                    // Values arrive as strings and are converted to integers in
                    // parseDerivationParams.
                    val bip44DerivationParamsMap = call.argument<Map<String, String>>("bip44DerivationParams") ?: emptyMap()
                    val bip44DerivationParams = parseDerivationParams(bip44DerivationParamsMap)

                    Pritelio.getInstance(deviceId).deriveAssetKey(extendedPrivateKey, bip44DerivationParams) { keyData ->
                        replyKeyData(this, result, keyData)
                    }
                }

                "signTransaction" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val txId = call.argument<String>("txId") ?: ""

                    Pritelio.getInstance(deviceId).signTransaction(txId) { transactionSignature ->
                        replyTransactionSignature(this, result, transactionSignature)
                    }
                }

                "stopSignTransaction" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    // As with stopJoinWallet, true is replied as soon as the stop call returns.
                    Pritelio.getInstance(deviceId).stopSignTransaction()
                    result.success(true)
                }

                "backupKeys" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    // Missing passphrase or passphraseId values are sent to the SDK as empty
                    // strings, not rejected.
                    val passphrase = call.argument<String>("passphrase") ?: ""
                    val passphraseId = call.argument<String>("passphraseId") ?: ""

                    Pritelio.getInstance(deviceId).backupKeys(passphrase, passphraseId) { keyBackups ->
                        replyKeyBackups(this, result, keyBackups)
                    }
                }

                "recoverKeys" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""

                    // The first argument is called by the SDK whenever it needs a passphrase for a
                    // given id. That call blocks until Dart answers. The second argument replies
                    // to this call with the recovery results.
                    Pritelio.getInstance(deviceId).recoverKeys(
                        PassphraseResolver { passphraseId -> resolvePassphraseBlocking(passphraseId, deviceId, this@NcwSdkPlugin) },
                        { keyRecoveries -> replyKeyRecoveries(this, result, keyRecoveries) }
                    )
                }

                "getCurrentStatus" -> {
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val status = Pritelio.getInstance(deviceId).getCurrentStatus()
                    // A single status object is replied as one JSON string, not as a list.
                    sendReply(result, gson.toJson(status))
                }

                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            // Throwable is caught, not just Exception, so errors as well as exceptions become a
            // Dart "error" reply with the message. That message can be null.
            Logger.e(e, "Failed to handle method call ${call.method}")
            result.error("error", e.message, null)
        }
    }

    /**
     * The parameter name aside, this also carries plain strings, lists and nulls. If
     * result.success throws, for example because the codec cannot encode the value, an error reply
     * is sent instead.
     */
    private fun sendReply(result: MethodChannel.Result, jsonData: Any?) {
        try {
            result.success(jsonData)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }

    /**
     * A missing field defaults to 0. A non-integer string throws NumberFormatException, which the
     * outer catch turns into an error reply. For example, {"coinType":"60","index":"3"} gives (60,
     * 0, 0, 3).
     */
    private fun parseDerivationParams(map: Map<String, String>): DerivationParams {
        Logger.i("bip44DerivationParamsMap: $map")
        return DerivationParams(
            map["coinType"]?.toInt() ?: 0,
            map["account"]?.toInt() ?: 0,
            map["change"]?.toInt() ?: 0,
            map["index"]?.toInt() ?: 0
        )
    }

    private fun parseCloudKeyShares(map: Map<String, List<String>>): Map<String, Set<String>> {
        // Only the keys are logged, the shares themselves are secret
        Logger.d("cloudKeySharesMap: ${map.keys}")
        // For example, {"a": ["s1","s1","s2"]} becomes {"a": {"s1","s2"}}. An empty input map
        // yields an empty map.
        val result = HashMap<String, Set<String>>()
        for ((key, value) in map) {
            result[key] = value.toSet()
        }
        return result
    }

    private fun buildPritelioOptions(
        pritelioOptionsMap: Map<String, Any?>,
        pritelioEventHandler: PritelioEventHandler
    ): PritelioOptions {
        Logger.i("pritelioOptionsString: $pritelioOptionsMap")

        // The `as String?` casts throw ClassCastException if Dart sends a non-string. logToConsole
        // uses a safe cast, so any non-boolean value becomes false.
        val envString = pritelioOptionsMap["env"] as String? ?: "DEFAULT"
        val logLevelString = pritelioOptionsMap["logLevel"] as String? ?: "INFO"
        val logToConsole = pritelioOptionsMap["logToConsole"] as? Boolean ?: false

        // valueOf requires the exact enum constant name, and an unknown name throws
        // IllegalArgumentException. For example, logLevel "info" in lower case fails, while a
        // missing logLevel falls back to "INFO".
        return PritelioOptions.Builder()
            .setEnv(Environment.valueOf(envString))
            .setLogLevel(Level.valueOf(logLevelString))
            .setLogToConsole(logToConsole)
            .setEventHandler(pritelioEventHandler)
            .build()
    }

    /**
     * The helpers are static and take the plugin explicitly, so they read its gson and
     * methodChannel through that reference.
     */
    companion object {
        private fun postProvisionerFound(
            methodChannel: MethodChannel,
            method: String,
            arguments: HashMap<String, String>,
            deviceId: String
        ) {
            // The invocation is fire-and-forget. Dart's reply, error or missing handler is only
            // logged and never reaches the SDK or the pending join result.
            methodChannel.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Logger.d("$deviceId - $method success: $result")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Logger.e("$deviceId - $method error: $errorCode, $errorMessage, $errorDetails")
                }

                override fun notImplemented() {
                    Logger.e("$deviceId - $method notImplemented")
                }
            })
        }

        private fun postRequestId(
            methodChannel: MethodChannel,
            method: String,
            arguments: HashMap<String, String>,
            deviceId: String
        ) {
            // Same pattern as postProvisionerFound. Only the method name and the arguments, which
            // include requestId, differ.
            methodChannel.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Logger.d("$deviceId - $method success: $result")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Logger.e("$deviceId - $method error: $errorCode, $errorMessage, $errorDetails")
                }

                override fun notImplemented() {
                    Logger.e("$deviceId - $method notImplemented")
                }
            })
        }

        // Asks the Flutter side for the passphrase on the main thread and blocks until it answers
        private fun resolvePassphraseBlocking(
            passphraseId: String,
            deviceId: String,
            plugin: NcwSdkPlugin
        ): String? {
            Logger.i("Resolving passphrase: $passphraseId")
            // The future is completed on the main thread by the channel reply, while this method
            // waits on the SDK's calling thread. The wait can only end if this method is called
            // from a thread other than the main looper.
            val future = CompletableFuture<String>()
            val arguments = hashMapOf("deviceId" to deviceId, "passphraseId" to passphraseId)

            Handler(Looper.getMainLooper()).post {
                plugin.methodChannel.invokeMethod("resolvePassphrase", arguments, object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        Logger.d("$deviceId - resolve success")
                        // A non-string reply, a null reply and an empty string all become "". A
                        // non-empty passphrase string passes through unchanged.
                        val passphrase = (result as? String)?.takeIf { it.isNotEmpty() } ?: ""
                        future.complete(passphrase)
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        Logger.e("$deviceId - resolve error: $errorCode, $errorMessage, $errorDetails")
                        // Dart errors and a missing handler also complete with "". The SDK
                        // therefore gets an empty passphrase in these cases, not null.
                        future.complete("")
                    }

                    override fun notImplemented() {
                        Logger.e("$deviceId - resolve notImplemented")
                        future.complete("")
                    }
                })
            }

            return try {
                // get has no timeout, so this waits until Dart replies. null is returned only when
                // the wait itself fails, for example through interruption.
                future.get()
            } catch (e: Exception) {
                Logger.e("Error resolving passphrase: ${e.message}")
                null
            }
        }

        private fun replyKeyBackups(plugin: NcwSdkPlugin, result: MethodChannel.Result, keyBackups: Set<KeyBackup>) {
            // Each backup is serialized on its own. The order of the list follows the set's
            // iteration order.
            val keyBackupsJsonList = keyBackups.map { plugin.gson.toJson(it) }
            plugin.sendReply(result, keyBackupsJsonList)
        }

        private fun replyMpcKeyDescriptors(plugin: NcwSdkPlugin, result: MethodChannel.Result, keyDescriptors: Set<KeyDescriptor>) {
            val keysJsonList = keyDescriptors.map { plugin.gson.toJson(it) }
            plugin.sendReply(result, keysJsonList)
        }

        /**
         * A single key-data object is replied as one JSON string.
         */
        private fun replyKeyData(plugin: NcwSdkPlugin, result: MethodChannel.Result, keyData: KeyData) {
            plugin.sendReply(result, plugin.gson.toJson(keyData))
        }

        /**
         * The output format is the same as replyExportedFullKeys: a list of FullKey JSON strings.
         */
        private fun replyTakeoverKeys(plugin: NcwSdkPlugin, result: MethodChannel.Result, fullKeys: Set<FullKey>) {
            val keysJsonList = fullKeys.map { plugin.gson.toJson(it) }
            plugin.sendReply(result, keysJsonList)
        }

        private fun replyExportedFullKeys(plugin: NcwSdkPlugin, result: MethodChannel.Result, fullKeys: Set<FullKey>) {
            val keysJsonList = fullKeys.map { plugin.gson.toJson(it) }
            plugin.sendReply(result, keysJsonList)
        }

        /**
         * One signature is replied as a single JSON string.
         */
        private fun replyTransactionSignature(plugin: NcwSdkPlugin, result: MethodChannel.Result, transactionSignature: TransactionSignature) {
            plugin.sendReply(result, plugin.gson.toJson(transactionSignature))
        }

        private fun replyJoinWalletDescriptors(plugin: NcwSdkPlugin, result: MethodChannel.Result, joinWalletDescriptors: Set<JoinWalletDescriptor>) {
            val descriptorsJsonList = joinWalletDescriptors.map { plugin.gson.toJson(it) }
            plugin.sendReply(result, descriptorsJsonList)
        }

        /**
         * This is used by requestJoinExistingWallet, whose completion supplies KeyDescriptor
         * objects, not JoinWalletDescriptor objects.
         */
        private fun replyJoinWalletKeyDescriptors(plugin: NcwSdkPlugin, result: MethodChannel.Result, keyDescriptors: Set<KeyDescriptor>) {
            val keyDescriptorsJsonList = keyDescriptors.map { plugin.gson.toJson(it) }
            plugin.sendReply(result, keyDescriptorsJsonList)
        }

        /**
         * Each recovery result becomes one JSON string. The list is sent through sendReply, so an
         * encoding failure is reported to Dart as an error.
         */
        private fun replyKeyRecoveries(plugin: NcwSdkPlugin, result: MethodChannel.Result, keyRecoveries: Set<KeyRecovery>) {
            val keyRecoveriesJsonList = keyRecoveries.map { plugin.gson.toJson(it) }
            plugin.sendReply(result, keyRecoveriesJsonList)
        }
    }
}
