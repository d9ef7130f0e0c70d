/*
 * Creates the MPC signing keys for one device. requestMPCSetup first resumes registration through
 * AuthRepo, and then, unless storage says to skip, startMPCSetup runs. It gathers the key
 * descriptors waiting for setup, loads the enroll player key and hands the key ids to a new
 * MPCRepo together with a SetupCallback. The callback starts polling while a key is pending, stops
 * it when the key completes, sends one event per key and counts the keys still outstanding. When
 * that count reaches zero, pending keys are stored if any key succeeded, and finishSetupKeys tears
 * down mpcRepo and reports through callback.
 */
package com.pritelio.sdk.bl.repository.signature

import android.content.Context
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.mpc.IncompleteDeviceSetup
import com.pritelio.sdk.bl.core.mpc.InvalidCertificate
import com.pritelio.sdk.bl.core.mpc.InvalidPhysicalDeviceId
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.SetupCallback
import com.pritelio.sdk.bl.core.mpc.SetupResult
import com.pritelio.sdk.bl.core.mpc.keychainprovider.EnrollingPlayerKeychainItemsProvider
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCRepo
import com.pritelio.sdk.bl.welcome.OnboardingParameters
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus

/**
 * The callback receives the overall success, the device id and a sendEvent flag. Code that only
 * calls the auth step or loadEnrollPlayerKey or finishSetupKeys must first let startMPCSetup
 * initialise mpcRepo.
 */
open class CreateSignatureKeysRepo(
    val context: Context,
    var deviceId: String,
    var callback: (Boolean, String, Boolean) -> Unit
) {
    open lateinit var mpcRepo: MPCRepo
    /**
     * Holds the backup pairs from the latest successful setup result. It is emptied before each
     * setup run and in finishSetupKeys.
     */
    private var backupPairs = ArrayList<MPCKey>()

    /**
     * Each completed result is matched to a descriptor by key id. onKeysCreated is called once per
     * matched result, with true only for SUCCESS.
     */
    private fun createSetupCallback(keyDescriptors: ArrayList<KeyDescriptor>, onKeysCreated: (Boolean) -> Unit) = object : SetupCallback {
        override fun onSetupStarted(keyId: String?, algorithmIndex: Int?) {
            val sdkAlgorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(algorithmIndex)
            EventManager.sendKeyRequestedEvent(context, deviceId, keyId, sdkAlgorithm, KeyStatus.SETUP)
        }

        override fun onSetupComplete(result: SetupResult) {
            val keyId = result.keyId
            // The descriptor's algorithm is used only in the log lines below. The event itself is
            // sent from the descriptor again in notifyKeyRequested.
            val keyDescriptor = keyDescriptors.find { it.keyId == keyId }
            val algorithm = keyDescriptor?.algorithm

            // Polling stops for this key whatever the outcome.
            stopListeningForMPCMessages(keyId)

            if (result is SetupResult.SUCCESS) {
                Logger.i("$deviceId - Successful MPC Setup")
                // This assignment replaces the list and does not append to it, so only the pairs
                // of the most recent successful key are kept.
                this@CreateSignatureKeysRepo.backupPairs = result.backupPair
                notifyKeyRequested(keyId, keyDescriptors, true, onKeysCreated, KeyStatus.SETUP_COMPLETE)
            } else if (result is SetupResult.NoFirstMessage) {
                Logger.e("$deviceId - Failed MPC Setup - NoFirstMessageTimeout for keyId: $keyId")
                notifyKeyRequested(keyId, keyDescriptors, false, onKeysCreated, KeyStatus.TIMEOUT, PritelioError.NoFirstMessageTimeout)
            } else if (result is SetupResult.FAILURE) {
                Logger.e("$deviceId - Failed MPC Setup: ${result.message},  for keyId: $keyId - algorithm: ${algorithm?.toString()}")
                val failureEventError: PritelioError = result.toPritelioError()
                notifyKeyRequested(keyId, keyDescriptors, false, onKeysCreated, KeyStatus.ERROR, failureEventError)
            } else if (result is SetupResult.Timeout) {
                Logger.e("$deviceId - Failed MPC Setup timeout: ${result.duration} for keyId: $keyId - algorithm: ${algorithm?.toString()}")
                notifyKeyRequested(keyId, keyDescriptors, false, onKeysCreated, KeyStatus.TIMEOUT, PritelioError.KeyCreationTimeout)
            } else if (result is SetupResult.CANCELLED) {
                Logger.e("$deviceId - Failed MPC Setup cancelled for keyId: $keyId - algorithm: ${algorithm?.toString()}")
                notifyKeyRequested(keyId, keyDescriptors, false, onKeysCreated, KeyStatus.ERROR, PritelioError.FailedToCreateKey)
            }
        }

        // Maps known setup errors one to one, for example InvalidCertificate becomes
        // PritelioError.InvalidCertificate. Any other error, or a null error, becomes
        // FailedToCreateKey. A non-null error code is copied into internalErrorCode.
        private fun SetupResult.FAILURE.toPritelioError(): PritelioError {
            val failureEventError = when (error) {
                is InvalidCertificate -> PritelioError.InvalidCertificate
                is InvalidPhysicalDeviceId -> PritelioError.InvalidPhysicalDeviceId
                is IncompleteDeviceSetup -> PritelioError.IncompleteDeviceSetup
                else -> PritelioError.FailedToCreateKey
            }
            error?.code?.let { failureEventError.internalErrorCode = it }
            return failureEventError
        }

        // Polling for a key starts here and stops in onSetupComplete, so each pending key is
        // polled until its result arrives.
        override fun onSetupPending(keyId: String) {
            listenToMPCMessages(keyId)
        }

        // If no descriptor matches keyId, the code only logs an error. It sends no event and does
        // not call onKeysCreated, so the countdown in startMPCSetup is not reduced for that
        // result.
        private fun notifyKeyRequested(
            keyId: String?,
            keyDescriptors: List<KeyDescriptor>,
            success: Boolean,
            onKeysCreated: (Boolean) -> Unit,
            keyStatus: KeyStatus,
            error: PritelioError? = null,
        ) {
            val keyDescriptor = keyDescriptors.find { it.keyId == keyId }
            if (keyDescriptor != null) {
                EventManager.sendKeyRequestedEvent(
                    context, 
                    deviceId,
                    keyDescriptor.keyId, 
                    keyDescriptor.algorithm, 
                    keyStatus,
                    error
                )
                onKeysCreated(success)
            } else {
                Logger.e("$deviceId - sendKeyRequestedEvent: keyDescriptor is null for keyId: $keyId")
            }
        }
    }

    /**
     * Uses the device id characters to load the keys. startMPCSetup treats a null return as a
     * reason to abort.
     */
    fun loadEnrollPlayerKey(): HashMap<String, MPCSecretKeys>? {
        return mpcRepo.loadEnrollPlayerKey(deviceId.toCharArray())
    }

    /**
     * The order here matters. The backup pairs are cleared and mpcRepo is destroyed before the
     * owner is notified, so the callback sees the repository already torn down.
     */
    internal fun finishSetupKeys(success: Boolean = false, sendEvent: Boolean = true) {
        backupPairs.clear()
        mpcRepo.destroy()
        callback(success, deviceId, sendEvent)
    }

    fun requestMPCSetup() {
        val storageManager = StorageManager.get(context, deviceId)
        AuthRepo(context).resumeRegister(deviceId = storageManager.deviceId) { isRegistered, resultDeviceId, sendEvent ->
            if (isRegistered) {
                Logger.i("$resultDeviceId - finished auth")
                // Only an explicit true skips key creation. A null or false value goes on to the
                // MPC setup.
                val skipCreateSignKeys = storageManager.skipCreateSigningKeys.value()
                if (skipCreateSignKeys == true) {
                    Logger.i("$resultDeviceId - skipping MPC Setup")
                    callback(true, resultDeviceId, sendEvent)
                    return@resumeRegister
                }
                startMPCSetup(storageManager)
            } else {
                Logger.e("$resultDeviceId - resumeRegister: failed to request MPC Setup")

                // On a failed registration, ERROR events go out for every stored algorithm. The
                // callback then gets sendEvent false because those events have already been sent.
                EventManager.sendKeyRequestedEvents(
                    storageManager.context, storageManager.algorithms.valueOrDefault(),
                    deviceId = resultDeviceId,
                    keyStatus = KeyStatus.ERROR,
                    error = PritelioError.FailedToCreateKey
                )
                callback(false, resultDeviceId, false)
            }
        }
    }

    // MPC
    internal fun startMPCSetup(storageManager: StorageManager, firstMessageType: MessageType = MessageType.MPC_START_DERIVED_SETUP) {
        // A new MPCRepo is built on every call and replaces any earlier one.
        mpcRepo = MPCRepo(context, deviceId, EnrollingPlayerKeychainItemsProvider())

        val keyDescriptors = ArrayList<KeyDescriptor>()
        val keyIds = HashSet<String>()
        // Only descriptors in REQUESTED_SETUP take part. A missing set counts as empty.
        storageManager.keyDescriptorMemorySet.valueOrDefault(HashSet()).filter { it.keyStatus == KeyStatus.REQUESTED_SETUP }.forEach { keyDescriptor ->
            val keyId = keyDescriptor.keyId
            // A single null keyId aborts the whole setup. Error events then cover only the
            // descriptors collected before it.
            if (keyId == null) {
                Logger.e("$deviceId - abort startMPCSetup: keyId is null for keyDescriptor: $keyDescriptor")
                EventManager.sendKeyRequestedEvents(context, keyDescriptors, deviceId, KeyStatus.ERROR, PritelioError.FailedToCreateKey)
                finishSetupKeys(success = false)
                return
            }
            keyDescriptors.add(keyDescriptor)
            keyIds.add(keyId)
        }

        val enrollPlayerKey = loadEnrollPlayerKey()

        if (enrollPlayerKey == null) {
            Logger.e("$deviceId - abort startMPCSetup: failed to load enroll player key")
            EventManager.sendKeyRequestedEvents(context, keyDescriptors, deviceId, KeyStatus.ERROR, PritelioError.FailedToCreateKey)
            finishSetupKeys(success = false)
            return
        }

        // Clearing backup pairs from previous keys creation
        backupPairs.clear()

        // The countdown starts at the number of descriptors. For example, with three keys whose
        // results are success, failure and timeout, the counter goes 3, 2, 1, 0 and the flag is
        // true. Pending keys are then stored and the owner sees success.
        var keysCounter = keyDescriptors.size
        var atLeastOneKeyCreatedSuccessfully = false
        mpcRepo.startMPCSetup(firstMessageType = firstMessageType, keyIdsToSetup = keyIds, loadedKeychainItems = enrollPlayerKey, setupCallback = createSetupCallback(keyDescriptors) { success ->
            if (success) {
                atLeastOneKeyCreatedSuccessfully = true
            }
            keysCounter--
            if (keysCounter == 0) {
                if (atLeastOneKeyCreatedSuccessfully) {
                    // If storing fails, every descriptor gets an ERROR event and the run is
                    // reported as failed, even though some keys were created.
                    if (mpcRepo.storePendingKeys()) {
                        Logger.i("$deviceId - stored pending keys")
                        // This must run before finishSetupKeys, which clears backupPairs.
                        OnboardingParameters.instance.setBackUpPair(context, deviceId, backupPairs)
                    } else {
                        Logger.e("$deviceId - failed to store pending keys")
                        EventManager.sendKeyRequestedEvents(context, keyDescriptors, deviceId, KeyStatus.ERROR, PritelioError.FailedToCreateKey)
                        atLeastOneKeyCreatedSuccessfully = false
                    }
                }
                finishSetupKeys(success = atLeastOneKeyCreatedSuccessfully)
            }
        })
    }

    internal fun stopListeningForMPCMessages(keyId: String) {
        PollingMessagesManager.stopPollingMessages(deviceId, keyId)
    }

    internal fun listenToMPCMessages(keyId: String) {
        PollingMessagesManager.listenForMPCMessages(context, deviceId, keyId, false, true)
    }
}
