/*
 * Records per-device status changes for transactions, key creation, joining a wallet, key backup,
 * recovery and takeover, then turns each recorded value into an event. Every public send method
 * first calls a record or update helper, which rewrites one of the StorageManager sets for that
 * device, mostly under a lock on this object. It then wraps the returned value and the optional
 * error in an Event and passes it to sendEvent. sendEvent delivers the event to the handler
 * registered for the device on a background coroutine, and calls Reporter on the caller's thread
 * when reporting is on. The batch methods report each event until one counts as an error, then
 * deliver the rest without reporting them.
 */
package com.pritelio.sdk.bl.event

import android.content.Context

import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.adddevice.JoinWalletStatus.ERROR
import com.pritelio.sdk.adddevice.JoinWalletStatus.PROVISION_SETUP_COMPLETED
import com.pritelio.sdk.adddevice.JoinWalletStatus.STOPPED
import com.pritelio.sdk.adddevice.JoinWalletStatus.TIMEOUT
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.events.Event
import com.pritelio.sdk.events.Event.JoinWalletEvent
import com.pritelio.sdk.events.Event.KeyBackupEvent
import com.pritelio.sdk.events.Event.KeyCreationEvent
import com.pritelio.sdk.events.Event.KeyRecoveryEvent
import com.pritelio.sdk.events.Event.KeyTakeoverEvent
import com.pritelio.sdk.events.Event.TransactionSignatureEvent
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.events.PritelioEventHandler
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyBackupStatus
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.keys.KeyRecoveryStatus
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.KeyTakeover
import com.pritelio.sdk.keys.KeyTakeoverStatus
import com.pritelio.sdk.transactions.TransactionSignature
import com.pritelio.sdk.transactions.TransactionSignatureStatus

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object EventManager : CoroutineScope {
    /**
     * Built again on each access, but always around the single coroutineJob, so every delivery
     * launched here is a child of that one Job and runs on Dispatchers.IO.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + coroutineJob

    /**
     * Holds at most one handler per device id; a later registration for the same id replaces the
     * earlier one.
     */
    private val eventHandlers = ConcurrentHashMap<String, PritelioEventHandler>()

    fun sendTransactionEvent(
        context: Context,
        deviceId: String,
        txId: String,
        status: TransactionSignatureStatus,
        error: PritelioError? = null
    ): TransactionSignature {
        // Either the stored entry for this txId with its status updated, or a new entry that has
        // just been added.
        val transactionSignature = recordTransactionSignature(context, deviceId, txId, status)
        sendEvent(
            context,
            deviceId,
            TransactionSignatureEvent(
                error,
                transactionSignature
            )
        )
        return transactionSignature
    }

    fun sendKeyRequestedEvents(
        context: Context,
        keyDescriptorList: ArrayList<KeyDescriptor>,
        deviceId: String,
        keyStatus: KeyStatus,
        error: PritelioError? = null,
        shouldReportEvent: Boolean = true
    ) {
        // Sends one event per descriptor, using that descriptor's own key id and algorithm, and
        // passes the same reporting flag to each; an empty list sends nothing.
        keyDescriptorList.forEach {
            sendKeyRequestedEvent(
                context,
                deviceId,
                it.keyId,
                it.algorithm,
                keyStatus,
                error,
                shouldReportEvent
            )
        }
    }

    fun sendKeyRequestedEvent(
        context: Context,
        deviceId: String,
        keyId: String? = null,
        algorithm: Algorithm? = null,
        keyStatus: KeyStatus,
        error: PritelioError? = null,
        shouldReportEvent: Boolean = true
    ): KeyCreationEvent {
        // This is the merged descriptor from the in-memory set, which can be an existing entry
        // rather than the values passed in.
        val keyDescriptor =
            updateKeyStatus(context, deviceId, keyId, algorithm, keyStatus)
        val event = KeyCreationEvent(
            error,
            keyDescriptor
        )
        sendEvent(context, deviceId, event, shouldReportEvent)
        return event
    }

    fun sendKeyRequestedEvents(
        context: Context,
        algorithms: Set<Algorithm>,
        deviceId: String,
        keyStatus: KeyStatus,
        error: PritelioError? = null,
        keyId: String? = null,
        shouldReportEvent: Boolean = true
    ) {
        // algorithms is empty -> update algorithms descriptor with null algorithm (callbacks for key creation)
        if (algorithms.isEmpty()) {
            sendKeyRequestedEvent(
                context,
                deviceId,
                keyId,
                null,
                keyStatus,
                error,
                shouldReportEvent
            )
        } else {
            // One event per algorithm, all sharing the same keyId and reporting flag.
            algorithms.forEach {
                sendKeyRequestedEvent(
                    context,
                    deviceId,
                    keyId,
                    it,
                    keyStatus,
                    error,
                    shouldReportEvent
                )
            }
        }
    }

    fun sendJoinWalletEvent(
        context: Context,
        deviceId: String,
        requestId: String? = null,
        algorithms: Set<Algorithm>,
        status: JoinWalletStatus,
        error: PritelioError? = null,
        shouldReportEvent: Boolean = true
    ) {
        // Sends one event per algorithm with no provision key id, so an empty set sends nothing at
        // all.
        algorithms.forEach {
            sendJoinWalletEvent(
                context,
                deviceId,
                requestId,
                null,
                it,
                status,
                error,
                shouldReportEvent
            )
        }
    }

    fun sendJoinWalletEvent(
        context: Context,
        deviceId: String,
        descriptor: JoinWalletDescriptor,
        status: JoinWalletStatus,
        error: PritelioError? = null,
        shouldReportEvent: Boolean = true
    ) {
        // Unpacks the descriptor's fields into the single-event overload, so the stored copy comes
        // from recordJoinWalletDescriptor and not from this descriptor object.
        sendJoinWalletEvent(
            context,
            deviceId,
            descriptor.requestId,
            descriptor.provisionKeyId,
            descriptor.algorithm,
            status,
            error,
            shouldReportEvent
        )
    }

    fun sendJoinWalletEvent(
        context: Context,
        deviceId: String,
        descriptors: ArrayList<JoinWalletDescriptor>,
        status: JoinWalletStatus,
        error: PritelioError? = null
    ) {
        // The event that first returns true from isErrorEvent() is still reported, and every later
        // one only reaches the handler; e.g. if the second of three descriptors yields an error
        // event, events one and two are reported and event three is not.
        var shouldReportEvent = true
        for (descriptor in descriptors) {
            if (sendJoinWalletEvent(
                    context,
                    deviceId,
                    descriptor.requestId,
                    descriptor.provisionKeyId,
                    descriptor.algorithm,
                    status,
                    error,
                    shouldReportEvent
                ).isErrorEvent()
            ) {
                shouldReportEvent = false
            }
        }
    }

    fun sendJoinWalletEvent(
        context: Context,
        deviceId: String,
        requestId: String? = null,
        provisionKeyId: String? = null,
        algorithm: Algorithm? = null,
        status: JoinWalletStatus,
        error: PritelioError? = null,
        shouldReportEvent: Boolean = true
    ): JoinWalletEvent {
        val joinWalletDescriptor = recordJoinWalletDescriptor(
            context,
            deviceId,
            requestId,
            provisionKeyId,
            algorithm,
            status
        )
        val event = JoinWalletEvent(
            error,
            joinWalletDescriptor
        )
        sendEvent(context, deviceId, event, shouldReportEvent)
        return event
    }

    fun sendRecoverKeysEvent(
        context: Context,
        deviceId: String,
        keyRecoveryStatus: KeyRecoveryStatus,
        error: PritelioError? = null
    ) {
        // The stored backup list decides how many recovery events go out, one for each backed-up
        // key.
        val storageManager = StorageManager.get(context, deviceId)
        val encryptedKeyResponseList =
            storageManager.backUpKeys.value()

        if (encryptedKeyResponseList.isEmpty()) {
            // With no backed-up keys there is nothing to enumerate, so one event with neither key
            // id nor algorithm stands in for the whole recovery.
            val keyRecovery = recordKeyRecovery(context, deviceId, null, null, keyRecoveryStatus)
            val event = KeyRecoveryEvent(
                error,
                keyRecovery
            )
            sendEvent(context, deviceId, event)
        } else {
            var shouldReportEvent = true
            encryptedKeyResponseList.forEach {
                val keyId = it.keyId
                val algorithm = it.algorithm
                val keyRecovery = recordKeyRecovery(
                    context,
                    deviceId,
                    keyId,
                    SignatureAlgorithm.fromNameToSDKAlgorithm(algorithm),
                    keyRecoveryStatus
                )
                val event =
                    KeyRecoveryEvent(
                        error,
                        keyRecovery
                    )
                sendEvent(context, deviceId, event, shouldReportEvent)

                // After the first error event, recovery events for the remaining keys are
                // delivered to the handler but not reported.
                if (event.isErrorEvent()) {
                    shouldReportEvent = false
                }
            }
        }
    }

    fun sendKeyRequestedEventsByKeyId(
        context: Context,
        keyIds: List<String>,
        deviceId: String,
        keyStatus: KeyStatus,
        error: PritelioError? = null
    ) {
        var shouldReportEvent = true
        for (keyId in keyIds) {
            // The algorithm is passed as null, so upsertKeyDescriptor only updates the status of a
            // descriptor already stored under this key id and adds nothing new for an unknown id.
            if (sendKeyRequestedEvent(
                    context,
                    deviceId,
                    keyId,
                    null,
                    keyStatus,
                    error,
                    shouldReportEvent
                ).isErrorEvent()
            ) {
                shouldReportEvent = false
            }
        }
    }

    fun sendBackupKeysEvent(
        context: Context,
        keyIds: ArrayList<String>? = null,
        deviceId: String,
        keyBackupStatus: KeyBackupStatus,
        error: PritelioError? = null
    ) {
        // A null list and an empty list take the same path.
        if (keyIds.isNullOrEmpty()) {
            // no key ids given, send a single event without a key id
            val keyBackup = recordKeyBackup(context, deviceId, null, keyBackupStatus)
            val event = KeyBackupEvent(
                error,
                keyBackup
            )
            sendEvent(context, deviceId, event)
        } else {
            var shouldReportEvent = true
            for (keyId in keyIds) {
                // Each key gets its own backup record; recordKeyBackup also drops the entry
                // without a key id left by an earlier single-event call.
                val keyBackup = recordKeyBackup(context, deviceId, keyId, keyBackupStatus)
                val event = KeyBackupEvent(
                    error,
                    keyBackup
                )
                sendEvent(context, deviceId, event, shouldReportEvent)
                if (event.isErrorEvent()) {
                    shouldReportEvent = false
                }
            }
        }
    }

    fun sendKeyTakeoverEvent(
        context: Context,
        deviceId: String,
        keyId: String? = null,
        algorithm: Algorithm? = null,
        keyTakeoverStatus: KeyTakeoverStatus,
        error: PritelioError? = null,
        shouldReportEvent: Boolean = true
    ): KeyTakeoverEvent {
        // Only the in-memory takeover set is touched here.
        val keyTakeover = recordKeyTakeover(context, deviceId, keyId, algorithm, keyTakeoverStatus)
        val event =
            KeyTakeoverEvent(
                error,
                keyTakeover
            )
        sendEvent(context, deviceId, event, shouldReportEvent)
        return event
    }

    fun setEventHandler(deviceId: String, eventHandler: PritelioEventHandler?) {
        // A null handler is ignored, so any handler already registered for the device stays in
        // place.
        eventHandler?.let {
            eventHandlers[deviceId] = it
        }
    }

    internal fun sendEvent(
        context: Context,
        deviceId: String,
        event: Event,
        shouldReportEvent: Boolean = true
    ) {
        // The handler is looked up when the coroutine runs, not when sendEvent is called, and each
        // event gets its own coroutine, so nothing orders deliveries against each other or against
        // the report below.
        launch {
            withContext(coroutineContext) {
                eventHandlers[deviceId]?.onEvent(event)
            }
        }

        // Reporting runs synchronously on the caller's thread, so it may finish before the handler
        // has seen the event.
        if (shouldReportEvent) {
            Reporter.reportEvent(context, deviceId, event)
        }
    }

    /**
     * Locking on this object serialises the read-modify-write of both descriptor sets against the
     * other synchronized record methods here.
     */
    fun updateKeyStatus(
        context: Context,
        deviceId: String,
        keyId: String? = null,
        algorithm: Algorithm?,
        keyStatus: KeyStatus
    ): KeyDescriptor =
        synchronized(this) {
            val descriptor = KeyDescriptor(
                keyId,
                algorithm,
                keyStatus
            )

            val storage = getStorageManager(
                context,
                deviceId
            )

            val keysDescriptorSetStore =
                storage.keyDescriptorSet.value()
            // Changes the set read from storage in place, and set() then writes the whole set
            // back.
            val tmpDescriptor =
                upsertKeyDescriptor(keysDescriptorSetStore, descriptor)
            storage.keyDescriptorSet.set(keysDescriptorSetStore)

            val keysDescriptorSetMemory =
                storage.keyDescriptorMemorySet.valueOrDefault(hashSetOf())
            // A copy is merged so the in-memory set does not hold the same instance as the stored
            // set, whose later in-place changes would otherwise show in both.
            val mergeDescriptor =
                mergeKeyDescriptor(keysDescriptorSetMemory, tmpDescriptor.copy())
            storage.keyDescriptorMemorySet.set(keysDescriptorSetMemory)
            return mergeDescriptor
        }

    private fun upsertKeyDescriptor(
        keysDescriptorSet: HashSet<KeyDescriptor>,
        descriptor: KeyDescriptor
    ): KeyDescriptor {
        val keyId = descriptor.keyId
        val algorithm = descriptor.algorithm
        val keyStatus = descriptor.keyStatus

        // Without a status or a non-empty key id the stored set is left untouched and the input is
        // returned as is.
        if (keyStatus == null || !keyId.isNotNullAndNotEmpty()) {
            return descriptor
        }

        var resultDescriptor = descriptor

        if (algorithm == null) {
            // update the stored descriptor with this key id to the received key status
            val existingDescriptor =
                keysDescriptorSet.firstOrNull {
                    it.keyId == keyId
                }

            // If no stored descriptor has this key id, nothing is added and the input descriptor
            // is returned unchanged.
            if (existingDescriptor != null) {
                existingDescriptor.keyId = keyId
                existingDescriptor.keyStatus = keyStatus
                resultDescriptor = existingDescriptor
            }
        } else {
            // we remove the previous one and set the new one instead
            keysDescriptorSet.remove(descriptor)
            keysDescriptorSet.add(descriptor)
        }

        // we remove one with another keyId and with same alg
        val oldDescriptors =
            keysDescriptorSet.firstOrNull {
                // At most one other entry is dropped per call; e.g. with {(k1, A, s1)} stored, an
                // incoming (k2, A, s2) is added and (k1, A, s1) is removed, leaving one entry for
                // algorithm A.
                it.keyId != keyId && it.algorithm == algorithm
            }

        oldDescriptors?.let {
            keysDescriptorSet.remove(it)
        }

        return resultDescriptor
    }

    private fun mergeKeyDescriptor(
        keysDescriptorSet: HashSet<KeyDescriptor>,
        descriptor: KeyDescriptor
    ): KeyDescriptor {
        val keyId = descriptor.keyId
        val algorithm = descriptor.algorithm
        val keyStatus = descriptor.keyStatus

        // An update without a key id goes onto the entry for the same algorithm that already has a
        // key id, so a status change reaches the key created earlier.
        if (keyId.isNullOrEmpty()) {
            val existingDescriptor =
                keysDescriptorSet.firstOrNull {
                    it.algorithm == algorithm && it.keyId != null
                }

            if (existingDescriptor != null) {
                // The matching entry is changed in place and returned, so the caller gets the
                // stored key id rather than the null it passed in.
                existingDescriptor.keyStatus = keyStatus
                return existingDescriptor
            }
        } else {
            // we remove the one with no keyId and with same alg
            val oldDescriptor = keysDescriptorSet.firstOrNull {
                // A key-id-less placeholder for this algorithm is replaced by the real key; e.g.
                // (null, A, pending) followed by (k1, A, ready) leaves only (k1, A, ready).
                it.keyId == null && it.algorithm == algorithm
            }

            oldDescriptor?.let {
                keysDescriptorSet.remove(it)
            }

            return upsertKeyDescriptor(keysDescriptorSet, descriptor)
        }

        // Reached only when no key id was given and no keyed entry exists for the algorithm, so
        // the key-id-less descriptor is stored as the placeholder.
        keysDescriptorSet.remove(descriptor)
        keysDescriptorSet.add(descriptor)
        return descriptor
    }

    private fun recordKeyTakeover(
        context: Context,
        deviceId: String,
        keyId: String? = null,
        algorithm: Algorithm? = null,
        takeoverStatus: KeyTakeoverStatus
    ): KeyTakeover =
        synchronized(this) {
            val takeover =
                KeyTakeover(
                    keyId, algorithm, takeoverStatus
                )
            val storage = getStorageManager(
                context,
                deviceId
            )
            val takeoversSet =
                storage.takeoverMemorySet.valueOrDefault(hashSetOf())
            // Drops the entry that has neither key id nor algorithm once a takeover record is
            // written, so it does not sit next to per-key entries.
            takeoversSet.removeIf { it.keyId == null && it.algorithm == null }
            // remove then add swaps in the new object for any stored element that equals it.
            takeoversSet.remove(takeover)
            takeoversSet.add(takeover)
            storage.takeoverMemorySet.set(takeoversSet)
            return takeover
        }

    private fun recordKeyBackup(
        context: Context,
        deviceId: String,
        keyId: String? = null,
        backupStatus: KeyBackupStatus
    ): KeyBackup {
        val keyBackup =
            KeyBackup(
                keyId,
                backupStatus
            )
        val storage: StorageManager =
            getStorageManager(
                context,
                deviceId
            )
        // Unlike the methods around it, this one does not lock on this object while it rewrites
        // the stored backup set.
        val backupKeysSet =
            storage.backupKeysStatusSet.value()
        // Only the first entry without a key id is removed, which is the one a single keyless
        // backup event stores.
        val oldBackup = backupKeysSet.firstOrNull { it.keyId == null }
        oldBackup?.let { backupKeysSet.remove(it) }
        backupKeysSet.remove(keyBackup)
        backupKeysSet.add(keyBackup)
        storage.backupKeysStatusSet.set(backupKeysSet)
        return keyBackup
    }

    private fun recordKeyRecovery(
        context: Context,
        deviceId: String,
        keyId: String? = null,
        algorithm: Algorithm? = null,
        recoveryStatus: KeyRecoveryStatus
    ): KeyRecovery {
        val recovery = KeyRecovery(
            keyId,
            algorithm,
            recoveryStatus
        )
        val storage: StorageManager = getStorageManager(
            context,
            deviceId
        )
        val recoverKeysSet =
            storage.recoverKeysStatusSet.value()
        // Removes the entry written by the empty-list branch of sendRecoverKeysEvent, which has
        // neither key id nor algorithm.
        val oldRecovery = recoverKeysSet.firstOrNull { it.keyId == null && it.algorithm == null }
        oldRecovery?.let { recoverKeysSet.remove(it) }
        recoverKeysSet.remove(recovery)
        recoverKeysSet.add(recovery)
        storage.recoverKeysStatusSet.set(recoverKeysSet)
        return recovery
    }


    private fun recordTransactionSignature(
        context: Context,
        deviceId: String,
        txId: String,
        status: TransactionSignatureStatus
    ): TransactionSignature =
        synchronized(this) {
            var txSignature: TransactionSignature?
            val storage: StorageManager = getStorageManager(
                context,
                deviceId
            )
            val transactionStatusSet =
                storage.transactionStatusSet.value()
            // The set holds at most one entry per txId, as long as entries are only added here; a
            // repeat status for the same txId changes that entry in place.
            txSignature = transactionStatusSet.firstOrNull { it.txId == txId }

            if (txSignature == null) {
                txSignature =
                    TransactionSignature(txId, status)
                transactionStatusSet.add(txSignature)
            } else {
                txSignature.transactionSignatureStatus = status
            }
            storage.transactionStatusSet.set(transactionStatusSet)
            return txSignature
        }

    private fun recordJoinWalletDescriptor(
        context: Context,
        deviceId: String,
        requestId: String?,
        provisionKeyId: String?,
        algorithm: Algorithm?,
        status: JoinWalletStatus
    ): JoinWalletDescriptor =
        synchronized(this) {
            val joinWalletDescriptor =
                JoinWalletDescriptor(
                    requestId,
                    provisionKeyId,
                    algorithm,
                    status
                )
            val storage: StorageManager = getStorageManager(
                context,
                deviceId
            )
            val joinWalletDescriptorMemorySet =
                storage.joinWalletDescriptorMemorySet.valueOrDefault(hashSetOf())
            // The copy keeps the returned and stored descriptor separate from the object built
            // just above.
            val tempJoinWalletDescriptor = joinWalletDescriptor.copy()
            val retValue = upsertJoinWalletDescriptor(
                joinWalletDescriptorMemorySet, tempJoinWalletDescriptor
            )
            storage.joinWalletDescriptorMemorySet.set(joinWalletDescriptorMemorySet)
            return retValue
        }

    private fun upsertJoinWalletDescriptor(
        descriptorSet: HashSet<JoinWalletDescriptor>,
        descriptor: JoinWalletDescriptor
    ): JoinWalletDescriptor {
        val status = descriptor.status

        // For any status other than the four listed, a descriptor without an algorithm is returned
        // without being stored; with one of those four it is stored even when the algorithm is
        // null.
        if (status !in arrayListOf(
                PROVISION_SETUP_COMPLETED, ERROR,
                TIMEOUT,
                STOPPED
            ) && descriptor.algorithm == null
        ) {
            return descriptor
        }

        // removeIf drops every entry with the same algorithm, not just the first, so afterwards
        // the set holds exactly one entry for that algorithm (null included).
        descriptorSet.removeIf { it.algorithm == descriptor.algorithm }
        descriptorSet.add(descriptor)

        return descriptor
    }

    /**
     * Declared after the coroutineContext getter, but the getter only reads it on access, which
     * happens once the object has finished initialising.
     */
    private val coroutineJob: Job = Job()

    private fun getStorageManager(context: Context, deviceId: String): StorageManager {
        return StorageManager.get(
            context,
            deviceId
        )
    }
}
