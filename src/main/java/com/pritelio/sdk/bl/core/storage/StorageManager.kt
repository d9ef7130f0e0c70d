/*
 * Holds the state of one device id in preference wrappers: flags, Gson-serialized sets, lists and
 * maps, and string, key and password values, all under a group name built from the id. The
 * companion caches one manager per device id, so callers get instances through get(), because the
 * constructor is private. The finish methods each reset only the values of one flow. clear()
 * resets most values and deletes the preferences file named after the device id. The manager also
 * supplies context and device id as a HeaderProvider, and secret key ids and key storage as a
 * SecretKeyIdsProvider.
 */
package com.pritelio.sdk.bl.core.storage

import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting

import com.pritelio.client.mpcwrapper.KeyPairImporter
import com.pritelio.client.preferences.base.json.SerializablePreference
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.client.preferences.preferences.JsonSerializer
import com.pritelio.client.preferences.preferences.LongPreference
import com.pritelio.client.preferences.preferences.MemoryPreference
import com.pritelio.client.preferences.preferences.StringCryptoPreference
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.Status
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCSecretPreference
import com.pritelio.sdk.bl.core.server.HeaderProvider
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse
import com.pritelio.sdk.bl.core.storage.preferences.ImportAsymmetricKeyCryptoPreference
import com.pritelio.sdk.bl.core.storage.preferences.PlayerCertificateVerifier
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.PritelioKeyStorage
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.KeyTakeover
import com.pritelio.sdk.transactions.TransactionSignature

import com.google.gson.reflect.TypeToken

import java.security.KeyPair
import java.security.cert.X509Certificate

/**
 * Holds the same literal that the group getter inlines, so the two must change together.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
const val GROUP_PREFIX = "pritelio_ncw_internal_"

@Keep
class StorageManager private constructor(
    val context: Context,
    val deviceId: String,
) : HeaderProvider,
    SecretKeyIdsProvider {

    /**
     * For example, deviceId "abc" gives "pritelio_ncw_internal_abc".
     */
    private val group: String
        get() = "pritelio_ncw_internal_$deviceId"

    val startedRegistration = BooleanPreference(context, group, "startedRegistration", false)

    val status =
        SerializablePreference(
            context, group,
            JsonSerializer(object : TypeToken<Status>() {}.type), "status", Status()
        )

    /**
     * Uses the same key name as keyDescriptorSet below but a different wrapper type. clear() and
     * the finish methods handle the two separately.
     */
    val keyDescriptorMemorySet = MemoryPreference("keyDescriptorSet", group, hashSetOf<KeyDescriptor>())

    val keyDescriptorSet =
        SerializablePreference(
            context, group, JsonSerializer(object : TypeToken<HashSet<KeyDescriptor>>() {}.type),
            "keyDescriptorSet",
            hashSetOf<KeyDescriptor>()
        )

    val backupKeysStatusSet =
        SerializablePreference(
            context, group, JsonSerializer(object : TypeToken<HashSet<KeyBackup>>() {}.type),
            "backupKeysStatusSet", hashSetOf<KeyBackup>()
        )

    val recoverKeysStatusSet =
        SerializablePreference(
            context, group, JsonSerializer(object : TypeToken<HashSet<KeyRecovery>>() {}.type),
            "recoverKeysStatusSet", hashSetOf<KeyRecovery>()
        )

    val takeoverMemorySet = MemoryPreference("takeoverMemorySet", group, hashSetOf<KeyTakeover>())

    val transactionStatusSet =
        SerializablePreference(
            context, group, JsonSerializer(object : TypeToken<HashSet<TransactionSignature>>() {}.type),
            "transactionStatusData",
            hashSetOf<TransactionSignature>()
        )

    /**
     * Built lazily, so the key includes environment().env() as read on first access, and later
     * environment changes are not picked up by this instance. For example, env "sandbox" gives the
     * key "isDownloadedServiceCertificates-sandbox". The instance clear() leaves this flag alone.
     * Only the companion clear(deviceId, completely = true) removes it.
     */
    val isDownloadedServiceCertificates by lazy {
        BooleanPreference(
            context,
            group,
            "isDownloadedServiceCertificates-" + environment().env(),
            false
        )
    }
    val sentClientVersion = BooleanPreference(context, group, "sentClientVersion", false)

    val lastSentClientVersion = LongPreference(context, group, "lastSentClientVersion", 0L)

    /**
     * Gson writes the enum by its SerializedName, so DRS is stored as "DRS". A missing value reads
     * as NONE.
     */
    val mpcBackupRecoveryMode =
        SerializablePreference(
            context, group,
            JsonSerializer(
                object : TypeToken<RecoveryMode>() {}.type
            ),
            "mpcBackupRecoveryMode",
            RecoveryMode.NONE
        )

    /**
     * When written through setBackupPair, the list holds at most one key per algorithm unless a
     * single call passes duplicates.
     */
    val backUpPair = SerializablePreference(
        context, group,
        JsonSerializer<ArrayList<MPCKey>>(
            object : TypeToken<ArrayList<MPCKey>>() {}.type
        ), "BackupPair_v3",
        arrayListOf()
    )

    val backUpKeys =
        SerializablePreference(
            context, group,
            JsonSerializer<ArrayList<EncryptedKeyResponse>>(object : TypeToken<ArrayList<EncryptedKeyResponse>>() {}.type),
            "backUpKeys", arrayListOf()
        )
    val passphrase = MemoryPreference("passphrase", group, "")

    /**
     * Receives this while the manager is still being constructed. Properties declared after this
     * line, such as mpcSecretKeyIds, are not yet initialized when MPCSecretPreference's
     * constructor runs.
     */
    internal val mpcSecret =
        MPCSecretPreference(this)

    /**
     * Implements SecretKeyIdsProvider. clear() removes it.
     */
    override val mpcSecretKeyIds =
        SerializablePreference(
            context, group,
            JsonSerializer<HashSet<String>>(object : TypeToken<HashSet<String>>() {}.type),
            "mpcSecretKeyIds", hashSetOf()
        )

    val isDownloadedBackupKey = BooleanPreference(context, group, "isDownloadedBackupKey", false)
    val hasCMPKey = BooleanPreference(context, group, "hasCMPKey", false)
    val onboardedRecovery = BooleanPreference(context, group, "onboardedRecovery", false)

    val enteredRecoveryState = MemoryPreference("enteredRecoveryState", group, false)

    val isEnrolledPlayer = BooleanPreference(context, group, "isEnrolledPlayer", false)
    val maxDevicesPerWalletReached = MemoryPreference("MaxDevicesPerWalletReached", group, false)
    val csrRequest = StringCryptoPreference(context, group, "csrRequest")
    val enrollPlayerKeys = ImportAsymmetricKeyCryptoPreference(context, group, "enrollPlayerKeys")
    /**
     * The trailing lambda only logs a message tagged with the device id.
     */
    val enrollingPlayer = PasswordCryptoPreference(context, group, ENROLLING_PLAYER) {
        Logger.i("$deviceId - unable to load enrolling player")
    }

    /**
     * Declared as Set, but Gson deserializes the value as a HashSet through the type token.
     */
    val algorithms = SerializablePreference(
        context, group, JsonSerializer<Set<Algorithm>>(object : TypeToken<HashSet<Algorithm>>() {}.type),
        "algorithms", setOf<Algorithm>()
    )

    val requestedMpcSetup = BooleanPreference(context, group, "requestedMpcSetup", false)
    val skipCreateSigningKeys = MemoryPreference("skipCreateSigningKeys", group, false)
    val skipSendMPCKeys = MemoryPreference("skipSendMPCKeys", group, false)
    val requestKeysConfirmationSet = MemoryPreference("requestKeysConfirmationSet", group, setOf<String>())
    val requestedAddDeviceSetup = BooleanPreference(context, group, "requestedAddDeviceSetup", false)
    val requestedMpcAddDevice = BooleanPreference(context, group, "requestedMpcAddDevice", false)
    val addDeviceRequestId = MemoryPreference("addDeviceRequestId", group, "")
    val joinWalletDescriptorMemorySet = MemoryPreference("joinWalletDescriptorMemorySet", group, hashSetOf<JoinWalletDescriptor>())
    val cloudCosignerPlayerId = StringPreference(context, group, "cloudCosignerPlayerId", "")

    /**
     * The descriptor of the environment this device was initialized with, e.g. "sandbox".
     */
    val environment = StringPreference(context, group, "environment", "")
    val reportTracker =
        SerializablePreference(
            context, group,
            JsonSerializer<HashMap<String, Long>>(object : TypeToken<HashMap<String, Long>>() {}.type),
            "reportTracker",
            hashMapOf()
        )

    /**
     * Returns "Yes" only when the persisted flag is true, and "Unknown" otherwise. Inside this
     * function, hasCMPKey refers to the property, not to the function itself.
     */
    private fun hasCMPKey(): String {
        return if (hasCMPKey.value()) "Yes" else "Unknown"
    }

    /**
     * The first list is cleared with remove() and the second with reset(). The enrolling player is
     * removed under its ENROLLING_PLAYER alias. environment, mpcSecret,
     * isDownloadedServiceCertificates and the cached companion entry are not touched. The return
     * value is only the result of deleting the preferences file named deviceId.
     */
    fun clear(): Boolean {
        listOf(
            keyDescriptorMemorySet,
            takeoverMemorySet,
            csrRequest,
            enrollPlayerKeys,
            mpcSecretKeyIds,
            algorithms,
            backUpKeys,
            reportTracker
        ).forEach {
            it.remove()
        }
        enrollingPlayer.remove(ENROLLING_PLAYER)

        listOf(
            passphrase,
            startedRegistration,
            status,
            keyDescriptorSet,
            backupKeysStatusSet,
            recoverKeysStatusSet,
            transactionStatusSet,
            isDownloadedBackupKey,
            hasCMPKey,
            onboardedRecovery,
            enteredRecoveryState,
            skipCreateSigningKeys,
            skipSendMPCKeys,
            requestKeysConfirmationSet,
            isEnrolledPlayer,
            requestedMpcSetup,
            mpcBackupRecoveryMode,
            backUpPair,
            sentClientVersion,
            lastSentClientVersion,
            requestedAddDeviceSetup,
            requestedMpcAddDevice,
            addDeviceRequestId,
            joinWalletDescriptorMemorySet,
            cloudCosignerPlayerId,
            maxDevicesPerWalletReached
        ).forEach { it.reset() }
        val result = context.deleteSharedPreferences(deviceId)
        Logger.d({ "deleted $deviceId prefs: $result" })
        // Also empties the player certificate cache kept for the "AndroidKeyStore" provider.
        PlayerCertificateVerifier.clearCache("AndroidKeyStore")
        return result
    }

    override fun context(): Context {
        return context
    }

    override fun deviceId(): String {
        return deviceId
    }

    /**
     * Resets passphrase, recovery mode, downloaded backup keys, recovery statuses and the
     * in-memory key descriptors. backUpPair and onboardedRecovery keep their values.
     */
    fun finishRecoveryMode() {
        passphrase.reset()
        isDownloadedBackupKey.reset()
        mpcBackupRecoveryMode.remove()
        backUpKeys.remove()
        recoverKeysStatusSet.reset()
        enteredRecoveryState.reset()
        keyDescriptorMemorySet.remove()
        Logger.i("$deviceId - Finish recovery mode")
    }

    /**
     * Clears the same in-memory key descriptors as finishRecoveryMode, plus the join-wallet
     * request state.
     */
    fun finishRequestJoinWallet() {
        keyDescriptorMemorySet.remove()
        joinWalletDescriptorMemorySet.remove()
        addDeviceRequestId.reset()
        maxDevicesPerWalletReached.reset()

        Logger.i("$deviceId - Finish request join wallet")
    }

    fun finishTakeover() {
        takeoverMemorySet.remove()
        Logger.i("$deviceId - Finish takeover")
    }

    /**
     * For example, deviceId "abc" gives "MPCSecret-abc".
     */
    val keyId: String
        get() = "MPCSecret-${deviceId}"

    /**
     * The returned importer captures the caller's pincode array, so the array must still hold the
     * PIN when importKeyPair runs. The key pair is imported into enrollPlayerKeys first. Then the
     * encoded private key is stored in enrollingPlayer under ENROLLING_PLAYER together with the
     * pincode. An empty pincode only logs a warning and the import still proceeds.
     */
    fun getKeyImporter(pincode: CharArray): KeyPairImporter {
        return object : KeyPairImporter {
            override fun importKeyPair(keyPair: KeyPair, certificate: X509Certificate) {
                enrollPlayerKeys.importKeyPair(keyPair, certificate)
                if (pincode.isEmpty()) {
                    Logger.w("pincode should not be empty")
                }

                enrollingPlayer.set(
                    keyPair.private.encoded, ENROLLING_PLAYER, pincode
                )
                // Logs only the length of the encoded private key, not its bytes.
                Logger.i("$deviceId - stored player:${keyPair.private.encoded.size}")
            }
        }
    }

    /**
     * Looked up in KeyStorageManager on every access. It is null until setKeyStorage has run for
     * this device id.
     */
    override val keyStorage: PritelioKeyStorage?
        get() = KeyStorageManager.getKeyStorage(deviceId)

    /**
     * The same object as enrollPlayerKeys, so signing uses the imported player keys.
     */
    val keyedSignatureProvider: KeyedSignatureProvider
        get() = enrollPlayerKeys

    /**
     * Builds a new verifier on every call, scoped to this manager's group and the given player.
     */
    fun getPlayerCertificateKey(playerId: String) =
        PlayerCertificateVerifier(context, group, playerId)

    /**
     * True as soon as any descriptor is READY. An empty set gives false.
     */
    fun mpcCompleted() = keyDescriptorSet.value().any { it.keyStatus == KeyStatus.READY }

    /**
     * Replaces stored keys per algorithm and appends the incoming ones at the end. For example,
     * stored [A(alg1), B(alg2)] with incoming [C(alg1)] becomes [B, C]. Two incoming keys with the
     * same algorithm are both kept.
     */
    fun setBackupPair(backupPairs: ArrayList<MPCKey>) {
        val backupList = backUpPair.value()
        Logger.i("$deviceId - setBackupPair starts, number of keys: ${backupList.size}")
        Logger.d({ "$deviceId - setBackupPair Backup list: $backupList" })
        backupPairs.forEach { key ->
            if (backupList.removeIf { it.algorithm == key.algorithm }) {
                Logger.d({ "The key: $key was removed from the backup list: $backupList" })
            }
        }
        backupList.addAll(backupPairs)
        Logger.i("$deviceId - setBackupPair ends, number of keys: ${backupList.size}")
        backUpPair.set(backupList)
    }

    override fun toString(): String {
        return "deviceId:$deviceId"
    }

    /**
     * The environment entry comes from environment().env(), not from the stored environment
     * preference.
     */
    fun userState(): Map<String, Any?> = mapOf(
        "deviceId" to deviceId,
        "completedMPC" to mpcCompleted(),
        "environment" to environment().env(),
        "hasCMPKey" to hasCMPKey(),
        "onboardedRecovery" to onboardedRecovery.value()
    )

    @Keep
    companion object {
        const val ENROLLING_PLAYER = "EnrollingPlayer"
        private val instances = HashMap<String, StorageManager>()

        // Checks the map first without locking, and checks again inside synchronized before
        // creating a manager, so concurrent callers for one id end up with the same instance. The
        // manager stores the application context, so the cache does not keep the caller's context,
        // such as an Activity, alive.
        fun get(context: Context, deviceId: String): StorageManager {
            var instance = instances[deviceId]
            if (instance == null) {
                synchronized(this) {
                    instance = instances[deviceId]
                    if (instance == null) {
                        instance = StorageManager(context.applicationContext, deviceId)
                        Logger.i("$deviceId - Created new storage manager")
                        instances[deviceId] = instance!!
                    }
                }
            }
            return instance!!
        }

        // Returns a copy, so later cache changes do not show up in the returned list.
        fun getAll(): ArrayList<StorageManager> = ArrayList(instances.values)

        fun forEach(block: (String, StorageManager) -> Unit) {
            // Iterates over a snapshot, so the block may add or clear cached managers without
            // disturbing the iteration.
            instances.toMap().forEach(block)
        }

        fun getOrNull(deviceId: String): StorageManager? = instances[deviceId]

        @VisibleForTesting
        fun set(deviceId: String, storageManager: StorageManager) {
            instances[deviceId] = storageManager
        }

        // If condition throws, the error is logged and the managers matched up to that point are
        // returned.
        fun findAll(condition: (String, StorageManager) -> Boolean): ArrayList<StorageManager> {
            val matching = ArrayList<StorageManager>()
            synchronized(this) {
                try {
                    forEach { deviceId, storageManager ->
                        if (condition(deviceId, storageManager)) {
                            matching.add(storageManager)
                        }
                    }
                } catch (t: Throwable) {
                    Logger.e(t, "Failed to findAll storage managers with condition")
                }

            }
            return matching
        }

        // Only drops the cached manager. Its stored preferences are not cleared, so a later get()
        // builds a new manager over the same stored data. If nothing was cached, completely has no
        // effect.
        fun clear(deviceId: String, completely: Boolean = false) {
            val removed = instances.remove(deviceId)
            Logger.i("Cleared deviceId:$deviceId")
            // a complete clear also resets the downloaded service certificates flag
            if (completely) {
                removed?.isDownloadedServiceCertificates?.remove()
            }
        }
    }
}
