package com.pritelio.sdk.bl.auth

import android.content.Context
import android.os.Bundle
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.sdk.adddevice.AddDeviceSetupStatus
import com.pritelio.sdk.adddevice.JoinWalletManager
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.ClientVersionBody
import com.pritelio.sdk.bl.core.server.models.ErrorResponse
import com.pritelio.sdk.bl.core.server.models.MPCAddDeviceRequestBody
import com.pritelio.sdk.bl.core.server.models.MPCSetupRequestBody
import com.pritelio.sdk.bl.core.server.models.PlayerBody
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.server.redownloadCertificates
import com.pritelio.sdk.bl.core.storage.RecoveryMode
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.flow.Flow
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.SettingsRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.recover.PassphraseManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Registers the device with the server: enrolls the player, fetches the backup for a recovery,
 * requests the MPC key setup, and requests joining an existing wallet. Each call blocks its thread
 * for the server requests and reports through its callback.
 */
internal class AuthRepo(private val context: Context) {

    private fun StorageManager.noteError(error: ErrorResponse?) {
        if (error?.isMaxDevicesPerWalletReached() == true) maxDevicesPerWalletReached.set(true)
    }

    /**
     * Runs the server calls of block on an IO thread, blocking this one; a failure is logged with
     * [failure] and gives null.
     */
    private fun <T> requestBlocking(deviceId: String, failure: String, block: suspend () -> T?): T? = runBlocking {
        withContext(Dispatchers.IO) {
            runCatching { block() }.onFailure { Logger.e(it, "$deviceId - $failure") }.getOrNull()
        }
    }

    /**
     * Returns null on success, else the reason. The player is enrolled once, with a CSR of a new
     * enroll key that is stored as the enrolling player under the device id, and the client
     * version is reported once. With
     * [Flow.SHOULD_RECOVER_KEYS] the device enters recovery and downloads the backup, and the
     * backup's passphrase is resolved through [PassphraseManager].
     */
    private suspend fun registerDevice(storageManager: StorageManager, recover: Boolean): String? {
        val deviceId = storageManager.deviceId
        if (!Api.redownloadCertificates(storageManager)) return "Failed to download service certificates"
        val api = Api.with(storageManager)
        if (!storageManager.isEnrolledPlayer.value()) {
            val playerId = DeviceModel.getPlayerId(deviceId)
            val csr = MPCWrapper.createCSRRequest(playerId, storageManager.getKeyImporter(deviceId.toCharArray()))
            storageManager.csrRequest.set(csr)
            val response = api.enrollPlayer(PlayerBody(playerId, csr)).execute()
            if (response.body()?.cert.isNullOrEmpty()) {
                storageManager.noteError(response.error)
                return response.error?.message ?: "Failed to enroll player"
            }
            storageManager.isEnrolledPlayer.set(true)
            Logger.i("$deviceId - enrolled player $playerId")
        }
        // Sent once here; from then on the upgrade migration sends it when the version goes up.
        if (!storageManager.sentClientVersion.value() && api.sendClientVersion(ClientVersionBody()).execute().isSuccessful) {
            storageManager.sentClientVersion.set(true)
            storageManager.lastSentClientVersion.set(SettingsRepo.getCurrentSdkVersionCode())
        }
        if (!recover) return null

        val recoveryState = api.enterRecoveryState().execute()
        if (!recoveryState.isSuccessful) return recoveryState.error?.message ?: "Failed to enter recovery state"
        storageManager.enteredRecoveryState.set(true)
        val backupResponse = api.getBackup().execute()
        val backup = backupResponse.body() ?: return backupResponse.error?.message ?: "Failed to get backup"
        storageManager.backUpKeys.set(backup.keys ?: arrayListOf())
        storageManager.isDownloadedBackupKey.set(true)
        storageManager.mpcBackupRecoveryMode.set(RecoveryMode.YES)
        val passphrase = suspendCoroutine { continuation ->
            PassphraseManager.resolve(deviceId, backup.passphraseId ?: "") { continuation.resume(it) }
        }
        storageManager.passphrase.set(passphrase ?: "")
        Logger.i("$deviceId - downloaded backup of ${backup.keys?.size ?: 0} keys")
        return null
    }

    fun register(
        deviceId: String,
        env: String?,
        extraParameters: Bundle,
        callback: (success: Boolean, errorBody: String?, shouldSendErrorEvent: Boolean) -> Unit
    ) {
        val storageManager = StorageManager.get(context, deviceId)
        val recover = extraParameters.getBoolean(Flow.SHOULD_RECOVER_KEYS, false)
        Logger.i("$deviceId - register, env: $env, recover: $recover")
        val error = runBlocking {
            withContext(Dispatchers.IO) {
                runCatching { registerDevice(storageManager, recover) }
                    .getOrElse {
                        Logger.e(it, "$deviceId - failed to register")
                        it.message ?: "Failed to register"
                    }
            }
        }
        if (error != null) Logger.e("$deviceId - register failed: $error")
        callback(error == null, error, true)
    }

    /**
     * Requests the MPC setup of the stored algorithms; the server answers a key id per algorithm
     * name, and each key is recorded as REQUESTED_SETUP.
     */
    fun resumeRegister(deviceId: String, callback: (isRegistered: Boolean, deviceId: String, sendEvent: Boolean) -> Unit) {
        val storageManager = StorageManager.get(context, deviceId)
        val algorithms = ArrayList(
            storageManager.algorithms.valueOrDefault().map {
                SignatureAlgorithm.fromSDKAlgorithmToSignatureAlgorithm(it).name
            }
        )
        val status = requestBlocking(deviceId, "failed to request MPC setup") {
            Api.with(storageManager).requestMPCSetup(MPCSetupRequestBody(algorithms)).execute().body()?.status
        }
        if (status.isNullOrEmpty()) {
            Logger.e("$deviceId - request MPC setup failed for $algorithms")
            callback(false, deviceId, true)
            return
        }
        status.forEach { (algorithm, keyId) ->
            EventManager.sendKeyRequestedEvent(
                context, deviceId, keyId, SignatureAlgorithm.fromNameToSDKAlgorithm(algorithm), KeyStatus.REQUESTED_SETUP
            )
        }
        storageManager.requestedMpcSetup.set(true)
        callback(true, deviceId, true)
    }

    /**
     * Joining device: requests an add-device setup, hands its request id to the app, waits for a
     * provisioner (an approving device of the wallet), then requests the MPC add-device setup for
     * the provisioner's algorithms; the new keys are recorded as REQUESTED_SETUP.
     */
    fun resumeAddDevice(deviceId: String, callback: (success: Boolean, deviceId: String, recoveryNeeded: Boolean) -> Unit) {
        val storageManager = StorageManager.get(context, deviceId)
        val requestId = requestBlocking(deviceId, "failed to request add device setup") {
            val response = Api.with(storageManager).requestAddDeviceSetup().execute()
            storageManager.noteError(response.error)
            response.body()?.requestId
        }
        if (requestId.isNullOrEmpty()) {
            callback(false, deviceId, false)
            return
        }
        storageManager.addDeviceRequestId.set(requestId)
        storageManager.requestedAddDeviceSetup.set(true)
        EventManager.sendJoinWalletEvent(context, deviceId, requestId, status = JoinWalletStatus.ADD_DEVICE_SETUP_REQUESTED)
        JoinWalletManager.onRequestId(deviceId, requestId)

        PollingMessagesManager.listenForAddDeviceMessages(context, deviceId, requestId) { message ->
            // Earlier states only mean that no provisioner has taken the request yet.
            if (message?.status == AddDeviceSetupStatus.PENDING_PROVISIONER) return@listenForAddDeviceMessages
            PollingMessagesManager.stopPollingAddDeviceMessages(deviceId, requestId)
            if (message == null) {
                EventManager.sendJoinWalletEvent(
                    context, deviceId, requestId, status = JoinWalletStatus.TIMEOUT, error = PritelioError.JoinWalletTimeout
                )
                callback(false, deviceId, false)
            } else if (message.status != AddDeviceSetupStatus.PROVISIONER_FOUND || message.srcDevice.isNullOrEmpty()) {
                Logger.e("$deviceId - unexpected add device message: $message")
                callback(false, deviceId, false)
            } else {
                // Recorded per algorithm before the app hears of it: from here on stopJoinWallet leaves the join running.
                val algorithms = message.algorithms.orEmpty().mapNotNull { SignatureAlgorithm.fromNameToSDKAlgorithm(it) }.toSet()
                EventManager.sendJoinWalletEvent(context, deviceId, requestId, algorithms, JoinWalletStatus.PROVISIONER_FOUND)
                JoinWalletManager.onProvisionerFound(deviceId)
                callback(requestMPCAddDevice(storageManager, requestId, message), deviceId, false)
            }
        }
    }

    private fun requestMPCAddDevice(storageManager: StorageManager, requestId: String, message: AddDeviceSetupMessage): Boolean {
        val deviceId = storageManager.deviceId
        val body = MPCAddDeviceRequestBody(message.algorithms ?: arrayListOf(), requestId, message.srcDevice ?: "")
        val newKeys = requestBlocking(deviceId, "failed to request MPC add device") {
            Api.with(storageManager).requestMPCAddDevice(body).execute().body()?.status
        }
        if (newKeys.isNullOrEmpty()) return false
        newKeys.forEach { (algorithm, keyId) ->
            EventManager.sendKeyRequestedEvent(
                context, deviceId, keyId, SignatureAlgorithm.fromNameToSDKAlgorithm(algorithm), KeyStatus.REQUESTED_SETUP
            )
        }
        storageManager.requestedMpcAddDevice.set(true)
        return true
    }
}
