/*
 * Starts and tracks the signing of one transaction for the device held in storageManager.
 * signTransaction launches on this IO scope, builds a TransactionsRepo and asks it to approve.
 * Pending results keep MPC message polling alive, and a final result goes to finishTransaction.
 * finishTransaction stops polling, maps the outcome to a status, sends the transaction event and
 * passes the returned signature to the caller's callback. stopSignTransaction and clear act on the
 * repo stored by the latest signTransaction call, so they do nothing before that call or after
 * clear.
 */
package com.pritelio.sdk.bl.repository.transaction

import android.content.Context
import com.pritelio.client.preferences.base.Preference
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.TransactionsRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.transactions.TransactionSignature
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class SignTransactionRepo(
    val context: Context,
    val storageManager: StorageManager,
    val callback: ((TransactionSignature) -> Unit)?
) : CoroutineScope {
    /**
     * Parent job of every coroutine launched from this scope, so cancelling it also cancels
     * signing work that is still running.
     */
    val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Holds the repo from the most recent signTransaction call and is null until then or after
     * clear.
     */
    private var transactionsRepo: TransactionsRepo? = null

    /**
     * Only called when approval fails, to record registration and enrollment state next to the
     * error.
     */
    private fun logPreferences() {
        listOf<Preference<*>>(
            storageManager.startedRegistration,
            storageManager.isEnrolledPlayer
        ).forEach { logPreference(it) }
        Logger.i("${storageManager.deviceId} - userState: ${storageManager.userState()}")
    }

    private fun logPreference(pref: Preference<*>) {
        Logger.d { "${storageManager.deviceId} - ${pref.key}: ${pref.value()}" }
    }

    /**
     * Status precedence: success beats timeout, and timeout beats the error value. For example,
     * success=false, timeout=false and error=TransactionSigningStopped gives STOPPED, while any
     * other error, or null, gives ERROR. Polling is stopped before the event is sent.
     */
    private fun finishTransaction(
        txId: String,
        success: Boolean,
        timeout: Boolean,
        error: PritelioError?
    ) {
        Logger.i("${storageManager.deviceId} -Transaction $txId is completed: $success, error: $error")
        PollingMessagesManager.stopPollingMessages(storageManager.deviceId, txId)
        val txStatus = when {
            success -> TransactionSignatureStatus.COMPLETED
            timeout -> TransactionSignatureStatus.TIMEOUT
            error == PritelioError.TransactionSigningStopped -> TransactionSignatureStatus.STOPPED
            else -> TransactionSignatureStatus.ERROR
        }
        val txSignature = EventManager.sendTransactionEvent(
            context = context,
            deviceId = storageManager.deviceId,
            txId = txId,
            status = txStatus,
            error = error
        )
        // Gets the signature built by EventManager rather than the raw approval result.
        callback?.invoke(txSignature)
    }

    /**
     * Tears down the current signing repo and drops the reference, so later stop calls do nothing.
     */
    fun clear() {
        transactionsRepo?.clear()
        transactionsRepo = null
    }

    fun signTransaction(txId: String) {
        launch {
            withContext(coroutineContext) {
                val deviceId = storageManager.deviceId
                // Each call replaces the stored repo without clearing the previous one.
                transactionsRepo = TransactionsRepo(context, deviceId, txId)
                // The callback may fire more than once. Pending results only keep polling, and
                // only a non-pending result finishes the transaction.
                transactionsRepo?.approveTransaction(deviceId.toCharArray(), callback = { tx ->
                    Logger.i("${deviceId} - signTransaction transactionCallback: $tx")
                    if (tx.pending) {
                        // Passes pending = true and does not call finishTransaction, so the
                        // transaction stays open.
                        PollingMessagesManager.listenForMPCMessages(
                            context,
                            deviceId,
                            txId,
                            pending = true
                        )
                    } else {
                        val error = tx.error
                        val isApprove = tx.approved
                        val isTimeout: Boolean
                        val isValidAction: Boolean
                        if (isApprove) {
                            Logger.i("$deviceId - Approve succeeded. id: $txId")
                            isValidAction = true
                            isTimeout = false
                        } else {
                            Logger.e("$deviceId - Approve failed. id: $txId")
                            logPreferences()
                            isValidAction = false
                            // A timeout is reported only for a rejected result whose error is
                            // TransactionSigningTimeout.
                            isTimeout = tx.error == PritelioError.TransactionSigningTimeout
                        }
                        finishTransaction(
                            txId = txId,
                            success = isValidAction,
                            timeout = isTimeout,
                            error = error
                        )
                    }
                })
            }
        }
    }

    /**
     * Does nothing if no signing has started or clear has already run.
     */
    fun stopSignTransaction() {
        transactionsRepo?.stopSignTransaction()
    }
}
