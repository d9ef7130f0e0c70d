/*
 * Runs ordered step sequences (onboarding, key recovery, key backup, joining an existing wallet
 * and approving a join request) as a resumable state machine. Each sealed subclass is a singleton
 * holding an ordered set of shared FlowStep objects; per-flow position lives in currentStep and
 * stepIterator, while persisted progress flags live in StorageManager. startFlow resets the
 * position and calls continueFlow, which skips steps whose isPassedStep returns true and starts
 * the next one. A step either calls continueFlow itself or hands the flow to a result handler that
 * continues or aborts later. abortFlow jumps to the complete step through resume, and complete
 * notifies the registered listener.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.backup.BackupKeysRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.repository.signature.CreateSignatureKeysRepo
import com.pritelio.sdk.bl.repository.signature.WalletRepoManager
import com.pritelio.sdk.bl.welcome.OnboardingParameters
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The order of steps is the run order, because LinkedHashSet keeps insertion order. The step
 * objects are stateless and keep their progress in StorageManager, so one instance such as
 * registerStep can sit in several flows.
 */
sealed class Flow(val name: String, private val steps: LinkedHashSet<FlowStep>) : Serializable, CoroutineScope {

    companion object {
        /**
         * Step names and Bundle keys share this block; ENV, ALGORITHMS and REQUEST_ID are read
         * from extraParameters below.
         */
        const val PRE_REGISTER = "preRegister"
        const val REGISTER_AND_GET_BACKUP_KEYS = "registerAndGetBackupKeys"
        const val RECOVER_KEYS = "recoverKeys"
        const val SHOULD_RECOVER_KEYS = "recover"
        const val PASSPHRASE_ID = "passphraseId"
        const val INITIATE_JOIN_WALLET = "initiateJoinWallet"
        const val ADD_DEVICE_SETUP = "addDeviceSetup"
        const val APPROVE_JOIN_WALLET = "approveJoinWallet"
        const val INITIATE_APPROVE_JOIN_WALLET = "initiateApproveJoinWallet"
        const val STOP_JOIN_WALLET = "StopJoinWallet"
        const val CREATE_SIGNING_KEYS = "createSigningKeys"
        const val SEND_MPC_PUBLIC_KEYS = "sendMPCPublicKeys"
        const val REQUEST_KEYS_CONFIRMATION = "requestKeysConfirmation"
        const val REQUEST_JOIN_EXISTING_WALLET = "requestJoinExistingWallet"
        const val BACKUP_KEYS = "backupKeys"
        const val GET_KEY_IDS_TO_BACKUP = "getKeyIdsToBackup"
        const val REGISTER = "register"
        const val COMPLETE = "complete"
        const val ENV = "env"
        const val KEY_IDS = "keyIds"
        const val PASSPHRASE = "passphrase"
        const val ALGORITHMS = "algorithms"
        const val CLEAR = "clear"
        const val REQUEST_ID = "requestId"


        /**
         * Always advances the flow synchronously. A missing algorithms list only suppresses the
         * INITIATED events; the onboarding is not stopped here.
         */
        private val preRegisterStep = object : FlowStep {
            override val name: String
                get() = PRE_REGISTER

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                // A new onboarding request is starting, reset the requested MPC setup flag
                storageManager.requestedMpcSetup.reset()
                // On API 33 and above the typed getSerializable overload is used and the raw
                // ArrayList is then cast. Older releases use the untyped call with a safe cast, so
                // a value of the wrong type becomes null rather than throwing.
                @Suppress("UNCHECKED_CAST")
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extraParameters.getSerializable(ALGORITHMS, ArrayList::class.java)

                } else {
                    extraParameters.getSerializable(ALGORITHMS) as? ArrayList<Algorithm>
                } as ArrayList<Algorithm>?)?.let { algorithms ->
                    val algorithmsSet = algorithms.toSet()
                    // Converting to a set first means duplicate algorithms in the list produce one
                    // event each, not one per list entry.
                    EventManager.sendKeyRequestedEvents(
                        context,
                        algorithmsSet,
                        storageManager.deviceId,
                        KeyStatus.INITIATED
                    )
                }
                flow.continueFlow(context, storageManager, extraParameters)
            }
        }

        private val registerStep = object : FlowStep {
            override val name: String
                get() = REGISTER

            // Registration counts as done only when both a device id exists and a previous
            // successful register call set startedRegistration; for example, an empty device id
            // forces registration again even if the flag is true.
            override fun isPassedStep(
                flow: Flow,
                storageManager: StorageManager,
                extraParameters: Bundle
            ): Boolean {
                val deviceId = storageManager.deviceId
                val passedStep = !TextUtils.isEmpty(deviceId) && storageManager.startedRegistration.value()
                Logger.d({
                    val startedRegistration = storageManager.startedRegistration.value()
                    "$deviceId - startedRegistration passedStep: $passedStep, deviceId: $deviceId, startedRegistration:$startedRegistration"
                })
                return passedStep
            }

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                val authRepo = AuthRepo(context)
                // Falls back to "DEFAULT" when the caller supplied no environment.
                val environment = extraParameters.getString(ENV, "DEFAULT")
                val resultHandler = RegisterResultHandler(storageManager, flow, context, extraParameters)
                // The result arrives asynchronously, and RegisterResultHandler decides whether the
                // flow continues or aborts.
                authRepo.register(storageManager.deviceId, environment, extraParameters) { isRegistered, errorBody, shouldSendErrorEvent ->
                    // Only a successful registration marks the step as passed for later runs.
                    if (isRegistered) storageManager.startedRegistration.set(true)
                    // The environment is saved even when registration failed.
                    storageManager.environment.set(environment)
                    resultHandler.onRegisterResult(isRegistered, errorBody, shouldSendErrorEvent)
                }
            }
        }

        private val createSigningKeysStep = object : FlowStep {
            override val name: String
                get() = CREATE_SIGNING_KEYS

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                // If algorithms are given in the parameters, they are stored in the storage manager
                // Otherwise, a missing algorithms error is reported and the flow is aborted
                @Suppress("UNCHECKED_CAST")
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extraParameters.getSerializable(ALGORITHMS, ArrayList::class.java)

                } else {
                    extraParameters.getSerializable(ALGORITHMS) as? ArrayList<Algorithm>
                } as ArrayList<Algorithm>?)?.let { algorithms ->
                    Logger.i("${storageManager.deviceId} - Setting algorithms: $algorithms")
                    storageManager.algorithms.set(algorithms.toSet())
                } ?: run {
                    EventManager.sendKeyRequestedEvent(
                        context,
                        storageManager.deviceId,
                        keyStatus = KeyStatus.ERROR,
                        error = PritelioError.MissingAlgorithms
                    )
                    flow.abortFlow(context, storageManager, extraParameters)
                    // The return keeps requestMPCSetup from running after the flow was already
                    // sent to its complete step.
                    return
                }
                // Starts the MPC setup; CreateSignatureKeysCallback receives the outcome and is
                // responsible for moving the flow on.
                CreateSignatureKeysRepo(
                    context,
                    storageManager.deviceId,
                    CreateSignatureKeysCallback(flow, context, storageManager, extraParameters)
                ).requestMPCSetup()
            }
        }

        private val sendMPCPublicKeysStep = object : FlowStep {
            override val name: String
                get() = SEND_MPC_PUBLIC_KEYS

            override fun isPassedStep(
                flow: Flow,
                storageManager: StorageManager,
                extraParameters: Bundle
            ): Boolean {
                // Compared with true so that a null stored value counts as not passed and the keys
                // are sent.
                val passedStep = storageManager.skipSendMPCKeys.value() == true
                Logger.i("${storageManager.deviceId} - skipSendMPCKeys: $passedStep")
                return passedStep
            }

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                BackupKeysRepo().sendMPCPublicKeys(
                    context,
                    storageManager.deviceId,
                    MpcKeysSentResultHandler(flow, context, storageManager, extraParameters)::onMpcKeysSentResult
                )
            }
        }

        private val requestKeysConfirmationStep = object : FlowStep {
            override val name: String
                get() = REQUEST_KEYS_CONFIRMATION

            override fun isPassedStep(
                flow: Flow,
                storageManager: StorageManager,
                extraParameters: Bundle
            ): Boolean {
                val requestKeysConfirmationSet = storageManager.requestKeysConfirmationSet.value()
                // Nothing pending to confirm, whether the set is null or empty, means the step is
                // skipped; for example, an empty set left by clearStep lets a later run go
                // straight on.
                val passedStep = requestKeysConfirmationSet.isNullOrEmpty()
                Logger.i("${storageManager.deviceId} - $REQUEST_KEYS_CONFIRMATION passedStep: $passedStep, requestKeysConfirmationSet: $requestKeysConfirmationSet")
                return passedStep
            }

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                BackupKeysRepo().requestKeysConfirmation(
                    context,
                    storageManager.deviceId,
                    KeysConfirmationResultHandler(storageManager, flow, context, extraParameters)::onKeysConfirmationResult
                )
            }
        }
        /**
         * Loads all keys for the device; KeyIdsToBackupCallback chooses which ones go to
         * backupKeysStep and advances the flow.
         */
        private val getKeyIdsToBackupStep = object : FlowStep {
            override val name: String
                get() = GET_KEY_IDS_TO_BACKUP

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                BackupKeysRepo().getAllKeys(
                    context,
                    storageManager.deviceId,
                    KeyIdsToBackupCallback(flow, context, storageManager, extraParameters)
                )
            }
        }

        /**
         * These steps are implemented as their own classes; each instance is shared by the flows
         * that list it.
         */
        private val backupKeysStep = BackupKeysStep()
        private val registerAndGetBackupKeysStep = RegisterAndGetBackupKeysStep()
        private val recoverKeysStep = RecoverKeysStep()


        /**
         * Sits before completeStep in every flow, so a normal run wipes the onboarding settings
         * before finishing. An abort jumps straight to completeStep and leaves them in place.
         */
        private val clearStep = object : FlowStep {
            override val name: String
                get() = CLEAR

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                // clear the stored onboarding settings
                storageManager.algorithms.remove()
                storageManager.skipCreateSigningKeys.reset()
                storageManager.skipSendMPCKeys.reset()
                storageManager.requestKeysConfirmationSet.reset()
                OnboardingParameters.instance.resetBackUpPair(storageManager.deviceId)
                flow.continueFlow(context, storageManager, extraParameters)
            }
        }

        private val completeStep = object : FlowStep {
            override val name: String
                get() = COMPLETE

            // Ends the run without calling continueFlow. Nothing happens here when no listener was
            // set.
            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                flow.onCompleteListener?.let {
                    it.onComplete()
                }
            }
        }
        private val initiateJoinWalletStep = object : FlowStep {
            override val name: String
                get() = INITIATE_JOIN_WALLET

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                // Clears the add-device request flags so state from an earlier join attempt does
                // not carry over.
                storageManager.requestedAddDeviceSetup.reset()
                storageManager.requestedMpcAddDevice.reset()
                // The repository is created asynchronously; its callback continues the flow on
                // success and aborts on failure.
                WalletRepoManager.createWalletRepo(context, storageManager.deviceId) { result, deviceId, _ ->
                    Logger.i("$deviceId - $name completed: $result")
                    if (result) {
                        flow.continueFlow(context, storageManager, extraParameters)
                    } else {
                        flow.abortFlow(context, storageManager, extraParameters)
                    }
                }
                EventManager.sendJoinWalletEvent(
                    context,
                    storageManager.deviceId,
                    status = JoinWalletStatus.JOIN_INITIATED
                )
                flow.continueFlow(context, storageManager, extraParameters)
            }
        }
        private val addDeviceSetupStep = object : FlowStep {
            override val name: String
                get() = ADD_DEVICE_SETUP

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                // Relies on initiateJoinWalletStep having created the repository for this device
                // id. A missing repository reports FailedToJoinWallet and aborts.
                WalletRepoManager.getWalletRepo(storageManager.deviceId)?.let {
                    it.addDevice()
                } ?: run {
                    Logger.e("${storageManager.deviceId} - $name failed. WalletRepo is null")
                    EventManager.sendJoinWalletEvent(
                        context,
                        storageManager.deviceId,
                        status = JoinWalletStatus.ERROR,
                        error = PritelioError.FailedToJoinWallet
                    )
                    flow.abortFlow(context, storageManager, extraParameters)
                }
            }
        }
        private val initiateApproveJoinWalletStep = InitiateApproveJoinWalletStep()
        private val approveJoinWalletStep = object : FlowStep {
            override val name: String
                get() = APPROVE_JOIN_WALLET

            override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {
                // The default turns a missing key into an empty string, and isNullOrEmpty below
                // also catches an explicitly stored null.
                val requestId = extraParameters.getString(REQUEST_ID,"")
                val deviceId = storageManager.deviceId
                if (requestId.isNullOrEmpty()) {
                    Logger.e("$deviceId - $name failed. Missing request id")
                    EventManager.sendJoinWalletEvent(
                        context,
                        deviceId,
                        requestId,
                        status = JoinWalletStatus.ERROR,
                        error = PritelioError.FailedToApproveJoinWallet
                    )
                    flow.abortFlow(context, storageManager, extraParameters)
                    return
                }
                // The request id is persisted before the approval call, so it is already stored
                // when that call is made.
                storageManager.addDeviceRequestId.set(requestId)
                WalletRepoManager.getWalletRepo(deviceId)?.let {
                    it.approveJoinWallet(requestId)
                } ?: run {
                    Logger.e("$deviceId - $name failed. WalletRepo is null")
                    EventManager.sendJoinWalletEvent(
                        context,
                        deviceId,
                        requestId,
                        status = JoinWalletStatus.ERROR,
                        error = PritelioError.FailedToApproveJoinWallet
                    )
                    flow.abortFlow(context, storageManager, extraParameters)

                }
            }
        }
    }

    /**
     * New-device onboarding: registers, creates and sends MPC keys, confirms them, then clears the
     * settings and completes. Steps already recorded as passed in StorageManager are skipped on
     * later runs.
     */
    object Onboarding :
        Flow(
            name = "Onboarding",
            steps = linkedSetOf(
                preRegisterStep,
                registerStep,
                createSigningKeysStep,
                sendMPCPublicKeysStep,
                requestKeysConfirmationStep,
                clearStep,
                completeStep
            )
        ) {

        /**
         * Every flow aborts the same way: it points currentStep at completeStep and resumes, so
         * the listener is still notified and clearStep is bypassed.
         */
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Registers and fetches backup keys, recovers them, clears the settings and completes.
     */
    object Recover : Flow("Recover", linkedSetOf(registerAndGetBackupKeysStep, recoverKeysStep, clearStep, completeStep)) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Fetches the key ids to back up, backs them up, clears the settings and completes.
     */
    object Backup : Flow("Backup", linkedSetOf(getKeyIdsToBackupStep, backupKeysStep, clearStep, completeStep)) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Creates the wallet repository first, so that addDeviceSetupStep can later find it by device
     * id. Registration and the MPC key steps are reused from onboarding.
     */
    object RequestJoinExistingWallet : Flow(
        "RequestJoinExistingWallet", linkedSetOf(
            initiateJoinWalletStep,
            registerStep,
            addDeviceSetupStep,
            sendMPCPublicKeysStep,
            requestKeysConfirmationStep,
            clearStep,
            completeStep,
        )
    ) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Prepares the approval and approves the join request named by REQUEST_ID in the Bundle.
     */
    object ApproveJoinWalletRequest : Flow(
        "ApproveJoinWalletRequest", linkedSetOf(
            initiateApproveJoinWalletStep,
            approveJoinWalletStep,
            clearStep,
            completeStep,
        )
    ) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }


    // Not serialized, rebuilt on demand by ensureStepIterator
    @Transient
    internal var stepIterator: ListIterator<FlowStep>? = steps.toList().listIterator()

    /**
     * The step that was last started. A step finishing asynchronously calls continueFlow, which
     * reads this to decide whether to repeat it or move past it.
     */
    var currentStep: FlowStep? = null

    private var currentRepeatStep = AtomicInteger(0)

    /**
     * Invoked only by completeStep. A flow started before a listener is set finishes silently.
     */
    private var onCompleteListener: OnCompleteListener? = null

    internal fun setOnCompleteListener(onCompleteListener: OnCompleteListener) {
        this.onCompleteListener = onCompleteListener
    }


    /**
     * reset always runs on the calling thread. With async true, the caller returns before any step
     * runs, and the steps start on the IO dispatcher of this flow's scope.
     */
    fun startFlow(
        context: Context,
        storageManager: StorageManager,
        extraParams: Bundle = Bundle(),
        async: Boolean = false
    ) {
        Logger.i("${storageManager.deviceId} - startFlow:$name")
        reset()

        if (async) {
            launch {
                // start the flow in the io context
                withContext(this.coroutineContext) {
                    this@Flow.continueFlow(context, storageManager, extraParams)
                }
            }
        } else {
            continueFlow(context, storageManager, extraParams)
        }
    }

    /**
     * Entry point for both the first step and every later one. Steps call it when they finish, so
     * the position advances exactly once per call. Passed steps are skipped, and the first
     * unpassed step is started.
     */
    fun continueFlow(context: Context, storageManager: StorageManager, extraParams: Bundle = Bundle()) {
        Logger.i("${storageManager.deviceId} - continueFlow:$name")
        Logger.d({
            "${storageManager.deviceId} - continueFlow:$name, currentStep: ${currentStep?.name}"
        })
        ensureStepIterator()
        if (currentStep == null) {
            Logger.i("${storageManager.deviceId} - starting flow:$name")
        }

        // A step asking to repeat is started again with the same Bundle, and the iterator is left
        // where it is.
        if (currentStep?.shouldRepeat(this, storageManager, extraParams) == true) {
            Logger.i("${storageManager.deviceId} - repeating current step:${currentStep?.name}")
            currentRepeatStep.incrementAndGet()
            currentStep?.let {
                it.start(context, storageManager, extraParams, this)
            }
            return
        }


        // When the iterator is exhausted, for example after completeStep already ran, the call
        // only logs and returns.
        currentStep = stepIterator?.takeIf { it.hasNext() }?.next()
        if (currentStep == null) {
            Logger.i("${storageManager.deviceId} - Can't continue flow:$name, the next step is null ")
            return
        }

        // Skips steps whose progress is already recorded. For example, in Onboarding with
        // startedRegistration true and a device id present, registerStep is passed over and
        // createSigningKeysStep is started.
        while (currentStep?.isPassedStep(this, storageManager, extraParams) == true) {
            currentStep = stepIterator?.takeIf { it.hasNext() }?.next()
            if (currentStep == null) {
                Logger.i("${storageManager.deviceId} - Can't continue flow:$name, the next step is null ")
                return
            }
        }

        Logger.i("${storageManager.deviceId} - starting current step:${currentStep?.name}")
        currentStep?.let { it.start(context, storageManager, extraParams, this) }
    }


    /**
     * Restarts from currentStep rather than the step after it, which lets abortFlow jump to a
     * chosen step. When currentStep is null, nothing is started.
     */
    fun resume(context: Context, storageManager: StorageManager, extraParams: Bundle = Bundle()) {
        rewindStepIterator()

        // currentStep itself is checked first. If it is passed, the iterator, positioned just
        // after it by the rewind, supplies the following steps.
        while (currentStep?.isPassedStep(this, storageManager, extraParams) == true) {
            currentStep = stepIterator?.takeIf { it.hasNext() }?.next()
            if (currentStep == null) {
                Logger.i("${storageManager.deviceId} - Can't resume flow:$name, the next step is null ")
                return
            }

        }

        Logger.i("${storageManager.deviceId} - resuming current step:${currentStep?.name} in flow:$name")
        Logger.d({
            "${storageManager.deviceId} - resume, extraParams: $extraParams"
        })
        currentStep?.let { it.start(context, storageManager, extraParams, this) }
    }

    // Recreates the iterator and moves it to the current step
    internal fun rewindStepIterator() {
        // Replays the step list up to currentStep. For example, with currentStep =
        // sendMPCPublicKeysStep in Onboarding, the loop consumes preRegister, register,
        // createSigningKeys and sendMPCPublicKeys, so the next call to next() returns
        // requestKeysConfirmationStep.
        stepIterator = steps.toList().listIterator()
        if (currentStep != null) {
            var step = stepIterator?.takeIf { it.hasNext() }?.next()
            // Steps are compared with equals, which for these objects is identity. A currentStep
            // not in this flow's list exhausts the iterator, so nothing follows it.
            while (step != currentStep && step != null) {
                step = stepIterator?.takeIf { it.hasNext() }?.next()
            }
        }
    }

    /**
     * The field initializer, reset and rewindStepIterator all set the iterator, so it is null only
     * when the transient field was not restored, as after Java deserialization. In that case it is
     * rebuilt at currentStep.
     */
    fun ensureStepIterator() {
        if (stepIterator == null) {
            rewindStepIterator()
        }
    }

    /**
     * Forgets all progress in memory; the flags in StorageManager are untouched. Passed steps are
     * therefore still skipped on the next run.
     */
    fun reset() {
        currentStep = null
        currentRepeatStep = AtomicInteger(0)
        stepIterator = steps.toList().listIterator()
    }

    /**
     * Does nothing unless overridden; every shown subclass overrides it to finish through
     * completeStep.
     */
    open fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle = Bundle()) {}

    /**
     * One job per singleton flow lives for the whole process. Cancelling it would also cancel any
     * async start still in progress.
     */
    val job: CompletableJob = Job()

    /**
     * Async starts run on Dispatchers.IO under this flow's job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

}
