/*
 * Approves one transaction by building an MPC service for the device and starting signing with a
 * PIN, then turning each signing result into an ApprovableItemCallback, a transaction event, or
 * both. approveTransaction stores its result handler and the service; stopSignTransaction needs
 * both, so it only does work after an approval and before clear. clear drops both references.
 * Errors while stopping are logged and, when reporting is enabled, reported asynchronously.
 */
package com.pritelio.sdk.bl.main

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.IncompleteDeviceSetup
import com.pritelio.sdk.bl.core.mpc.InvalidCertificate
import com.pritelio.sdk.bl.core.mpc.InvalidPhysicalDeviceId
import com.pritelio.sdk.bl.core.mpc.MPCService
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.TransactionResultParameters
import com.pritelio.sdk.bl.core.mpc.TransactionStatusFailure
import com.pritelio.sdk.bl.core.mpc.TxSigningResult
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.event.Reporter
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.base.ApprovableItemCallback
import com.pritelio.sdk.bl.main.base.ApprovableItemRepository
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

internal class TransactionsRepo(
    private val context: Context,
    private val deviceId: String,
    private val txId: String
) : ApprovableItemRepository, CoroutineScope {
    private val storageManager: StorageManager = StorageManager.get(context, deviceId)
    private var mpcService: MPCService? = null
    private val job: CompletableJob = Job()
    /**
     * The getter builds a new context on each read, but every context holds the same job, so
     * coroutines launched in this scope share it as parent and run on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Set in approveTransaction and read in stopSignTransaction, which hands this same handler to
     * finishTx. Any result finishTx sends back through it is mapped and reported to the approving
     * caller's callback.
     */
    private var signTransactionCallback: ((TxSigningResult) -> Unit)? = null

    override fun approveTransaction(pinCode: CharArray, callback: (ApprovableItemCallback) -> Unit) {
        // runBlocking holds the calling thread until service construction and
        // startTransactionSigning return.
        runBlocking {
            // A fresh service is built on every approval and replaces any earlier one. It is
            // created outside the try below, so a constructor exception reaches the caller instead
            // of becoming FailedToSignTransaction.
            mpcService = MPCService(
                context = context,
                deviceId = deviceId,
                keychainItemsProvider = ExistingKeysKeychainItemProvider(),
                keyedSignatureProvider = storageManager.keyedSignatureProvider
            )
            try {
                (object : (TxSigningResult) -> Unit {
                    override fun invoke(result: TxSigningResult) {
                        // STARTED only sends an event and never calls back. PENDING sends an event
                        // and also calls back with approved = true. Every other case calls back
                        // once with an error or with success.
                        when (result) {
                            is TxSigningResult.SUCCESS -> {
                                Logger.i("$deviceId - transaction: ${result.txId} succeeded")
                                callback(ApprovableItemCallback(approved = true))
                            }

                            is TxSigningResult.Timeout -> {
                                Logger.w("$deviceId - transaction: ${result.txId} timed out")
                                callback(ApprovableItemCallback(error = PritelioError.TransactionSigningTimeout))
                            }

                            is TxSigningResult.FAILURE -> {
                                Logger.e("$deviceId - transaction: ${result.txId} failed to sign")
                                callback(ApprovableItemCallback(error = mapFailure(result)))
                            }

                            is TxSigningResult.STOPPED -> {
                                Logger.e("$deviceId - transaction: ${result.txId} sign stopped")
                                callback(ApprovableItemCallback(error = PritelioError.TransactionSigningStopped))
                            }

                            is TxSigningResult.CANCELLED -> {
                                Logger.w("$deviceId - Error signing transaction: ${result.txId} - ${result.passwordError?.errorString}")
                                // Unlike the exception path below, the second positional flag is
                                // true here, and the password error, possibly null, is passed
                                // through unchanged.
                                callback(ApprovableItemCallback(false, true, false, result.passwordError))
                            }

                            is TxSigningResult.PENDING -> {
                                Logger.i("$deviceId - transaction: ${result.txId} is pending")
                                EventManager.sendTransactionEvent(
                                    context,
                                    deviceId,
                                    result.txId,
                                    TransactionSignatureStatus.PENDING
                                )
                                callback(ApprovableItemCallback(true))
                            }

                            is TxSigningResult.STARTED -> {
                                Logger.i("$deviceId - transaction: ${result.txId} has started")
                                EventManager.sendTransactionEvent(
                                    context,
                                    deviceId,
                                    result.txId,
                                    TransactionSignatureStatus.STARTED
                                )
                            }
                        }
                    }
                }).let {
                    // Stored before signing starts, so a stop request made while signing runs can
                    // find the handler.
                    signTransactionCallback = it
                    mpcService?.startTransactionSigning(pinCode, txId, it)
                }
            } catch (e: Exception) {
                Logger.e(e, "$deviceId - transaction:$txId failed to sign because of an exception")
                callback(ApprovableItemCallback(false, false, false, PritelioError.FailedToSignTransaction))
            }
        }
    }

    /**
     * An unmatched or null core error falls back to FailedToSignTransaction. When the core error
     * carries a code, it is copied into the returned error's internalErrorCode. For example,
     * InvalidCertificate with code 5 yields PritelioError.InvalidCertificate with
     * internalErrorCode 5.
     */
    private fun mapFailure(txSigningResult: TxSigningResult.FAILURE) = txSigningResult.error.let {
        when (it) {
            is InvalidCertificate -> PritelioError.InvalidCertificate
            is InvalidPhysicalDeviceId -> PritelioError.InvalidPhysicalDeviceId
            is TransactionStatusFailure -> PritelioError.TransactionStatusFailure
            is IncompleteDeviceSetup -> PritelioError.IncompleteDeviceSetup
            else -> PritelioError.FailedToSignTransaction
        }.apply {
            it?.code?.let { code -> internalErrorCode = code }
        }
    }

    /**
     * After this call, stopSignTransaction only logs that the callback is null, until
     * approveTransaction runs again.
     */
    fun clear() {
        mpcService = null
        signTransactionCallback = null
    }

    override fun stopSignTransaction() {
        // The handler is checked first. Without an approval, only the null-callback message is
        // logged, whatever the service state. An exception thrown by finishTx is caught and ends
        // up in onFailure instead of reaching the caller.
        runCatching {
            signTransactionCallback?.let { callback ->
                if (this.mpcService != null) {
                    Logger.i("$deviceId - stopSignTransaction txId: $txId")
                    // Ends the signing started with MPC_START_SIGNING as unsuccessful, with
                    // isSigningStopped set, for this repository's txId.
                    mpcService?.finishTx(
                        success = false,
                        messageType = MessageType.MPC_START_SIGNING,
                        txId = txId,
                        callback = callback,
                        resultParameters = TransactionResultParameters(
                            isSigningStopped = true,
                        )
                    )

                } else {
                    Logger.e("$deviceId - mpcService is null")
                }
            } ?: run {
                Logger.e("$deviceId - signTransactionCallback is null")
            }
        }.onFailure {
            Logger.e(it, "$deviceId - failed to stop sign transaction")
            // Only the exception's simple class name and a fixed method label are sent, along with
            // the device and storage manager.
            if (Reporter.isReportingEnabled()) {
                Reporter.reportAsync(
                    context,
                    deviceId,
                    storageManager,
                    type = it::class.java.simpleName,
                    method = "STOP_SIGN_TRANSACTION"
                )
            }
        }
    }
}
