/*
 * Starts the approval of a device asking to join the wallet. The step checks the request id,
 * collects the algorithms of the READY keys, and rejects the join with an ERROR event and an
 * aborted flow if either is missing. Otherwise it starts creating the wallet repo asynchronously
 * and reports PROVISION_INITIATED with those algorithms. It then calls continueFlow right away,
 * while the repo callback later calls continueFlow or abortFlow depending on its own result.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.repository.signature.WalletRepoManager
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus

internal class InitiateApproveJoinWalletStep : FlowStep {
    /**
     * Used as the prefix of this step's log lines.
     */
    override val name: String = "initiateApproveJoinWallet"

    override fun start(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow
    ) {
        val requestId = extraParameters.getString("requestId", "")
        val deviceId = storageManager.deviceId

        // getString with a default never yields null here, so only an empty id reaches this
        // branch.
        if (requestId.isNullOrEmpty()) {
            Logger.e("$deviceId - $name failed. Missing request id")
            // The event carries no algorithms, because the key set is not read before the id
            // check.
            EventManager.sendJoinWalletEvent(
                context,
                deviceId,
                requestId,
                null,
                null,
                JoinWalletStatus.ERROR,
                PritelioError.FailedToApproveJoinWallet
            )
            flow.abortFlow(context, storageManager, extraParameters)
            return
        }
        val algorithms = getReadyAlgorithms(storageManager)
        // Without READY keys there is nothing to provision, so the join is rejected.
        if (algorithms.isEmpty()) {
            Logger.e("$deviceId - $name failed. Missing algorithms")
            EventManager.sendJoinWalletEvent(
                context,
                deviceId,
                requestId,
                null,
                null,
                JoinWalletStatus.ERROR,
                PritelioError.NoKeysToProvision
            )
            flow.abortFlow(context, storageManager, extraParameters)
            return
        }

        // The callback receives only success; when it runs depends on the repo creation,
        // independent of the event and continueFlow below.
        WalletRepoManager.createWalletRepo(
            context,
            storageManager.deviceId
        ) { success, _, _ ->
            Logger.i("$deviceId - $name step completed: $success")

            if (success) {
                flow.continueFlow(context, storageManager, extraParameters)
            } else {
                flow.abortFlow(context, storageManager, extraParameters)
            }
        }

        // Reports the READY algorithms with the provisioning-initiated status; this is sent
        // without waiting for the repo callback.
        EventManager.sendJoinWalletEvent(
            context,
            storageManager.deviceId,
            requestId,
            algorithms,
            JoinWalletStatus.PROVISION_INITIATED
        )
        // Runs as soon as the event is sent, before the repo callback has reported its result.
        flow.continueFlow(context, storageManager, extraParameters)
    }

    // Algorithms of all keys that are in READY status
    fun getReadyAlgorithms(storageManager: StorageManager): Set<Algorithm> {
        // A set, so several READY keys of the same algorithm give one entry. Example: two READY
        // MPC_ECDSA_SECP256K1 keys and one non-READY MPC_EDDSA_ED25519 key give
        // {MPC_ECDSA_SECP256K1}.
        val algorithms = HashSet<Algorithm>()
        // Keys whose algorithm is null are dropped by mapNotNull, so a READY key without an
        // algorithm adds nothing.
        storageManager.keyDescriptorSet.value()
            .filter { it.keyStatus == KeyStatus.READY }
            .mapNotNull { it.algorithm }
            .forEach { algorithm ->
                algorithms.add(algorithm)
            }
        return algorithms
    }
}
