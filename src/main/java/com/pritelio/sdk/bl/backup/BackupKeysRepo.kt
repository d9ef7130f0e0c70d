/*
 * Runs key backup, public-key sending, key listing and key confirmation for one device, turning
 * results from MPCRepo, the server Api and PollingMessagesManager into log lines, EventManager
 * events and a completion callback. backupKeys and sendMPCPublicKeys each build a fresh MPCRepo
 * per call and route its callback through a private finisher that picks between a "no keys to
 * send" log, success events or error handling. getAllKeys blocks while it fetches keys from the
 * server and checks each confirmed one against the locally stored key descriptors.
 * requestKeysConfirmation reads the pending key ids that StorageManager keeps per device and polls
 * until the server answers, then emits READY or ERROR per key.
 */
package com.pritelio.sdk.bl.backup

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCBackupKeysResult
import com.pritelio.sdk.bl.welcome.MPCRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyBackupStatus
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Coroutines launched in this scope run on the IO dispatcher under the single job below; the shown
 * methods do their async work through MPCRepo, PollingMessagesManager or runBlocking instead.
 */
internal class BackupKeysRepo : CoroutineScope {

    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Completion is always called last, with the completed flag and the error passed through
     * unchanged; events are only sent for a completed run that actually sent keys, and then as one
     * SUCCESS backup event listing all of keysSent.
     */
    private fun onBackupKeysFinished (
        context: Context,
        deviceId: String,
        completed: Boolean,
        keysSent: ArrayList<String>,
        errorCode: Int,
        error: PritelioError?,
        completion: (Boolean, PritelioError?) -> Unit
    ) {
        if (completed) {
            val storageManager = StorageManager.get(context, deviceId)

            // An empty backup arrives as completed with the NoKeysToSend code rather than as a
            // failure, so it only logs and still completes with true.
            if (errorCode == MPCBackupKeysResult.NoKeysToSend.errorCode) {
                Logger.i("${storageManager.deviceId} - no keys to send")
            } else {
                Logger.i("${storageManager.deviceId} - finish sending keys for backup, sent: ${keysSent.size} keys")

                EventManager.sendBackupKeysEvent(
                    context = context,
                    keyIds = keysSent,
                    deviceId = deviceId,
                    keyBackupStatus = KeyBackupStatus.SUCCESS
                )
            }
        } else {
            Logger.e("Failed to backup keys. errorCode:$errorCode, error:$error")
        }

        completion(completed, error)
    }

    /**
     * Like onBackupKeysFinished but per key: on failure every key in keysSent gets an ERROR event
     * with FailedToSendPublicKey, and on success only keys not waiting in
     * requestKeysConfirmationSet get READY here, since requestKeysConfirmation emits the READY or
     * ERROR event for keys in that set.
     */
    private fun onSendMPCPublicKeysFinished (
        context: Context,
        deviceId: String,
        completed: Boolean,
        keysSent: ArrayList<String>,
        errorCode: Int,
        completion: (Boolean) -> Unit
    ) {
        if (completed) {
            val storageManager = StorageManager.get(context, deviceId)

            if (errorCode == MPCBackupKeysResult.NoKeysToSend.errorCode) {
                Logger.i("${storageManager.deviceId} - no keys to send")
            } else {
                Logger.i("${storageManager.deviceId} - finish sending keys, sent: ${keysSent.size} keys")

                // A missing stored set counts as empty, so every sent key gets READY; for example
                // sent [a, b] with pending set {b} sends READY for a only.
                val confirmationSet = storageManager.requestKeysConfirmationSet.valueOrDefault(hashSetOf())

                keysSent.forEach { keyId ->
                    if (!confirmationSet.contains(keyId)) {
                        EventManager.sendKeyRequestedEvent(
                            context = context, deviceId = deviceId, keyId = keyId,
                            keyStatus = KeyStatus.READY
                        )
                    }
                }
            }
        } else {
            Logger.e("Failed to send MPC public keys. errorCode:$errorCode")

            EventManager.sendKeyRequestedEventsByKeyId(
                context = context, keyIds = keysSent, deviceId = deviceId,
                keyStatus = KeyStatus.ERROR, error = PritelioError.FailedToSendPublicKey
            )
        }

        completion(completed)
    }

    // Returns the last descriptor whose key id matches
    private fun findKeyDescriptor(keyDescriptorSet: HashSet<KeyDescriptor>, keyId: String): KeyDescriptor? {

        return keyDescriptorSet.lastOrNull {
            it.keyId == keyId
        }
    }

    /**
     * The passphrase and its id go straight to MPCRepo, and keyIds limits which keys it backs up;
     * the finisher turns its result into the backup event and the callback.
     */
    fun backupKeys(context: Context, deviceId: String, passphrase: CharArray, passphraseId: String, keyIds: HashSet<String>, completion: (Boolean, PritelioError?) -> Unit) {

        Logger.i("$deviceId - backing up keys")

        val mpcRepo = MPCRepo(context, deviceId, ExistingKeysKeychainItemProvider())

        mpcRepo.backupKeys(passphrase = passphrase, passphraseId = passphraseId, keyIdsToBackup = keyIds) { completed, keysSent, errorCode, error ->
            onBackupKeysFinished(context, deviceId, completed, keysSent, errorCode, error, completion)
        }
    }

    fun getAllKeys (context: Context, deviceId: String, completion: (Boolean, List<String>?, PritelioError?) -> Unit) {

        // runBlocking holds the calling thread until the IO work and the completion callback have
        // both finished, so completion runs on an IO thread before getAllKeys returns.
        runBlocking {
            withContext(Dispatchers.IO) {

                val storageManager = StorageManager.get(context, deviceId)

                var error: PritelioError? = null

                // Only a thrown exception sets error; a response whose body is null or empty
                // reaches the failure branch below with error still null and so reports
                // MissingKeyIdsForBackup.
                val keyResponse = try {
                    Api.with(storageManager).getAllKeys().execute()
                } catch (t: Throwable) {
                    Logger.e(t, "${storageManager.deviceId} - failed to get all keys")
                    error = PritelioError.FailedToGetKeyIds
                    null
                }

                val keys = keyResponse?.body()

                if (keys.isNullOrEmpty()) {
                    Logger.e("${storageManager.deviceId} - unable to get all keys")

                    completion(false, null, error ?: PritelioError.MissingKeyIdsForBackup)
                } else {
                    Logger.i("${storageManager.deviceId} - received :${keys.size} keys")

                    // Comparing with true keeps only keys the server marked confirmed, dropping
                    // both false and null.
                    val keyIdsFromBE = keys.filter { key ->
                        key.confirmed == true
                    }.map {
                        it.keyId
                    }

                    val verifiedKeyIds = arrayListOf<String>()

                    val keyDescriptorSet = storageManager.keyDescriptorSet.value()

                    // Each confirmed server key must have a local descriptor in READY status; any
                    // other case is logged and left out of verifiedKeyIds.
                    keyIdsFromBE.forEach { keyId ->
                        val keyDesc = findKeyDescriptor(keyDescriptorSet = keyDescriptorSet, keyId = keyId)

                        if (keyDesc != null ) {
                            if (keyDesc.keyStatus == KeyStatus.READY) {
                                verifiedKeyIds.add(keyId)
                            } else {
                                Logger.e("${deviceId} - The key ${keyId} is valid in the BE but not READY in the SDK, $keyDesc")
                            }
                        } else {
                            Logger.e("${deviceId} - The key ${keyId} is valid in the BE but doesn't have a key descriptor in the mobile SDK")
                        }
                    }

                    // All or nothing: server confirms [a, b, c] but c is not READY locally, so 2
                    // != 3 and no partial list is returned. If the server returns keys but none
                    // confirmed, 0 == 0 and the call succeeds with an empty list.
                    if (verifiedKeyIds.size == keyIdsFromBE.size) {
                        completion(true, verifiedKeyIds, null)
                    } else {
                        completion(false, null, PritelioError.KeysDiscrepancyBackupError)
                    }
                }
            }
        }
    }

    /**
     * Completion receives true on every path; a key that fails confirmation is reported only
     * through its ERROR event.
     */
    fun requestKeysConfirmation(context: Context, deviceId: String, completion: (Boolean) -> Unit) {

        Logger.i("$deviceId - requesting keys confirmation")

        val storageManager = StorageManager.get(context, deviceId)

        val keyIds = storageManager.requestKeysConfirmationSet.valueOrDefault(hashSetOf())

        // With nothing pending, no poll is started and the callback fires at once.
        if (keyIds.isEmpty()) {
            Logger.w("$deviceId - no keys to confirm")
            completion(true)
            return
        }

        val keyIdsList = keyIds.toList()

        // The poll asks only about the pending ids, and the callback gets the server's key records
        // for them, or null or empty.
        PollingMessagesManager.listenForPollKeyConfirmation(context, deviceId, keyIdsList) { keyIdsFromBE ->

            if (!keyIdsFromBE.isNullOrEmpty()) {
                keyIds.forEach { keyId ->
                    val keyFromBE = keyIdsFromBE.firstOrNull {
                        it.keyId == keyId
                    }

                    val isConfirmed = keyFromBE?.confirmed ?: false

                    Logger.i("$deviceId - keyId: $keyId confirmed: $isConfirmed")

                    if (isConfirmed) {
                        EventManager.sendKeyRequestedEvent(
                            context = context, deviceId = deviceId, keyId = keyId,
                            keyStatus = KeyStatus.READY
                        )
                    } else {
                        EventManager.sendKeyRequestedEvent(
                            context = context, deviceId = deviceId, keyId = keyId,
                            keyStatus = KeyStatus.ERROR, error = PritelioError.FailedToConfirmKey
                        )
                    }
                }
            } else {
                // A null or empty poll result fails every pending key. Only the first ERROR event
                // is reported, so the failure is reported once per batch.
                var isFirstKey = true
                keyIds.forEach { keyId ->
                    EventManager.sendKeyRequestedEvent(
                        context = context, deviceId = deviceId, keyId = keyId,
                        keyStatus = KeyStatus.ERROR, error = PritelioError.FailedToConfirmKey, shouldReportEvent = isFirstKey
                    )

                    isFirstKey = false
                }
            }
            completion(true)
        }
    }

    /**
     * Each call builds its own MPCRepo over existing keychain items, and only the completed flag
     * is passed back to the caller, since the finisher turns key ids and error codes into events.
     */
    fun sendMPCPublicKeys(context: Context, deviceId: String, completion: (Boolean) -> Unit) {

        Logger.i("$deviceId - sending MPC public keys")

        val mpcRepo = MPCRepo(context, deviceId, ExistingKeysKeychainItemProvider())

        mpcRepo.sendMPCPublicKeys { completed, keysSent, errorCode ->
            onSendMPCPublicKeysFinished(context, deviceId, completed, keysSent, errorCode, completion)
        }
    }
}
