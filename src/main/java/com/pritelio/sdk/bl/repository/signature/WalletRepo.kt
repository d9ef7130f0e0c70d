/*
 * Runs two wallet-joining flows on top of CreateSignatureKeysRepo. On the joining side, addDevice
 * resumes authentication and then starts MPC key setup. On the approving side, approveJoinWallet
 * takes a device that already holds READY keys, asks the server for an add-device setup, polls for
 * the server's setup message and then runs one MPC add-device setup per provisioned key. Every
 * failure path stops add-device polling, emits key-request or join-wallet events and invokes the
 * constructor callback with success false. The shared stopped flag, set by stopJoinWallet and
 * reset by clear, makes addDevice and an in-flight approveJoinWallet return early.
 */
package com.pritelio.sdk.bl.repository.signature

import android.content.Context
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.SetupCallback
import com.pritelio.sdk.bl.core.mpc.SetupResult
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.ProvisionAddDeviceSetupRequestBody
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The callback receives success, the device id and whether keys must be recovered; every failure
 * path here passes false for both flags.
 */
class WalletRepo(
    context: Context,
    deviceId: String,
    callback: (success: Boolean, deviceId: String, recoverKeys: Boolean) -> Unit,
) : CreateSignatureKeysRepo(context, deviceId, callback) {

    /**
     * Set by stopJoinWallet and reset by clear; addDevice checks it before starting and
     * approveJoinWallet checks it after the server call returns.
     */
    var stopped = false

    /**
     * Collects ids of keys whose status is READY, dropping descriptors without a keyId; these are
     * the existing keys validated before an add-device setup.
     */
    private fun getReadyKeyIds(storageManager: StorageManager): List<String> {
        return storageManager.keyDescriptorSet
            .value()
            .filter { keyDescriptor: KeyDescriptor -> keyDescriptor.keyStatus === KeyStatus.READY }
            .mapNotNull { key: KeyDescriptor -> key.keyId }
    }

    /**
     * Failure reporting for the joining-device flow. Events target the in-memory key descriptors
     * if any exist, otherwise the stored algorithms, otherwise a single generic key-requested
     * event. stopJoinWallet overrides the defaults with STOPPED, JoinWalletStopped and no event
     * reporting.
     */
    private fun reportKeyRequestFailure(
        storageManager: StorageManager,
        addDeviceRequestId: String,
        keyStatus: KeyStatus = KeyStatus.ERROR,
        error: PritelioError = PritelioError.FailedToJoinWallet,
        shouldReportEvent: Boolean = true
    ) {
        Logger.i("$deviceId - Add device with requestId: $addDeviceRequestId is completed: false, error: $error")
        stopPollingAddDevice(storageManager, addDeviceRequestId)

        // A missing in-memory set falls back to an empty HashSet, which sends control to the
        // algorithm-based branches below.
        val keyDescriptors = storageManager.keyDescriptorMemorySet.valueOrDefault(HashSet())
        val keyDescriptorsList = ArrayList<KeyDescriptor>()
        keyDescriptorsList.addAll(keyDescriptors)

        if (keyDescriptorsList.isNotEmpty()) {
            EventManager.sendKeyRequestedEvents(
                context,
                keyDescriptorsList,
                deviceId,
                keyStatus = keyStatus,
                error = error,
                shouldReportEvent = shouldReportEvent
            )
        } else {
            val algorithmsFromStore = storageManager.algorithms.valueOrDefault()
            if (algorithmsFromStore.isEmpty()) {
                EventManager.sendKeyRequestedEvent(
                    context,
                    deviceId,
                    keyStatus = keyStatus,
                    error = error,
                    shouldReportEvent = shouldReportEvent
                )
            } else {
                EventManager.sendKeyRequestedEvents(
                    context,
                    algorithmsFromStore,
                    deviceId,
                    keyStatus = keyStatus,
                    error = error,
                    shouldReportEvent = shouldReportEvent,
                )
            }

        }

        // Reported last, after polling has stopped and events are sent.
        callback(false, deviceId, false)
    }

    private fun getExistingKeys(): HashMap<String, MPCSecretKeys>? {
        return mpcRepo.loadExistingKeys(deviceId.toCharArray())
    }

    /**
     * Falls back to the stored addDeviceRequestId only when the argument is null; an empty string
     * is used as given.
     */
    private fun stopPollingAddDevice(storageManager: StorageManager, addDeviceRequestId: String? = null) {
        val requestId = addDeviceRequestId ?: storageManager.addDeviceRequestId.valueOrDefault()
        PollingMessagesManager.stopPollingAddDeviceMessages(deviceId, requestId)
    }

    /**
     * Maps two specific server errors and keeps the default otherwise, including for a null
     * response error. If both checks would match, InvalidPhysicalDeviceId wins because it is
     * tested first.
     */
    private fun resolveError(
        error: ErrorResponse?,
        defaultError: PritelioError
    ): PritelioError {
        var eventError = defaultError
        if (error?.isInvalidPhysicalDeviceId() == true) {
            eventError = PritelioError.InvalidPhysicalDeviceId
        } else if (error?.isIncompleteDeviceSetup() == true) {
            eventError = PritelioError.IncompleteDeviceSetup
        }
        return eventError
    }

    /**
     * Polling stops as soon as the listener fires, even when it delivers a null message, so each
     * request is handled once by handleAddDeviceSetupMessage.
     */
    private fun startListeningForAddDevice(
        physicalDeviceId: String,
        addDeviceRequestId: String,
        storageManager: StorageManager
    ) {
        PollingMessagesManager.listenForAddDeviceMessages(
            context,
            physicalDeviceId,
            addDeviceRequestId
        ) { addDeviceSetupMessage: AddDeviceSetupMessage? ->
            Logger.i("$physicalDeviceId - got message from pollAddDeviceMessage: $addDeviceSetupMessage")
            stopPollingAddDevice(storageManager, addDeviceRequestId)
            handleAddDeviceSetupMessage(
                addDeviceSetupMessage,
                storageManager,
                addDeviceRequestId,
            )
        }
    }

    /**
     * Returns a set, so READY keys sharing an algorithm count once; for example, two READY keys of
     * the same algorithm yield a one-element set.
     */
    private fun getReadyAlgorithms(storageManager: StorageManager) =
        storageManager.keyDescriptorSet
            .value()
            .filter { keyDescriptor: KeyDescriptor -> keyDescriptor.keyStatus === KeyStatus.READY }
            .mapNotNull { keyDescriptor: KeyDescriptor -> keyDescriptor.algorithm }
            .toSet()

    /**
     * Validates the polled message before starting MPC. A null message is reported as a TIMEOUT
     * with ApproveJoinWalletTimeout. Anything thrown by the later steps is caught and reported
     * with the default ERROR status.
     */
    private fun handleAddDeviceSetupMessage(
        addDeviceSetupMessage: AddDeviceSetupMessage?,
        storageManager: StorageManager,
        addDeviceRequestId: String,
    ) {

        try {
            if (addDeviceSetupMessage == null) {
                Logger.e("$deviceId - failed poll_add_device_msg, message is empty")
                reportApproveJoinWalletFailure(
                    storageManager,
                    requestId = addDeviceRequestId,
                    status = JoinWalletStatus.TIMEOUT,
                    error = PritelioError.ApproveJoinWalletTimeout,
                )
                return
            }

            // Rejects the message with InvalidAddDeviceSetupData when no new keys arrived or when
            // the status is anything other than MPC_SETUP_REQUESTED.
            if (addDeviceSetupMessage.newKeys.isNullOrEmpty() || addDeviceSetupMessage.status !== AddDeviceSetupStatus.MPC_SETUP_REQUESTED) {
                Logger.e("$deviceId - failed poll_add_device_msg, keys are empty")
                reportApproveJoinWalletFailure(
                    storageManager,
                    requestId = addDeviceRequestId,
                    error = PritelioError.InvalidAddDeviceSetupData,
                )
                return
            }

            Logger.i("$deviceId - finished poll_add_device_msg. message: $addDeviceSetupMessage")
            // The ids of keys already READY on this device go to validation against the locally
            // loaded keychain items.
            val readyKeys = getReadyKeyIds(storageManager)
            startMPCAddDeviceSetup(
                storageManager,
                addDeviceSetupMessage.newKeys,
                addDeviceRequestId,
                existingKeyIds = readyKeys
            )
        } catch (t: Throwable) {
            Logger.e("$deviceId - failed to ApproveJoinWallet", t)
            reportApproveJoinWalletFailure(storageManager, addDeviceRequestId)
        }
    }

    /**
     * provisionKeys maps an algorithm name to the provision key id that the server assigned for
     * it. Each entry yields one JoinWalletDescriptor, and the key ids form the set handed to the
     * MPC setup.
     */
    private fun startMPCAddDeviceSetup(
        storageManager: StorageManager,
        provisionKeys: HashMap<String, String>,
        addDeviceRequestId: String,
        existingKeyIds: List<String>,
    ) {
        // Replaces the inherited mpcRepo with one using ExistingKeysKeychainItemProvider;
        // getExistingKeys and validateExistingKeys read mpcRepo, so they must run after this
        // assignment.
        mpcRepo = MPCRepo(
            context,
            deviceId,
            ExistingKeysKeychainItemProvider()
        )

        val descriptors = arrayListOf<JoinWalletDescriptor>()
        val keyIds = HashSet<String>()

        provisionKeys.forEach { (algorithmString: String, provisionKeyId: String) ->
            keyIds.add(provisionKeyId)
            val sdkAlgorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(algorithmString)
            descriptors.add(
                JoinWalletDescriptor(
                    requestId = addDeviceRequestId,
                    provisionKeyId = provisionKeyId,
                    algorithm = sdkAlgorithm
                )
            )
        }
        // Sent before keys are loaded, so every failure reported after this point carries these
        // descriptors.
        EventManager.sendJoinWalletEvent(
            context,
            deviceId,
            descriptors,
            status = JoinWalletStatus.PROVISION_KEYS_SETUP_STARTED
        )
        // A null map means the existing keys could not be loaded, and the setup aborts before any
        // MPC message is exchanged.
        val loadedKeychainItems = getExistingKeys()
        if (loadedKeychainItems == null) {
            Logger.e("$deviceId - abort startMPCAddDeviceSetup: failed to load existing keys")
            reportApproveJoinWalletFailure(storageManager, addDeviceRequestId, descriptors = descriptors)
            return
        }

        val valid = validateExistingKeys(existingKeyIds, loadedKeychainItems)
        if (!valid) {
            Logger.e("$deviceId - abort startMPCAddDeviceSetup: failed to validate existing keys")
            reportApproveJoinWalletFailure(storageManager, addDeviceRequestId, descriptors = descriptors)
            return
        }

        // Finish the setup once every provisioned key has reported a result
        var keysCounter = descriptors.size
        // The overall result succeeds if any key succeeded. For example, with three descriptors
        // reporting success, failure and timeout, the counter goes 3, 2, 1, 0 and
        // finishSetupKeys(true) runs once.
        var atLeastOneKeyCreatedSuccessfully = false

        val callback =
            createSetupCallback(addDeviceRequestId, descriptors, storageManager) { success ->
                if (success) {
                    atLeastOneKeyCreatedSuccessfully = true
                }
                // Pre-decrement means finishSetupKeys fires exactly when the counter first reaches
                // zero; further results only push it below zero.
                if (--keysCounter == 0) {
                    finishSetupKeys(atLeastOneKeyCreatedSuccessfully)
                }
            }

        // Starts the MPC exchange with MPC_START_ADD_DEVICE as the first message. Listening for
        // later messages is started per key through onSetupPending in the callback below.
        mpcRepo.startMPCSetup(
            firstMessageType = MessageType.MPC_START_ADD_DEVICE,
            keyIdsToSetup = keyIds,
            loadedKeychainItems = loadedKeychainItems,
            setupCallback = callback,
            pollNextMessage = false
        )
    }

    /**
     * Builds the per-key callback. Each of the five handled result types stops listening for that
     * key, sends an event for the matching descriptor and calls onFinished once. Any other result
     * type calls nothing, so it never decrements the caller's counter.
     */
    private fun createSetupCallback(
        addDeviceRequestId: String,
        descriptors: ArrayList<JoinWalletDescriptor>,
        storageManager: StorageManager,
        onFinished: (success: Boolean) -> Unit,
    ) =
        object : SetupCallback {
            // Starts the inherited MPC message listener for the key; onSetupComplete stops it.
            override fun onSetupPending(keyId: String) {
                listenToMPCMessages(keyId)
            }

            override fun onSetupStarted(keyId: String?, algorithmIndex: Int?) {
                // The algorithm is derived from the index the MPC layer reports, which may be
                // null.
                val algorithm = SignatureAlgorithm.fromIndexToSDKAlgorithm(algorithmIndex)
                EventManager.sendJoinWalletEvent(
                    context,
                    deviceId,
                    addDeviceRequestId,
                    keyId,
                    algorithm,
                    JoinWalletStatus.PROVISION_SETUP_STARTED,
                )
            }

            override fun onSetupComplete(result: SetupResult) {
                val keyId = result.keyId
                // Listening stops before the result type is inspected, so it stops for every
                // outcome.
                stopListeningForMPCMessages(keyId)
                if (result is SetupResult.SUCCESS) {
                    Logger.i("$deviceId - Successful MPC add device setup for keyId: $keyId")
                    sendJoinWalletEvents(
                        keyId,
                        descriptors,
                        storageManager,
                        addDeviceRequestId,
                        status = JoinWalletStatus.PROVISION_SETUP_COMPLETED
                    )
                    onFinished(true)
                    return
                }
                // Result mapping: NoFirstMessage gives TIMEOUT with NoFirstMessageTimeout, FAILURE
                // and CANCELLED give ERROR with FailedToApproveJoinWallet, and Timeout gives
                // TIMEOUT with ApproveJoinWalletTimeout.
                if (result is SetupResult.NoFirstMessage) {
                    Logger.e("$deviceId - Failed MPC add device setup: NoFirstMessageTimeout for keyId: $keyId")
                    sendJoinWalletEvents(
                        keyId,
                        descriptors,
                        storageManager,
                        addDeviceRequestId,
                        status = JoinWalletStatus.TIMEOUT,
                        error = PritelioError.NoFirstMessageTimeout
                    )
                    onFinished(false)
                    return
                }
                if (result is SetupResult.FAILURE) {
                    Logger.e("$deviceId - Failed MPC add device setup: ${result.message} for keyId: $keyId")
                    sendJoinWalletEvents(
                        keyId,
                        descriptors,
                        storageManager,
                        addDeviceRequestId,
                        status = JoinWalletStatus.ERROR,
                        error = PritelioError.FailedToApproveJoinWallet
                    )
                    onFinished(false)
                    return
                }
                if (result is SetupResult.Timeout) {
                    Logger.e("$deviceId - Failed MPC add device setup timeout: ${result.duration} for keyId: $keyId")
                    sendJoinWalletEvents(
                        keyId,
                        descriptors,
                        storageManager,
                        addDeviceRequestId,
                        status = JoinWalletStatus.TIMEOUT,
                        error = PritelioError.ApproveJoinWalletTimeout
                    )
                    onFinished(false)
                    return
                }
                if (result is SetupResult.CANCELLED) {
                    Logger.e("$deviceId - Failed MPC add device setup: cancelled for keyId: $keyId")
                    sendJoinWalletEvents(
                        keyId,
                        descriptors,
                        storageManager,
                        addDeviceRequestId,
                        status = JoinWalletStatus.ERROR,
                        error = PritelioError.FailedToApproveJoinWallet
                    )
                    onFinished(false)
                    return
                }
            }

        }

    /**
     * Delegates to the current mpcRepo, which startMPCAddDeviceSetup has just replaced.
     */
    private fun validateExistingKeys(
        keyIds: List<String>,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>
    ) = mpcRepo.validateExistingPrivateKeys(keyIds, loadedKeychainItems)

    /**
     * Failure reporting for the approving-device flow: it stops polling for requestId, sends
     * join-wallet events and then reports failure through the callback.
     */
    private fun reportApproveJoinWalletFailure(
        storageManager: StorageManager,
        requestId: String,
        status: JoinWalletStatus = JoinWalletStatus.ERROR,
        error: PritelioError = PritelioError.FailedToApproveJoinWallet,
        descriptors: ArrayList<JoinWalletDescriptor>? = null,
        keyId: String? = null,
        shouldReportEvent: Boolean = true
    ) {
        Logger.i("$deviceId - approve join wallet with requestId: $requestId has failed with status: $status, error: $error")
        stopPollingAddDevice(storageManager, requestId)
        sendJoinWalletEvents(keyId, descriptors, storageManager, requestId, status, error, shouldReportEvent)
        callback(false, deviceId, false)
    }

    /**
     * Chooses the event target. With a keyId, only the descriptor whose provisionKeyId matches is
     * reported, and nothing is sent if none matches. Without a keyId, the descriptor list is used;
     * if that list is empty, the READY algorithms are used; if there are none, a request-only
     * event is sent.
     */
    private fun sendJoinWalletEvents(
        keyId: String? = null,
        descriptors: ArrayList<JoinWalletDescriptor>? = null,
        storageManager: StorageManager,
        addDeviceRequestId: String,
        status: JoinWalletStatus,
        error: PritelioError? = null,
        shouldReportEvent: Boolean = true
    ) {
        if (keyId != null) {
            val matchingDescriptor = descriptors?.firstOrNull { it.provisionKeyId == keyId }
            if (matchingDescriptor != null) {
                EventManager.sendJoinWalletEvent(
                    context,
                    deviceId,
                    matchingDescriptor,
                    status = status,
                    error = error,
                    shouldReportEvent = shouldReportEvent,
                )
            }
            return
        }

        if (!descriptors.isNullOrEmpty()) {
            EventManager.sendJoinWalletEvent(
                context,
                deviceId,
                descriptors,
                status = status,
                error = error,
            )
        } else {
            val algorithmsFromStore = getReadyAlgorithms(storageManager)
            if (algorithmsFromStore.isEmpty()) {
                EventManager.sendJoinWalletEvent(
                    context,
                    deviceId,
                    requestId = addDeviceRequestId,
                    status = status,
                    error = error,
                    shouldReportEvent = shouldReportEvent
                )
            } else {
                EventManager.sendJoinWalletEvent(
                    context,
                    deviceId = deviceId,
                    requestId = addDeviceRequestId,
                    algorithms = algorithmsFromStore,
                    status = status,
                    error = error,
                    shouldReportEvent = shouldReportEvent
                )
            }
        }
    }

    /**
     * Entry point for the joining device. It returns immediately if stopped; otherwise it resumes
     * authentication and branches on the stored request id and the skipCreateSigningKeys flag.
     */
    fun addDevice() {
        val storageManager = StorageManager.get(context, deviceId)
        val authRepo = AuthRepo(context)

        if (stopped) {
            Logger.w("$deviceId - addDevice stopped")
            stopPollingAddDevice(storageManager)
            return
        }

        // Inside this lambda, deviceId refers to the value passed by resumeAddDevice, not the
        // class field.
        authRepo.resumeAddDevice(storageManager.deviceId) { success, deviceId, recoveryNeeded ->
            if (success) {
                Logger.i("$deviceId - finished auth")

                val addDeviceRequestId = storageManager.addDeviceRequestId.valueOrDefault()

                // An empty request id means no add-device request was recorded, so the join is
                // reported as failed.
                if (addDeviceRequestId.isEmpty()) {
                    Logger.e("$deviceId - failed to add device, requestId is empty")
                    reportKeyRequestFailure(
                        storageManager,
                        addDeviceRequestId
                    )
                } else if (storageManager.skipCreateSigningKeys.value() == true) {
                    Logger.i("$deviceId - skipping MPC Setup")
                    // Skipping MPC still counts as success and forwards the recoveryNeeded flag
                    // from authentication.
                    callback(true, deviceId, recoveryNeeded)
                } else {
                    // Runs the inherited key setup starting from a CMP_ADD_USER message.
                    startMPCSetup(storageManager, MessageType.CMP_ADD_USER)
                }
            } else {
                Logger.e("$deviceId - resumeRegister: failed to add device")
                // The empty request id is non-null, so stopPollingAddDevice uses it as is rather
                // than the stored id.
                reportKeyRequestFailure(storageManager, "")
            }
        }
    }

    /**
     * Entry point for the approving device. It needs at least one READY algorithm, and it blocks
     * the calling thread with runBlocking while the synchronous server call runs on the IO
     * dispatcher.
     */
    fun approveJoinWallet(requestId: String) {
        val storageManager = StorageManager.get(context, deviceId)
        val algorithms = getReadyAlgorithms(storageManager)
        if (algorithms.isEmpty()) {
            Logger.e("$deviceId - failed to approveJoinWallet, algorithms list is empty")
            reportApproveJoinWalletFailure(
                storageManager,
                requestId = requestId,
                error = PritelioError.NoKeysToProvision
            )
            return
        }
        Logger.i("$deviceId - start approveJoinWallet with requestId: $requestId")

        runBlocking {
            withContext(Dispatchers.IO) {
                try {
                    // Converts each SDK algorithm to the SignatureAlgorithm name sent to the
                    // server.
                    val algorithmsToSend = ArrayList(
                        algorithms.map { sdkAlgorithm ->
                            SignatureAlgorithm.fromSDKAlgorithmToSignatureAlgorithm(sdkAlgorithm).name
                        }
                    )

                    val response = Api.with(storageManager)
                        .requestProvisionAddDeviceSetup(
                            ProvisionAddDeviceSetupRequestBody(algorithmsToSend, requestId)
                        ).execute()

                    // Checked after the request returns, so a stop during the call suppresses both
                    // the event and polling; stopJoinWallet has already reported through the
                    // callback.
                    if (stopped) {
                        Logger.w("$deviceId - approveJoinWallet stopped")
                        return@withContext
                    }

                    if (response.isSuccessful) {
                        Logger.i("$deviceId - finished requestProvisionAddDeviceSetup")
                        EventManager.sendJoinWalletEvent(
                            context,
                            deviceId,
                            requestId,
                            algorithms,
                            status = JoinWalletStatus.PROVISION_ADD_DEVICE_SETUP_REQUESTED
                        )
                        // The success event is sent first, and then polling starts using this
                        // device's id as the physical device id.
                        startListeningForAddDevice(deviceId, requestId, storageManager)
                    } else {
                        // Refines the failure reason from the server's error body when it names a
                        // known case.
                        val eventError =
                            resolveError(
                                response.error,
                                PritelioError.FailedToApproveJoinWallet
                            )
                        Logger.e("${storageManager.deviceId} - failed to requestProvisionAddDeviceSetup")
                        reportApproveJoinWalletFailure(
                            storageManager,
                            requestId = requestId,
                            error = eventError
                        )
                    }
                } catch (t: Throwable) {
                    // Catches anything thrown here, including failures while starting the
                    // listener, and reports it with the default ERROR status.
                    Logger.e(
                        "${storageManager.deviceId} - failed to requestProvisionAddDeviceSetup",
                        t
                    )
                    reportApproveJoinWalletFailure(storageManager, requestId = requestId)
                }
            }
        }
    }

    /**
     * Stops polling for the stored request id and resets stopped so that later flows can run.
     */
    fun clear() {
        Logger.i("$deviceId - clear")
        val storageManager = StorageManager.get(context, deviceId)
        stopPollingAddDevice(storageManager)
        stopped = false
    }

    /**
     * Sets stopped first so that an in-flight approveJoinWallet returns after its server call.
     * True reports a stopped key request for the joining device; false reports a stopped approval.
     * Both paths suppress event reporting and call the callback with false.
     */
    fun stopJoinWallet(storageManager: StorageManager, joinExistingWalletFlow: Boolean) {
        Logger.i("$deviceId - stopJoinWallet")
        stopped = true
        val addDeviceRequestId = storageManager.addDeviceRequestId.valueOrDefault()
        Logger.i("$deviceId - abortFlow requestId:$addDeviceRequestId")
        if (joinExistingWalletFlow) {
            reportKeyRequestFailure(
                storageManager,
                addDeviceRequestId,
                KeyStatus.STOPPED,
                PritelioError.JoinWalletStopped,
                false
            )
        } else if (!joinExistingWalletFlow) {
            reportApproveJoinWalletFailure(
                storageManager,
                addDeviceRequestId,
                status = JoinWalletStatus.STOPPED,
                error = PritelioError.ApproveJoinWalletStopped,
                shouldReportEvent = false
            )
        }
    }

}
