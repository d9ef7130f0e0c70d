/*
 * Creates one SDK object per deviceId, keeps it in a companion registry, and runs long-lived
 * wallet operations for that device. initialize builds an instance and runs initializeInternal,
 * which stores the context and options, does process-wide environment and multi-device setup once,
 * and registers the message handler and key storage under the deviceId; the instance is cached
 * only if every step succeeds. Each public operation checks its own AtomicBoolean guard, builds a
 * Bundle or repo, attaches a completion listener, sets the guard and starts the work. On
 * completion the listener clears the guard, copies the result out of the per-device
 * StorageManager, resets that stored state and hands the copy to the caller's callback on a
 * background coroutine.
 */
package com.pritelio.sdk

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.sdk.adddevice.PritelioJoinWalletHandler
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletManager
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.BackupSettings
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.environment.EnvironmentInitializer
import com.pritelio.sdk.bl.core.environment.EnvironmentProvider
import com.pritelio.sdk.bl.core.extensions.put
import com.pritelio.sdk.bl.core.root.RootManager
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.core.storage.KeyStorageManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.event.Reporter
import com.pritelio.sdk.bl.event.RunningMethod
import com.pritelio.sdk.bl.flow.Flow
import com.pritelio.sdk.bl.flow.OnCompleteListener
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.SettingsRepo
import com.pritelio.sdk.bl.repository.signature.WalletRepoManager
import com.pritelio.sdk.bl.repository.transaction.SignTransactionRepo
import com.pritelio.sdk.bl.repository.transaction.SignTransactionRepoManager
import com.pritelio.sdk.bl.takeover.TakeoverRepo
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.DerivationParams
import com.pritelio.sdk.keys.PritelioKeyStorage
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyData
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.logger.Level
import com.pritelio.sdk.messages.PritelioMessageHandler
import com.pritelio.sdk.recover.PritelioPassphraseResolver
import com.pritelio.sdk.recover.PassphraseManager
import com.pritelio.sdk.transactions.TransactionSignature
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The private constructor means instances are only built inside initialize, so every cached
 * instance has passed initializeInternal and is stored under its deviceId.
 */
class Pritelio private constructor() {
    /*========== initialize ==========*/

    @Keep
    companion object {
        /** cache for instances, each call to initialize with different deviceId will create new instance */
        val instances = HashMap<String, Pritelio>()

        /** ensure initialize only once per application */
        private var environmentInitialized = false
        /**
         * Like environmentInitialized, this is set the first time any instance runs its one-time
         * setup. Both flags stay true for the process until clear resets them, so later instances
         * skip EnvironmentInitializer and MultiDeviceManager initialization.
         */
        private var multiDeviceInitialized = false

        /**
         * Validates the deviceId, then builds, initializes and caches a new instance. Calling it
         * twice with the same deviceId throws instead of returning the cached instance, so callers
         * use getInstance after the first call. A failed initializeInternal leaves nothing in
         * instances, so the same deviceId can be tried again.
         */
        @JvmStatic
        fun initialize(
            context: Context,
            deviceId: String,
            messageHandler: PritelioMessageHandler,
            keyStorage: PritelioKeyStorage,
            pritelioOptions: PritelioOptions
        ): Pritelio {
            // Rejected before any instance is created or any handler is registered.
            if (deviceId.isEmpty()) {
                throw IllegalArgumentException("deviceId must not be empty")
            }
            // A deviceId already in the cache is refused, so each deviceId maps to exactly one
            // instance.
            if (instances.containsKey(deviceId)) {
                throw IllegalStateException("Pritelio SDK with deviceId:$deviceId was already initialized")
            }

            // Locks on the companion object, so the setup of two initialize calls runs one after
            // the other.
            synchronized(this) {
                val instance = Pritelio()
                // initializeInternal catches its own exceptions and returns false instead. This
                // branch is the only way an initialization error reaches the caller, and it
                // arrives wrapped as a RuntimeException.
                if (!instance.initializeInternal(
                        context,
                        deviceId,
                        keyStorage,
                        messageHandler,
                        pritelioOptions
                    )
                ) {
                    throw RuntimeException("Failed to initialize Pritelio SDK with deviceId:$deviceId")
                }
                // The instance is added only after success, so getInstance never hands out an
                // instance whose setup failed.
                instances[deviceId] = instance

                return instance
            }

        }

        /**
         * Looks an instance up and never creates one. It throws for a deviceId that was never
         * initialized, and for every deviceId after clear.
         */
        @JvmStatic
        fun getInstance(deviceId: String): Pritelio =
            instances[deviceId]
                ?: throw IllegalStateException("Pritelio SDK with deviceId $deviceId doesn't exist. Make sure to call Pritelio.initialize with this deviceId first.")

        /**
         * Returns a fresh random UUID string for use as the deviceId in initialize. Nothing is
         * stored.
         */
        @JvmStatic
        @Keep
        fun generateDeviceId() = UUID.randomUUID().toString()

        /*========== recover ==========*/

        @JvmStatic
        fun generatePassphraseId(): String = UUID.randomUUID().toString()

        /**
         * Wraps the BackupSettings result in a String. Nothing is kept here, so the caller must
         * hold on to it and pass it to backupKeys.
         */
        @JvmStatic
        fun generateRandomPassphrase(): String = BackupSettings.generateRandomPassPhrase().let { String(it) }


        /**
         * Delegates to SettingsRepo. It may throw IOException and may return null.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun getUriForLogFiles(context: Context): Uri? = SettingsRepo.getUriForLogFiles(context)

        @Deprecated(
            "Use getUriForLogFiles(context: Context) instead",
            ReplaceWith("getUriForLogFiles(context: Context)")
        )
        /**
         * Forwards the context, deviceId and callback unchanged to SettingsRepo.sendLogs.
         */
        @JvmStatic
        fun sendLogs(context: Context, deviceId: String, callback: (Boolean) -> Unit) =
            SettingsRepo.sendLogs(context, deviceId, callback)

        /**
         * Sets the level on the shared Logger, so it affects all instances. Every later initialize
         * overwrites it from that instance's options.
         */
        @JvmStatic
        fun setLogLevel(level: Level) = Logger.setLogLevel(level)

        /**
         * Needs no instance. It returns the RootManager answer and also logs it at info level.
         */
        @JvmStatic
        fun isDeviceRooted(context: Context) =
            RootManager.getInstance(context).isDeviceRooted().also {
                Logger.i("isDeviceRooted: $it")
            }

        /**
         * Identifies the physical device.
         * Shared by all Pritelio instances on the same device.
         *
         * @return The physical device ID string.
         */
        @JvmStatic
        fun getPhysicalDeviceId() =
            MultiDeviceManager.getInstance().physicalDeviceId

        /**
         * Empties the registry and resets both one-time flags, so the next initialize repeats
         * environment and multi-device setup. Only the cache entries are dropped; instances
         * already handed out keep their fields.
         */
        @VisibleForTesting(otherwise = VisibleForTesting.NONE)
        fun clear() {
            instances.clear()
            environmentInitialized = false
            multiDeviceInitialized = false
            Logger.d({ "Pritelio SDK cleared" })
        }
    }

    /**
     * Runs the setup steps in a fixed order inside runCatching and reports the outcome as a
     * Boolean, never by throwing. The order matters: later steps, including the storageManager
     * getter, read appContext and deviceId.
     */
    internal fun initializeInternal(
        context: Context,
        deviceId: String,
        keyStorage: PritelioKeyStorage,
        messageHandler: PritelioMessageHandler,
        pritelioOptions: PritelioOptions,
    ): Boolean {
        val result = runCatching {
            // Uses the application context when there is one and falls back to the given context
            // when applicationContext is null.
            this.appContext = resolveContext(context)
            this.deviceId = deviceId

            // Must come after the deviceId assignment because it registers the event handler under
            // deviceId. It must also come before the first Logger.i, since it sets the log level
            // and calls Logger.init.
            applyOptions(pritelioOptions)

            Logger.i("$deviceId - Initialize started")

            // Only a warning, because resolveContext has already fallen back to the context that
            // was passed in.
            if (context.applicationContext == null) {
                Logger.w("$deviceId - context.applicationContext is null")
            }

            // The environment has to be registered for this deviceId before
            // EnvironmentProvider.environment is queried on the next line.
            initializeEnvironment()

            // Read back only to log the environment and its log tag. It is given the raw context
            // rather than appContext.
            val env = EnvironmentProvider.instance.environment(context, deviceId)
            Logger.i("$deviceId - After initialize env: ${env.env()} logTag: ${env.logTag}")

            // Setup runs once per process, guarded by multiDeviceInitialized.
            initializeMultiDevice()

            // The message handler is stored per deviceId, as the key storage is below, so several
            // instances keep separate handlers.
            OutgoingMessagesManager.setMessageHandler(
                deviceId,
                messageHandler,
            )

            // Tells SettingsRepo this deviceId is ready. It runs after the environment and the
            // message handler are in place, and before key storage is registered.
            notifySettingsInitialized()

            KeyStorageManager.setKeyStorage(
                deviceId,
                keyStorage
            )
        }

        // On any failure, this logs the error, stores FAILED_TO_INITIALIZE as the status and, if
        // reporting is enabled, reports asynchronously with only the exception's class name and a
        // fixed message.
        result.exceptionOrNull()?.let { e ->
            Logger.e(e, "$deviceId - Failed to initialize")
            setStatus(Status(DeviceStatus.FAILED_TO_INITIALIZE))
            Reporter.let { reporter ->
                if (reporter.isReportingEnabled()) {
                    reporter.reportAsync(
                        context,
                        deviceId,
                        storageManager,
                        e.javaClass.simpleName,
                        "Failed to initialize",
                        method = RunningMethod.INITIALIZE.name
                    )
                }
            }
        }

        // On success, INITIALIZED is written to this device's stored status, which is where
        // getCurrentStatus reads it.
        return if (result.isSuccess) {
            setStatus(Status(DeviceStatus.INITIALIZED))
            Logger.i("$deviceId - Initialize finished")
            true
        } else {
            false
        }
    }

    /*========== Instance ==========*/

    private val generateKeysRunning = AtomicBoolean(false)
    /**
     * These are per-operation guards. Each is set just before its work starts and cleared first
     * thing in that operation's completion callback, and each public method throws
     * IllegalStateException while its own guard is set. Guards do not block one another, so
     * different operations can run at the same time.
     */
    private val backupKeysRunning = AtomicBoolean(false)
    private val recoverKeysRunning = AtomicBoolean(false)
    private val signTransactionRunning = AtomicBoolean(false)
    private val takeoverRunning = AtomicBoolean(false)
    private val exportFullKeysRunning = AtomicBoolean(false)
    private val deriveAssetKeyRunning = AtomicBoolean(false)
    private val requestJoinRunning = AtomicBoolean(false)
    private val approveJoinRunning = AtomicBoolean(false)

    /**
     * Set only by the two join-wallet methods. stopJoinWallet reads a null value as "no join flow
     * is running".
     */
    private var activeFlow: Flow? = null

    /**
     * Assigned in initializeInternal. Any earlier access throws
     * UninitializedPropertyAccessException, and both the storageManager and takeoverRepo getters
     * depend on it.
     */
    private lateinit var appContext: Context

    /**
     * Empty until initializeInternal runs. After that it is the key for every per-device registry
     * and the prefix of each log line.
     */
    private var deviceId: String = ""

    /**
     * Null until applyOptions runs. While null, getEnvironmentDescriptor uses Environment.DEFAULT.
     */
    private var options: PritelioOptions? = null

    private fun resolveContext(context: Context): Context =
        context.applicationContext ?: context

    /**
     * Copies the options into SDK-wide objects. Only the event handler is registered per deviceId.
     * The log settings, reporting options and bridge details take no deviceId, so the most recent
     * initialize sets them for all instances. Logger.init runs after the level and console
     * settings.
     */
    @Throws(IOException::class)
    private fun applyOptions(pritelioOptions: PritelioOptions) {
        options = pritelioOptions
        EventManager.setEventHandler(deviceId, pritelioOptions.eventHandler)
        Logger.setLogLevel(pritelioOptions.logLevel)
        Logger.setLogToConsole(pritelioOptions.logToConsole)
        Reporter.setReportingOptions(pritelioOptions.reporting)
        SettingsRepo.bridgeDetails = pritelioOptions.bridge
        Logger.init(appContext)
        Logger.i("$deviceId - pritelioOptions env: ${pritelioOptions.env}, logLevel: ${pritelioOptions.logLevel}, logToConsole: ${pritelioOptions.logToConsole}")

    }

    /**
     * A getter, not a cached value. Each access asks StorageManager.get for this appContext and
     * deviceId.
     */
    private val storageManager
        get() = StorageManager.get(appContext, deviceId)

    /**
     * Also resolved again on every access, through the ServiceLocator for this device.
     */
    private val takeoverRepo: TakeoverRepo
        get() = ServiceLocator.instance.getTakeoverRepo(appContext, deviceId)

    /**
     * Builds the onboarding Bundle: the env descriptor, plus the algorithm set copied into an
     * ArrayList under "algorithms". For example, a set of two algorithms becomes a two-element
     * list.
     */
    private fun createAlgorithmsBundle(algorithms: Set<Algorithm>) =
        Bundle().also { bundle ->
            putEnvironment(bundle)
            bundle.put("algorithms", ArrayList(algorithms))
        }

    /**
     * Builds the backup Bundle. Unlike the other flow bundles, it carries no env entry.
     */
    private fun createPassphraseBundle(passphrase: String, passphraseId: String) =
        Bundle().also { bundle ->
            bundle.put("passphrase", passphrase)
            bundle.put("passphraseId", passphraseId)
        }

    /**
     * Persists the status in this device's storage, where getCurrentStatus reads it.
     */
    private fun setStatus(status: Status) {
        storageManager.status.set(status)
    }

    /**
     * Does nothing when the callback is null. Otherwise it runs the callback in a new coroutine on
     * Dispatchers.Default, so completion listeners return without waiting for the caller's code.
     * The callback therefore runs on a background thread, not the thread that finished the
     * operation.
     */
    private fun <T> invokeCallback(callback: ((T) -> Unit)?, data: T) {
        callback?.let {
            CoroutineScope(Dispatchers.Default).launch {
                launch {
                    withContext(coroutineContext) { it(data) }
                }
            }
        }
    }

    /**
     * Adds the environment descriptor under the key "env". Every flow bundle except the backup one
     * uses this.
     */
    private fun putEnvironment(extraParams: Bundle) {
        extraParams.put("env", getEnvironmentDescriptor())
    }

    private fun getEnvironmentDescriptor(): String =
        options?.env?.descriptor ?: Environment.DEFAULT.descriptor

    /**
     * EnvironmentInitializer runs once per process behind the companion flag. initEnvironment
     * still runs for every instance, so each deviceId gets its own environment descriptor.
     */
    private fun initializeEnvironment() {
        if (!environmentInitialized) {
            synchronized(this) {
                EnvironmentInitializer.initialize(appContext)
                environmentInitialized = true
            }
        }
        EnvironmentProvider.instance.initEnvironment(appContext, deviceId, getEnvironmentDescriptor())
    }

    /**
     * Runs MultiDeviceManager.initialize once per process. Later instances share that setup,
     * including the physical device id.
     */
    private fun initializeMultiDevice() {
        if (!multiDeviceInitialized) {
            synchronized(this) {
                MultiDeviceManager.initialize(appContext)
                multiDeviceInitialized = true
            }
        }
    }

    private fun notifySettingsInitialized() {
        SettingsRepo.onPritelioSdkInitialized(appContext, deviceId)
    }

    /**
     * Reports a single running operation using a fixed priority. If several guards are set, the
     * first in this order wins: with backup and signing both running, it returns BACKUP_KEYS. It
     * returns null when nothing runs.
     */
    internal val runningMethod: RunningMethod?
        get() {
            return when {
                generateKeysRunning.get() -> RunningMethod.GENERATE_MPC_KEYS
                backupKeysRunning.get() -> RunningMethod.BACKUP_KEYS
                recoverKeysRunning.get() -> RunningMethod.RECOVER_KEYS
                signTransactionRunning.get() -> RunningMethod.SIGN_TRANSACTION
                takeoverRunning.get() -> RunningMethod.TAKEOVER
                exportFullKeysRunning.get() -> RunningMethod.EXPORT_FULL_KEYS
                deriveAssetKeyRunning.get() -> RunningMethod.DERIVE_ASSET_KEY
                requestJoinRunning.get() -> RunningMethod.REQUEST_JOIN_EXISTING_WALLET
                approveJoinRunning.get() -> RunningMethod.APPROVE_JOIN_WALLET_REQUEST
                else -> null
            }
        }

    /**
     * Approve a device request to join the current wallet
     *
     * @param requestId Id of request to join the wallet
     * @param callback Invoked with the join wallet descriptors when the operation completes.
     * @throws IllegalStateException when requestId is empty or the operation has already started
     */
    @Keep
    fun approveJoinWalletRequest(requestId: String, callback: ((Set<JoinWalletDescriptor>) -> Unit)? = null) {
        // Both checks throw before any state changes, so a rejected call leaves no flow, listener
        // or guard set.
        if (requestId.isEmpty()) {
            Logger.e("$deviceId - approveJoinWalletRequest: requestId must not be empty")
            throw IllegalStateException("approveJoinWalletRequest: requestId must not be empty")
        }
        if (approveJoinRunning.get()) {
            Logger.e("$deviceId - approveJoinWalletRequest has already started")
            throw IllegalStateException("approveJoinWalletRequest has already started")
        }

        Logger.i("$deviceId - approveJoinWalletRequest started")

        // Carries the env descriptor and the requestId of the join request being approved.
        val bundle = Bundle().apply {
            putEnvironment(this)
            put("requestId", requestId)
        }

        // Stored in activeFlow so stopJoinWallet can see that a join flow is in progress.
        activeFlow = Flow.ApproveJoinWalletRequest
        activeFlow?.setOnCompleteListener(object : OnCompleteListener {
            override fun onComplete() {
                approveJoinRunning.set(false)
                val manager = storageManager
                // Copies the stored descriptors, using an empty set if none were stored, before
                // they are removed. The callback therefore gets a set that the cleanup below does
                // not touch.
                val result = HashSet(manager.joinWalletDescriptorMemorySet.valueOrDefault(hashSetOf()))
                manager.joinWalletDescriptorMemorySet.remove()
                // Drops this device's wallet repo and resets the stored request id, so the next
                // join starts without leftover state.
                WalletRepoManager.clear(deviceId)
                manager.addDeviceRequestId.reset()

                Logger.i("$deviceId - approveJoinWalletRequest completed. Calling callback")
                activeFlow = null
                invokeCallback(callback, result)
            }
        })
        // The guard is set after the listener is attached and just before the flow starts, so
        // completion always finds it set and clears it.
        approveJoinRunning.set(true)
        activeFlow?.startFlow(appContext, storageManager, bundle, true)
    }

    /**
     * Backs up the MPC keys using the given passphrase.
     *
     * @param passphrase passphrase used for the backup
     * @param passphraseId id associated with the passphrase
     * @param callback Invoked with the backup results when the operation completes.
     *
     * @throws IllegalStateException when passphrase or passphraseId is empty or the operation has already started
     */
    @Keep
    fun backupKeys(passphrase: String, passphraseId: String, callback: ((Set<KeyBackup>) -> Unit)? = null) {
        // The passphrase and its id are both required. Each empty value throws before the guard is
        // checked or set.
        if (passphrase.isEmpty()) {
            Logger.e("$deviceId - backupKeys: passphrase must not be empty")
            throw IllegalStateException("backupKeys: passphrase must not be empty")
        }
        if (passphraseId.isEmpty()) {
            Logger.e("$deviceId - backupKeys: passphraseId must not be empty")
            throw IllegalStateException("backupKeys: passphraseId must not be empty")
        }
        if (backupKeysRunning.get()) {
            Logger.e("$deviceId - backupKeys has already started")
            throw IllegalStateException("backupKeys has already started")
        }

        Logger.i("$deviceId - backupKeys started")

        // The passphrase and passphraseId are the only bundle entries. No env descriptor is added.
        val bundle = createPassphraseBundle(passphrase, passphraseId)

        // Uses Flow.Backup directly rather than activeFlow, so stopJoinWallet never sees a backup
        // as a join flow.
        Flow.Backup.run {
            setOnCompleteListener(object : OnCompleteListener {
                override fun onComplete() {
                    backupKeysRunning.set(false)
                    // Copies the backup statuses before resetting the stored set, so the callback
                    // keeps the values.
                    val result = HashSet(storageManager.backupKeysStatusSet.value())
                    storageManager.backupKeysStatusSet.reset()

                    Logger.i("$deviceId - backupKeys completed. Calling callback")

                    invokeCallback(callback, result)
                }
            })
            backupKeysRunning.set(true)
            startFlow(appContext, this@Pritelio.storageManager, bundle, true)
        }
    }

    /**
     * Generates MPC keys for the given algorithms
     *
     * @param algorithms algorithms to generate keys for, must not be empty
     * @param callback Invoked with the key descriptors when the operation completes.
     *
     * @throws IllegalStateException when algorithms is empty or the operation has already started
     */
    @Keep
    fun generateMPCKeys(algorithms: Set<Algorithm>, callback: ((Set<KeyDescriptor>) -> Unit)? = null) {
        // The running check comes before the empty-set check, so a repeated call reports "already
        // started" even when the algorithms set is empty.
        if (generateKeysRunning.get()) {
            Logger.e("$deviceId - generateMPCKeys has already started")
            throw IllegalStateException("generateMPCKeys has already started")
        }
        if (algorithms.isEmpty()) {
            Logger.e("$deviceId - generateMPCKeys: algorithms set must not be empty")
            throw IllegalStateException("generateMPCKeys: algorithms set must not be empty")
        }

        Logger.i("$deviceId - generateMPCKeys started")

        val bundle = createAlgorithmsBundle(algorithms)

        Flow.Onboarding.run {
            setOnCompleteListener(object : OnCompleteListener {
                override fun onComplete() {
                    generateKeysRunning.set(false)
                    val manager = storageManager
                    // Uses the in-memory descriptors when present and otherwise the persisted ones
                    // from getKeysStatus. That default argument is evaluated on every completion,
                    // even when the in-memory value is used.
                    val keys = manager.keyDescriptorMemorySet.valueOrDefault(getKeysStatus() as HashSet<KeyDescriptor>)
                    val result = HashSet(keys)
                    // Removes the in-memory descriptors and resets the max-devices flag, so the
                    // next onboarding run starts clean.
                    manager.keyDescriptorMemorySet.remove()
                    manager.maxDevicesPerWalletReached.reset()

                    Logger.i("$deviceId - generateMPCKeys completed. Calling callback")

                    invokeCallback(callback, result)
                }
            })
            generateKeysRunning.set(true)
            startFlow(appContext, this@Pritelio.storageManager, bundle, true)
        }
    }

    /**
     * Recovers the MPC keys
     *
     * @param passphraseResolver provides the passphrase for the recovery
     * @param callback Invoked with the recovery results when the operation completes.
     *
     * @throws IllegalStateException when the operation has already started
     */
    @Keep
    fun recoverKeys(passphraseResolver: PritelioPassphraseResolver, callback: ((Set<KeyRecovery>) -> Unit)? = null) {
        if (recoverKeysRunning.get()) {
            Logger.e("$deviceId - recoverKeys has already started")
            throw IllegalStateException("recoverKeys has already started")
        }

        Logger.i("$deviceId - recoverKeys started")

        // The resolver is registered under this deviceId before the flow starts, so the recover
        // flow can ask it for the passphrase.
        PassphraseManager.setPassphraseResolver(deviceId, passphraseResolver)

        val bundle = Bundle().apply {
            putEnvironment(this)
            // The flag "recover" set to true, plus the env descriptor, is all the recover flow
            // receives.
            put("recover", true)
        }

        Flow.Recover.run {
            setOnCompleteListener(object : OnCompleteListener {
                override fun onComplete() {
                    recoverKeysRunning.set(false)
                    PassphraseManager.clear()
                    // Copies the recovery statuses before finishRecoveryMode changes the stored
                    // recovery state.
                    val result = HashSet(storageManager.recoverKeysStatusSet.value())
                    storageManager.finishRecoveryMode()

                    Logger.i("$deviceId - recoverKeys completed. Calling callback")

                    invokeCallback(callback, result)
                }
            })
            recoverKeysRunning.set(true)
            startFlow(appContext, this@Pritelio.storageManager, bundle, true)
        }
    }

    /**
     * Requests to join an existing wallet
     *
     * @param joinWalletHandler handler for the join wallet request
     * @param callback Invoked with the key descriptors when the operation completes.
     *
     * @throws IllegalStateException when the operation has already started
     */
    @Keep
    fun requestJoinExistingWallet(joinWalletHandler: PritelioJoinWalletHandler, callback: ((Set<KeyDescriptor>) -> Unit)? = null) {
        if (requestJoinRunning.get()) {
            Logger.e("$deviceId - requestJoinExistingWallet has already started")
            throw IllegalStateException("requestJoinExistingWallet has already started")
        }

        Logger.i("$deviceId - requestJoinExistingWallet started")

        // The handler is registered per deviceId before the flow starts, so the request flow can
        // call back into it. It is cleared on completion.
        JoinWalletManager.setHandler(deviceId, joinWalletHandler)

        val bundle = Bundle().apply {
            putEnvironment(this)
            put("requestJoinExistingWallet", true)
        }

        // Stored in activeFlow so stopJoinWallet can find this flow and stop it before
        // provisioning starts.
        activeFlow = Flow.RequestJoinExistingWallet
        activeFlow?.setOnCompleteListener(object : OnCompleteListener {
            override fun onComplete() {
                requestJoinRunning.set(false)
                JoinWalletManager.clear()

                val manager = storageManager
                // Uses the same fallback as generateMPCKeys: in-memory descriptors if present,
                // otherwise the persisted key status.
                val keys = manager.keyDescriptorMemorySet.valueOrDefault(getKeysStatus() as HashSet<KeyDescriptor>)
                val result = HashSet(keys)
                // The wallet repo is dropped and the storage join state finished only after the
                // result has been copied.
                WalletRepoManager.clear(deviceId)
                manager.finishRequestJoinWallet()

                Logger.i("$deviceId - requestJoinExistingWallet completed. Calling callback")
                invokeCallback(callback, result)
            }
        })
        requestJoinRunning.set(true)
        activeFlow?.startFlow(appContext, storageManager, bundle, true)
    }

    /**
     * Signs the transaction with the given id
     *
     * @param txId ID of the signature request
     * @param callback Invoked with the transaction signature when the operation completes.
     *
     * @throws IllegalStateException when the operation has already started
     */
    @Keep
    fun signTransaction(txId: String, callback: ((TransactionSignature) -> Unit)? = null) {
        if (signTransactionRunning.get()) {
            Logger.e("$deviceId - signTransaction has already started")
            throw IllegalStateException("signTransaction has already started")
        }

        Logger.i("$deviceId - signTransaction started")

        // The repo gets a completion lambda that clears the guard, unregisters the repo and
        // forwards the signature. The repo is registered before signing starts, so
        // stopSignTransaction can reach it while the signing is running.
        SignTransactionRepo(appContext, storageManager) { result ->
            signTransactionRunning.set(false)
            SignTransactionRepoManager.clear(deviceId)

            Logger.i("$deviceId - signTransaction completed. Calling callback")

            invokeCallback(callback, result)
        }.run {
            SignTransactionRepoManager.setSignTransactionRepo(deviceId, this)
            // The guard is set after registration, so stopSignTransaction never sees a set guard
            // without a registered repo.
            signTransactionRunning.set(true)
            signTransaction(txId)
        }
    }

    /**
     * Returns current status of a running/non-running transaction using its TxId
     *
     * @param txId Will return result of this transaction id
     * @return current state of the transaction, or null if it is not found
     */
    @Keep
    fun getTransactionSignatureStatus(txId: String): TransactionSignature? {
        // Searches the stored statuses linearly by txId and returns the first match, or null.
        val transactionSignatureSet = storageManager.transactionStatusSet.value()
        return transactionSignatureSet.find { txId == it.txId }
    }

    /**
     * Returns current state of keys
     *
     * @return set of KeyDescriptor
     */
    @Keep
    fun getKeysStatus(): Set<KeyDescriptor> = storageManager.keyDescriptorSet.value()

    /**
     * Get current status of the SDK
     *
     * @return the current Status
     */
    @Keep
    fun getCurrentStatus(): Status = storageManager.status.value()

    /**
     * Does nothing unless a signing is running. It only asks the registered repo to stop; the
     * guard is cleared later by the repo's completion lambda, not here.
     */
    @Keep
    fun stopSignTransaction() {
        if (signTransactionRunning.get()) {
            Logger.w("$deviceId - stopSignTransaction started")
            SignTransactionRepoManager.getSignTransactionRepo(deviceId)?.stopSignTransaction() ?: run {
                Logger.e("$deviceId - signTransactionRepo is null")
            }
        }
    }

    /** Whether the MPC provisioning of a join wallet flow has already started */
    private fun hasActiveJoinWalletFlow(): Boolean =
        this.storageManager.joinWalletDescriptorMemorySet.valueOrDefault(hashSetOf()).any { item ->
            listOf(
                JoinWalletStatus.PROVISIONER_FOUND,
                JoinWalletStatus.PROVISION_KEYS_SETUP_STARTED,
                JoinWalletStatus.PROVISION_SETUP_STARTED,
                JoinWalletStatus.PROVISION_SETUP_COMPLETED
            ).contains(item.status)
        }

    /**
     * Stop the join wallet flow
     * Has no effect once the MPC provisioning has started
     */
    @Keep
    fun stopJoinWallet() {
        // Stopping is refused once any stored join descriptor has one of the four provisioning
        // statuses listed in hasActiveJoinWalletFlow. Only earlier phases can be stopped.
        if (hasActiveJoinWalletFlow()) {
            Logger.e("$deviceId - stopJoinWallet: MPC flow already started, we can't stop it. Wait for the timeout or for the process to finish")
        } else if (activeFlow == null) {
            Logger.e("$deviceId - stopJoinWallet: no join wallet flow is running")
        } else {
            Bundle().apply {
                put("StopJoinWallet", true)
            }

            // The request side is checked first. The Boolean passed to stopJoinWallet is true for
            // the requesting device and false for the approving one.
            if (requestJoinRunning.get()) {
                Logger.w("$deviceId - stopping requestJoinExistingWallet")
                // When no wallet repo is registered, no completion will arrive, so the guard is
                // cleared here. Otherwise the flow's completion listener clears it.
                WalletRepoManager.getWalletRepo(deviceId)?.stopJoinWallet(storageManager, true) ?: run {
                    Logger.e("$deviceId - walletRepo is null")
                    requestJoinRunning.set(false)
                }
            } else if (approveJoinRunning.get()) {
                Logger.w("$deviceId - stopping approveJoinWalletRequest")
                // Same fallback as above, but for the approving side's guard.
                WalletRepoManager.getWalletRepo(deviceId)?.stopJoinWallet(storageManager, false) ?: run {
                    Logger.e("$deviceId - walletRepo is null")
                    approveJoinRunning.set(false)
                }
            }
        }
    }

    /**
     * Takes over the keys and returns the full keys
     *
     * @param callback Invoked with the full keys when the operation completes.
     *
     * @throws IllegalStateException when the operation has already started
     */
    @Keep
    fun takeover(callback: ((Set<FullKey>) -> Unit)? = null) {
        // There is no input to validate. The guard is set right after the check, before the repo
        // call.
        if (takeoverRunning.get()) {
            Logger.e("$deviceId - takeover has already started")
            throw IllegalStateException("takeover has already started")
        }

        takeoverRunning.set(true)

        // On completion this clears the guard, lets storage finish the takeover, then delivers a
        // copy of the full keys.
        takeoverRepo.takeover(storageManager) { result ->
            takeoverRunning.set(false)
            storageManager.finishTakeover()
            HashSet(result).let {
                Logger.i("$deviceId - takeover completed")

                invokeCallback(callback, it)
            }
        }
    }

    /**
     * Exports full keys by joining the mobile keys with the given cloud key shares
     *
     * @param chainCode chain code of the keys
     * @param cloudKeyShares Cloud key shares used to calculate the full keys
     * @param callback Invoked with the full keys when the operation completes.
     *
     * @throws IllegalStateException if called when operation has already started
     */
    @Keep
    fun exportFullKeys(chainCode: String, cloudKeyShares: Map<String, Set<String>>, callback: (Set<FullKey>) -> Unit) {
        // The callback is required here. If it is given, invokeCallback always runs it
        // asynchronously.
        if (exportFullKeysRunning.get()) {
            Logger.e("$deviceId - exportFullKeys has already started")
            throw IllegalStateException("exportFullKeys has already started")
        }

        exportFullKeysRunning.set(true)

        // The map's key set is passed as its own argument alongside the full map of cloud key
        // shares and the chain code.
        takeoverRepo.exportFullKeys(storageManager, cloudKeyShares.keys, cloudKeyShares, chainCode) { result ->
            exportFullKeysRunning.set(false)
            HashSet(result).let {
                Logger.i("$deviceId - exportFullKeys completed")

                invokeCallback(callback, it)
            }
        }
    }

    /**
     * Copies the SDK's DerivationParams into the mpcwrapper's Bip44DerivationParams and runs the
     * derivation through takeoverRepo. The callback receives the KeyData as returned, with no
     * copying as in the set-returning methods.
     */
    @Keep
    fun deriveAssetKey(extendedPrivateKey: String, bip44DerivationParams: DerivationParams, callback: (KeyData) -> Unit) {
        if (deriveAssetKeyRunning.get()) {
            Logger.e("$deviceId - deriveAssetKey has already started")
            throw IllegalStateException("deriveAssetKey has already started")
        }

        deriveAssetKeyRunning.set(true)

        // Fields are passed by position in this order: coinType, account, change, index.
        val params = Bip44DerivationParams(
            bip44DerivationParams.coinType,
            bip44DerivationParams.account,
            bip44DerivationParams.change,
            bip44DerivationParams.index
        )

        // The guard is cleared in the result callback, so another deriveAssetKey call throws until
        // the current one delivers its KeyData.
        takeoverRepo.deriveAssetKey(storageManager, extendedPrivateKey, params) { result ->
            deriveAssetKeyRunning.set(false)

            invokeCallback(callback, result)
        }
    }
}
