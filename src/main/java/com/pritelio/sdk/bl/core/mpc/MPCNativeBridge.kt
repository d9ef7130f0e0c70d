package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.extensions.getPrefix
import com.pritelio.client.mpcwrapper.CosignerLogLevel
import com.pritelio.client.mpcwrapper.NativeBridge
import com.pritelio.client.mpcwrapper.fromPrivateKeyPem
import com.pritelio.client.mpcwrapper.models.SignInfo
import com.pritelio.client.mpcwrapper.models.SigningFlags
import com.pritelio.client.mpcwrapper.toPem
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.isNotZeroBytes
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.preferences.ByteArrayPreference
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.SecureRandom
import java.util.EnumSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * MPCNativeBridge is a class that implements NativeBridge and is responsible
 * for storing and retrieving data from the appropriate storage.
 * @param context Application context
 * @property deviceId Device identifier
 * @property pinCode Pin code
 * @property loadedKeychainItems A hash map containing all keys
 */
@Keep
open class MPCNativeBridge(
    private val context: Context,
    private val deviceId: String,
    private val pinCode: CharArray,
    private val loadedKeychainItems: HashMap<String, MPCSecretKeys>,
) : NativeBridge {
    /**
     * A set, so adding the same message id twice leaves the expected count unchanged.
     */
    private val expectedKeysMessageIds = HashSet<String>()

    private val preloadedKeychainItemsCount: Int
    private val storageManager = StorageManager.get(context, deviceId)

    companion object {
        // Map that stores data in memory
        private val memoryItems = HashMap<String, ByteArray>()

        // Shared by every instance in the process, not per device. A successful store() from any
        // instance clears it.
        val pendingKeyIdsForStore = HashSet<String>()
    }

    init {
        // Snapshot of the keys already held for the current keyId at construction, so storeData
        // can tell new keys from preloaded ones.
        preloadedKeychainItemsCount = loadedKeychainItems[storageManager.keyId]?.mpcSecretKeys?.keys?.size ?: 0
    }

    /**
     * Used to get a enroll player key as a private key pem presentation from the map
     *
     * @return enroll player key
     */
    private fun getEnrollPlayerKeyAsPem(): String {
        val enrollPlayerKey = loadedKeychainItems[storageManager.keyId]?.enrollPlayerKey
        if (enrollPlayerKey != null && enrollPlayerKey.isNotZeroBytes()) {
            return enrollPlayerKey.toPem()
        }
        // An empty string signals that no usable enroll key exists. storeKeys treats it as
        // failure.
        return ""
    }

    /**
     * Used to store a new map of keys
     *
     * @param newItems a hash map of new keys to store
     */
    private suspend fun storeKeys(newItems: HashMap<String, ByteArray>): Boolean {
        Logger.i("$deviceId - begin store data")
        val playerPrivateKeyInPem = getEnrollPlayerKeyAsPem()
        if (playerPrivateKeyInPem.isEmpty()) {
            Logger.e("$deviceId - Could not find enroll player key")
            return false
        }
        // The entry must exist here, because the enroll key check above returned a non-empty PEM
        // from it.
        val secondaryAuxData = loadedKeychainItems[storageManager.keyId]!!.auxiliaryKeys
        // The enroll key is rebuilt from its PEM form before being stored with the new items and
        // current auxiliary keys.
        return store(MPCSecretKeys(newItems, playerPrivateKeyInPem.fromPrivateKeyPem(), secondaryAuxData))
    }

    /**
     * Used to store the current keys to MPCSecret
     */
    private suspend fun store(mpcSecretKeys: MPCSecretKeys): Boolean {
        Logger.i("$deviceId - start store")
        val mpcSecret = storageManager.mpcSecret
        val storeRes = mpcSecret.setKeys(mpcSecretKeys)
        // Success needs both a true result and NoError. A user cancellation is only logged,
        // returns false and leaves pending keys in place for a later storePendingKeys.
        if (storeRes.result == true && storeRes.error == PasswordError.NoError) {
            // Every pending key sits in the map just written, so after a successful write none
            // remain pending.
            pendingKeyIdsForStore.clear()
            return true
        } else if (storeRes.error == PasswordError.UserCancelled) {
            Logger.i("$deviceId - user cancelled, try again")
        }
        return false
    }

    private fun validRequest(
        @Namespaces namespace: String,
        key: String,
        methodName: String,
    ): Boolean {
        // Unknown namespaces and empty keys are rejected, and every public data method then
        // returns false or null.
        val validNamespace = MPCNameSpace.from(namespace) != MPCNameSpace.Unknown
        val validKey = key.isNotEmpty()
        val isValidRequest = validNamespace && validKey
        Logger.d { "$deviceId - Making request from: $methodName for $namespace:$key, isValid:$isValidRequest" }
        return isValidRequest
    }

    /**
     * updates the current known expected keys ids count by adding a new key id
     * @param id the key id to add to the current expected key id count
     */
    override fun addExpectedKeyCount(id: String) {
        expectedKeysMessageIds.add(id)
        Logger.i("$deviceId added key: $id to count: ${expectedKeysMessageIds.size}")
    }

    @VisibleForTesting
    fun clearAllData() {
        memoryItems.clear()
        pendingKeyIdsForStore.clear()

        // The empty-key preference is used only for bulk clearing. Any entry whose key contains
        // the namespace string is removed.
        val pref = ByteArrayPreference(context, deviceId, "")
        pref.clearAllDataThatContainsKey(MPCNameSpace.KeyInfo.namespace)
        pref.clearAllDataThatContainsKey(MPCNameSpace.MetaData.namespace)
    }

    /**
     * Receives a key from a request which will be erased from the repository
     *
     * @param namespace namespace of the key to be deleted
     * @param key the key to be deleted
     *
     * @return deletion was successful or unsuccessful
     */
    override fun deleteData(
        @Namespaces namespace: String,
        key: String,
    ): Boolean {
        if (validRequest(namespace, key, "deleteData")) {
            when (MPCNameSpace.from(namespace)) {
                // Main keys are never removed here. The call is only logged, yet still returns
                // true.
                MPCNameSpace.Main -> Logger.w("$deviceId - Received deleteData for key: $key for main")
                MPCNameSpace.Memory -> {
                    memoryItems.remove(key)
                    Logger.d { "$deviceId - deleted $key in memory" }
                }
                else -> {
                    // Disk entries are keyed as "namespace-key". This must match isKeyExists,
                    // loadData and storeData.
                    val pref = ByteArrayPreference(context, deviceId, "$namespace-$key")
                    pref.remove()
                    Logger.d { "$deviceId - deleted $key on $namespace disk" }
                }
            }

            return true
        }
        return false
    }

    /**
     * Destroys references to secrets, to be called manually after a signing session is complete
     */
    override fun destroyRefs() {
        // nullify() runs on each entry before the map is cleared, while the entries are still
        // reachable from here.
        loadedKeychainItems.entries.forEach { it.value.nullify() }
        loadedKeychainItems.clear()
        expectedKeysMessageIds.clear()
        // The pending set is shared, so this also drops pending keys recorded by other instances.
        pendingKeyIdsForStore.clear()
    }

    /**
     * Calculate R signing info
     *
     * @param metaData a JSON blob containing meta data about the signing process
     * @param size the number of pending signs in the signing process
     *
     * @return a boolean array with the positiveR flag of each sign info
     */
    override fun fillCMPECDSASigningInfo(
        metaData: String,
        size: Int,
    ): BooleanArray {
        val gson = Gson()
        val dataHashMap: HashMap<String, Any> = gson.fromJson(metaData, object : TypeToken<HashMap<String?, Any?>?>() {}.type)
        val arrSignInfo = ArrayList<Boolean>()
        val signInfoHashLst = gson.toJson(dataHashMap["signInfo"])
        val signInfos: ArrayList<SignInfo> =
            gson.fromJson(
                signInfoHashLst,
                object : TypeToken<ArrayList<SignInfo>?>() {}.type,
            )
        // If the signInfo count differs from size, no flags are collected and an empty array is
        // returned.
        if (signInfos.size == size) {
            for (signInfo: SignInfo in signInfos) {
                arrSignInfo.add(signInfo.positiveR)
                if (signInfo.positiveR) {
                    Logger.i("$deviceId - found a positive value")
                } else {
                    Logger.i("$deviceId - didn't find a positive value")
                }
            }
        }
        return arrSignInfo.toBooleanArray()
    }

    /**
     * Calculate signing info
     *
     * @param metaData a JSON blob containing meta data about the signing process
     * @param size the number of hashes to be signed
     *
     * @return a boolean array with the useKeccak flag of each sign info
     */
    override fun fillEDDSASigningInfo(
        metaData: String,
        size: Int,
    ): BooleanArray {
        val gson = Gson()
        val dataHashMap: HashMap<String, Any> = gson.fromJson(metaData, object : TypeToken<HashMap<String?, Any?>?>() {}.type)
        val arrSignInfo = ArrayList<Boolean>()
        val signInfoHashLst = gson.toJson(dataHashMap["signInfo"])
        val signInfos: ArrayList<SignInfo> =
            gson.fromJson(
                signInfoHashLst,
                object : TypeToken<ArrayList<SignInfo?>?>() {}.type,
            )
        if (signInfos.size == size) {
            for (signInfo: SignInfo in signInfos) {
                arrSignInfo.add(signInfo.useKeccak)
                if (signInfo.useKeccak) {
                    Logger.i("$deviceId - useKeccak ")
                } else {
                    Logger.i("$deviceId - didnt useKeccak")
                }
            }
        }
        return arrSignInfo.toBooleanArray()
    }

    /**
     * Calculate signing info
     *
     * @param metaData a JSON blob containing meta data about the signing process
     * @param size the number of pending signs in the signing process
     *
     * @return a boolean array with the positiveR flag of each sign info
     */
    override fun fillSigningInfo(
        metaData: String,
        size: Int,
    ): BooleanArray {
        val gson = Gson()
        val dataHashMap: HashMap<String, Any> = gson.fromJson(metaData, object : TypeToken<HashMap<String?, Any?>?>() {}.type)
        val arrSignInfo = ArrayList<Boolean>()
        val signInfoHashLst = gson.toJson((dataHashMap["signInfo"]))
        val signInfos: ArrayList<SignInfo> =
            gson.fromJson(
                signInfoHashLst,
                object : TypeToken<ArrayList<SignInfo?>?>() {}.type,
            )
        if (signInfos.size == size) {
            for (signInfo: SignInfo in signInfos) {
                arrSignInfo.add(signInfo.positiveR)
                if (signInfo.positiveR) {
                    Logger.i("$deviceId - found a positive value")
                } else {
                    Logger.i("$deviceId - didn't find a positive value")
                }
            }
        }
        return arrSignInfo.toBooleanArray()
    }

    /**
     * Calculate unified signing info
     *
     * @param metaData a JSON blob containing meta data about the signing process
     * @param size the number of pending signs in the signing process
     *
     * @return an array contains EnumSet
     */
    override fun fillSigningInfoUnified(
        metaData: String,
        size: Int,
    ): Array<EnumSet<SigningFlags>> {
        val gson = Gson()
        val dataHashMap: HashMap<String, Any> = gson.fromJson(metaData, object : TypeToken<HashMap<String?, Any?>?>() {}.type)
        // Pre-filled with size empty sets, so a count mismatch returns size entries with no flags.
        // The other fill methods return an empty array in that case.
        val signingFlagsSet = Array(size) { _ -> EnumSet.noneOf(SigningFlags::class.java) }
        val signInfoHashLst = gson.toJson(dataHashMap["signInfo"])

        val signInfos: ArrayList<SignInfo> =
            gson.fromJson(
                signInfoHashLst,
                object : TypeToken<ArrayList<SignInfo?>?>() {}.type,
            )

        var i = 0
        if (signInfos.size == size) {
            for (signInfo: SignInfo in signInfos) {
                // At most one flag per entry: positiveR takes precedence, and useKeccak is added
                // only when positiveR is false.
                if (signInfo.positiveR) {
                    Logger.i("$deviceId - found a positive value")
                    signingFlagsSet[i].add(SigningFlags.POSITIVE_R)
                } else if (signInfo.useKeccak) {
                    Logger.i("$deviceId - useKeccak")
                    signingFlagsSet[i].add(SigningFlags.USE_KECCAK)
                } else {
                    Logger.i("$deviceId - no particular signing flags")
                }
                i++
            }
        }
        return signingFlagsSet
    }

    /**
     * Gets the DB path for local storage
     *
     * @return a DB path for the internal DB from the app context
     */
    override fun getDBPath(): String {
        // Files under noBackupFilesDir are excluded from Android auto backup.
        return context.noBackupFilesDir.absolutePath
    }

    /**
     * Gets the current expected key ID count
     *
     * @return the number of expected key IDs
     */
    override fun getExpectedKeyCount(): Int {
        return expectedKeysMessageIds.size
    }

    /**
     * Gets the current expected key ID count text description
     *
     * @return a text description indicator for the current expected key id count
     */
    override fun getExpectedKeysContent(): String {
        return expectedKeysMessageIds.toString()
    }

    /**
     * Gets the current playerID from the device ID
     *
     * @return the current playerID from the device ID
     */
    override val playerId: Long
        get() {
            // The prefix is parsed as hexadecimal. A non-hex character throws NumberFormatException.
            return deviceId.getPrefix(12).toLong(16)
        }

    /**
     * Used to get the current private key
     *
     * @return the current private key
     */
    override fun getPrivateKey(): String {
        // Unlike getEnrollPlayerKeyAsPem, this skips the zero-bytes check and converts whatever
        // key is loaded.
        return loadedKeychainItems[storageManager.keyId]?.enrollPlayerKey?.toPem() ?: ""
    }

    /**
     * Used to get the public key of a player
     *
     * @return the public key, or null if there is none
     */
    override fun getPublicKey(playerId: String): String? {
        var verifier: KeyedVerificationProvider? = null
        // Blocks the calling thread until the certificate lookup finishes. A null verifier yields
        // a null public key.
        runBlocking {
            val certificateRepo = CertificateRepo(context, deviceId)
            verifier = certificateRepo.playerMessageVerifier(playerId)
        }
        return verifier?.publicKey
    }

    /**
     * Gets the current secure random from the SecureRandom object
     *
     * @param size the number of random bytes to create
     *
     * @return ByteArray the secure random byte array object
     */
    override fun getSecureRandom(size: Int): ByteArray {
        // A new SecureRandom is created per call. A negative size throws from the ByteArray
        // constructor.
        val sr = SecureRandom()
        val randomArray = ByteArray(size)
        sr.nextBytes(randomArray)
        return randomArray
    }

    /**
     * Returns the tenant ID statically
     *
     * @return the current tenant ID
     */
    override fun getTenantId(): String {
        return "DEFAULT_TENANT_ID"
    }

    /**
     * Checks if a key exsists in a certain namespace
     *
     * @param namespace the namespace to find out if the key is in
     * @param key the key to check for existence
     *
     * @return if a key exists in a certain namespace or not
     */
    override fun isKeyExists(
        @Namespaces namespace: String,
        key: String,
    ): Boolean {
        if (validRequest(namespace, key, "isKeyExists")) {
            return when (MPCNameSpace.from(namespace)) {
                MPCNameSpace.Main -> {
                    // Checks only the loaded items. Unlike loadData, there is no fallback to
                    // mpcSecret, so a key present only in storage reports false.
                    val exists = loadedKeychainItems[storageManager.keyId]?.mpcSecretKeys?.containsKey(key)
                    Logger.d { "$deviceId - $key exists in loaded keychain items: $exists" }
                    exists ?: false
                }
                MPCNameSpace.AuxiliaryKeys -> {
                    val exists = loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.containsKey(key)
                    when (exists) {
                        true -> {
                            Logger.d { "$deviceId - auxiliaryKey $key exists in loaded keychain items" }
                            true
                        }
                        else -> {
                            val existsOnLoaded =
                                loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.containsKey(key) ?: false
                            Logger.i("$deviceId - auxiliaryKey $key exists: $existsOnLoaded")
                            existsOnLoaded
                        }
                    }
                }
                MPCNameSpace.Memory -> {
                    memoryItems.containsKey(key).also {
                        Logger.i("$deviceId - $key exists in memory: $it")
                    }
                }
                else -> {
                    ByteArrayPreference(context, deviceId, "$namespace-$key").containsKey().also {
                        Logger.i("$deviceId - $key exists in $namespace: $it")
                    }
                }
            }
        }
        // Reached for invalid requests only. Every valid branch returns above.
        return false
    }

    /**
     * loads a data by a key inside a certain namespace
     *
     * @param namespace the namespace to load from
     * @param key the key that is loaded inside the namespace
     *
     * @return the byteArray data in the key+namespace combination
     */
    override fun loadData(
        @Namespaces namespace: String,
        key: String,
    ): ByteArray? {
        if (validRequest(namespace, key, "loadData")) {
            return when (MPCNameSpace.from(namespace)) {
                MPCNameSpace.Main -> {
                    val dataFromPreloadedKeychainItems = loadedKeychainItems[storageManager.keyId]?.mpcSecretKeys?.get(key)
                    // An empty array counts as missing. The value then comes from mpcSecret on the
                    // IO dispatcher and is not cached into loadedKeychainItems.
                    if (dataFromPreloadedKeychainItems == null || dataFromPreloadedKeychainItems.isEmpty()) {
                        val data =
                            runBlocking {
                                withContext(Dispatchers.IO) {
                                    val mpcSecretLoadRes = storageManager.mpcSecret.getKeyOrNull(key)
                                    val secretKeys = mpcSecretLoadRes.result
                                    if (secretKeys != null) {
                                        Logger.d { "$deviceId - loaded $key from mpcSecret" }
                                        secretKeys.mpcSecretKeys?.get(key)
                                    } else {
                                        Logger.d { "$deviceId - no $key to load from main" }
                                        Logger.w("$deviceId - failed to load key: $key error:${mpcSecretLoadRes.error}")
                                        null
                                    }
                                }
                            }
                        data
                    } else {
                        Logger.d { "$deviceId - loaded $key from loadedKeyChainItems" }
                        dataFromPreloadedKeychainItems
                    }
                }
                MPCNameSpace.AuxiliaryKeys -> {
                    // Served only from the loaded map, with no storage fallback.
                    loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.get(key)
                }
                MPCNameSpace.Memory -> {
                    Logger.d { "$deviceId - Memory Items:${memoryItems}" }
                    val dataFromMemory = memoryItems[key]
                    Logger.d { "$deviceId - loaded $key from memory: ${dataFromMemory != null}, ${dataFromMemory?.size}" }
                    dataFromMemory
                }
                else -> {
                    ByteArrayPreference(context, deviceId, "$namespace-$key").valueOrNull().also {
                        Logger.i("$deviceId - loaded $key from $namespace from disk: ${it != null}, length:${it?.size}")
                    }
                }
            }
        }
        // Reached for invalid requests only.
        return null
    }

    override fun loadKey(key: String): ByteArray? {
        throw RuntimeException("AAAAH")
    }

    /**
     * Logs a message according to the log level
     *
     * @param level the log level
     * @param message the message to log
     */
    override fun logMessage(
        level: Int,
        message: String,
    ) {
        // FATAL maps to error and TRACE to debug. Levels outside the known set are dropped
        // silently.
        val logLevel = CosignerLogLevel.logLevel(level)
        when (logLevel) {
            CosignerLogLevel.FATAL -> Logger.e(message)
            CosignerLogLevel.ERROR -> Logger.e(message)
            CosignerLogLevel.WRAN -> Logger.w(message)
            CosignerLogLevel.INFO -> Logger.i(message)
            CosignerLogLevel.DEBUG -> Logger.d { message }
            CosignerLogLevel.TRACE -> Logger.d { message }
            else -> {}
        }
    }

    /**
     * Stores data by a key inside a certain namespace
     *
     * @param namespace the namespace to store in
     * @param key the key that is stored inside the namespace
     * @param data the data to store
     */
    override fun storeData(
        @Namespaces namespace: String,
        key: String,
        data: ByteArray,
    ): Boolean {
        // Rejected before namespace validation, so such data is never stored in any namespace.
        if (data.isZeroBytes()) {
            return false
        }

        if (validRequest(namespace, key, "storeData") || data.isEmpty()) {
            // Locks only this instance. memoryItems and pendingKeyIdsForStore are shared by all
            // instances.
            synchronized(this) {
                when (MPCNameSpace.from(namespace)) {
                    MPCNameSpace.Main -> {
                        val storeRes =
                            runBlocking {
                                withContext(Dispatchers.IO) {
                                    // Creates an empty entry for the current keyId on first use,
                                    // so the later lookup succeeds.
                                    if (!loadedKeychainItems.containsKey(storageManager.keyId)) {
                                        loadedKeychainItems[storageManager.keyId] = MPCSecretKeys()
                                    }
                                    val newItems = loadedKeychainItems[storageManager.keyId]!!.mpcSecretKeys

                                    newItems[key] = data
                                    // Only keys added after construction count toward the expected
                                    // total. For example, with 3 keys preloaded and 2 expected,
                                    // the first new key gives 4 - 3 = 1 and is cached as pending.
                                    // The second gives 5 - 3 = 2 and triggers the write.
                                    // Overwriting an existing key does not raise the count.
                                    val count = newItems.keys.size - preloadedKeychainItemsCount
                                    Logger.i("$deviceId - added KeyId: $key count:$count expectedCount:${getExpectedKeyCount()}")
                                    // Until the expected number of new keys has arrived, keys are
                                    // only cached in memory and marked pending, and the call
                                    // reports success without writing.
                                    if (count < getExpectedKeyCount()) {
                                        pendingKeyIdsForStore.add(key)
                                        Logger.i(
                                            "$deviceId - cache:$key, count:$count, expectedCount:${getExpectedKeyCount()}, pending:${pendingKeyIdsForStore.size}",
                                        )
                                        return@withContext true
                                    }

                                    // Writes the whole map for this keyId, preloaded keys
                                    // included, not just the key that completed the count.
                                    return@withContext storeKeys(newItems).also {
                                        if (it) {
                                            Logger.i("$deviceId - Stored $key in main")
                                        } else {
                                            Logger.e("$deviceId - failed to store $key in main")
                                        }
                                    }
                                }
                            }
                        // Holds false when the cached write fails, including when no enroll key is
                        // loaded.
                        return storeRes
                    }
                    MPCNameSpace.AuxiliaryKeys -> {
                        if (!loadedKeychainItems.containsKey(storageManager.keyId)) {
                            loadedKeychainItems[storageManager.keyId] = MPCSecretKeys()
                        }
                        // Auxiliary keys are held only in memory until the next Main write carries
                        // them to storage through storeKeys.
                        loadedKeychainItems[storageManager.keyId]!!.auxiliaryKeys[key] = data
                        return true
                    }
                    MPCNameSpace.Memory -> {
                        memoryItems[key] = data
                        Logger.d { "$deviceId - Stored $key in memory" }
                        Logger.d { "$deviceId - Memory Items:${memoryItems}" }

                        // Always true right after the put. It is returned for symmetry with the
                        // disk branch.
                        return memoryItems.containsKey(key)
                    }
                    else -> {
                        val pref = ByteArrayPreference(context, deviceId, "$namespace-$key")
                        pref.set(data)
                        Logger.d("$deviceId - Stored $key in $namespace disk, length:${data.size}")
                        // Success is confirmed by reading the key back rather than trusting set().
                        return pref.containsKey()
                    }
                }
            }
        }
        return false
    }

    /**
     * Stores any new keys that may have been requested
     *
     * @return Boolean whether the operation was successfully executed
     */
    override fun storePendingKeys(): Boolean {
        // With nothing pending, storage is untouched and the call reports success.
        if (pendingKeyIdsForStore.isNotEmpty()) {
            val storeRes =
                runBlocking {
                    withContext(Dispatchers.IO) {
                        // Reached only when keys are pending. It throws if no entry exists for the
                        // current keyId.
                        val newItems = loadedKeychainItems[storageManager.keyId]?.mpcSecretKeys!!
                        return@withContext storeKeys(newItems).also { res ->
                            if (res) {
                                Logger.i(
                                    "$deviceId - Stored $pendingKeyIdsForStore in main",
                                )
                            } else {
                                Logger.e("$deviceId - failed to store $pendingKeyIdsForStore in main")
                            }
                        }
                    }
                }
            return storeRes
        } else {
            return true
        }
    }
}
