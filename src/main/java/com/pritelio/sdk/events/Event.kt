/*
 * Models the SDK's progress notifications for wallet joining, key creation, transaction signing,
 * key backup, key recovery and key takeover as one sealed hierarchy, so a consumer can branch
 * exhaustively with `when`. Each subclass carries an optional `PritelioError` held by the base and
 * one payload object, and derives everything else from that payload. `metadata` turns the payload
 * into a flat map of identifiers and enum names, and `isErrorEvent` marks a failure when an error
 * is set or the payload reports a failing status. Equality and hashing use only the payload, never
 * `error`.
 */
package com.pritelio.sdk.events

import androidx.annotation.Keep
import com.pritelio.client.extensions.ExcludeFromJacocoGeneratedReport
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletStatus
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

@Keep
sealed class Event(
    val error: PritelioError? = null,
) {
    /**
     * Each subclass fixes its own key set. Values are nullable, and when the payload is null every
     * key is still present with a null value.
     */
    abstract val metadata: Map<String, String?>

    /**
     * True when `error` is set or the payload status is one the subclass treats as failing. A
     * subclass may count `TIMEOUT` as failing or not.
     */
    abstract fun isErrorEvent(): Boolean

    /**
     * Every one of the six subclasses overrides this, so this fallback is not reached through
     * them.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(error=$error)"
    }

    @Keep
    class JoinWalletEvent(
        error: PritelioError? = null,
        val joinWalletDescriptor: JoinWalletDescriptor? = null,
    ) : Event(error) {
        /**
         * A getter, so the map is rebuilt on each read and always reflects the current descriptor.
         * With a null descriptor the result is four keys mapped to null.
         */
        override val metadata: Map<String, String?>
            get() =
                mapOf(
                    "requestId" to (joinWalletDescriptor?.requestId),
                    "provisionKeyId" to (joinWalletDescriptor?.provisionKeyId),
                    "algorithm" to (joinWalletDescriptor?.algorithm?.name),
                    "status" to (joinWalletDescriptor?.status?.name),
                )

        @ExcludeFromJacocoGeneratedReport
        override fun equals(other: Any?): Boolean {
            // This equality pattern is repeated in every subclass: identity first, then the exact
            // runtime class. The classes are final, so that check is the same as a type check.
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as JoinWalletEvent
            // Only the descriptor is compared, so two events with equal descriptors but different
            // `error` values are equal.
            if (joinWalletDescriptor != other.joinWalletDescriptor) return false
            return true
        }

        @ExcludeFromJacocoGeneratedReport
        override fun hashCode(): Int {
            // A null descriptor hashes to 0. This matches `equals`, which treats two events with
            // null descriptors as equal.
            return joinWalletDescriptor?.hashCode() ?: 0
        }

        /**
         * With no error and a null descriptor, `null in listOf(...)` is false, so the event does
         * not count as an error.
         */
        override fun isErrorEvent(): Boolean {
            return (
                error != null ||
                    joinWalletDescriptor?.status in
                    listOf(
                        JoinWalletStatus.ERROR,
                        JoinWalletStatus.TIMEOUT,
                    )
            )
        }

        override fun toString(): String {
            // Only the descriptor is printed. `error` does not appear in this string.
            return "${this::class.java.simpleName}(joinWalletDescriptor=$joinWalletDescriptor)"
        }
    }

    @Keep
    class KeyCreationEvent(
        error: PritelioError? = null,
        val keyDescriptor: KeyDescriptor? = null,
    ) : Event(error) {
        /**
         * The key id, algorithm and key status are exposed as names. A null `algorithm` or
         * `keyStatus` yields a null value, not a missing key.
         */
        override val metadata: Map<String, String?>
            get() =
                mapOf(
                    "keyId" to (keyDescriptor?.keyId),
                    "algorithm" to (keyDescriptor?.algorithm?.name),
                    "keyStatus" to (keyDescriptor?.keyStatus?.name),
                )

        @ExcludeFromJacocoGeneratedReport
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as KeyCreationEvent
            if (keyDescriptor != other.keyDescriptor) return false
            return true
        }

        @ExcludeFromJacocoGeneratedReport
        override fun hashCode(): Int {
            return keyDescriptor?.hashCode() ?: 0
        }

        override fun isErrorEvent(): Boolean {
            // Example: with `error` null and `keyStatus` set to TIMEOUT, the check returns true;
            // with status ERROR it is also true; any other status returns false.
            return (error != null || keyDescriptor?.keyStatus in listOf(KeyStatus.ERROR, KeyStatus.TIMEOUT))
        }

        override fun toString(): String {
            return "${this::class.java.simpleName}(keyDescriptor=$keyDescriptor, error=$error)"
        }
    }

    /**
     * Unlike the other subclasses, the payload here is required. Its fields are therefore read
     * without safe calls, and the status is always present in `metadata`.
     */
    @Keep
    class TransactionSignatureEvent(
        error: PritelioError? = null,
        val transactionSignature: TransactionSignature,
    ) : Event(
            error,
        ) {
        override val metadata: Map<String, String?>
            get() =
                mapOf(
                    "txId" to transactionSignature.txId,
                    "transactionSignatureStatus" to transactionSignature.transactionSignatureStatus.name,
                )

        @ExcludeFromJacocoGeneratedReport
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as TransactionSignatureEvent
            if (transactionSignature != other.transactionSignature) return false
            return true
        }

        @ExcludeFromJacocoGeneratedReport
        override fun hashCode(): Int {
            // No `?: 0` fallback is needed because `transactionSignature` cannot be null.
            return transactionSignature.hashCode()
        }

        override fun isErrorEvent(): Boolean {
            // `contains` gives the same result as `in`: a failure is either an explicit error or a
            // status of ERROR or TIMEOUT.
            return (
                error != null || listOf(TransactionSignatureStatus.ERROR, TransactionSignatureStatus.TIMEOUT)
                    .contains(
                        transactionSignature.transactionSignatureStatus,
                    )
            )
        }

        override fun toString(): String {
            return "${this::class.java.simpleName}(transactionSignature=$transactionSignature, error=$error)"
        }
    }

    @Keep
    class KeyBackupEvent(
        error: PritelioError? = null,
        val keyBackup: KeyBackup? = null,
    ) : Event(error) {
        /**
         * Exposes only the key id and backup status. Unlike the creation, recovery and takeover
         * events, there is no algorithm entry.
         */
        override val metadata: Map<String, String?>
            get() =
                mapOf(
                    "keyId" to keyBackup?.keyId,
                    "keyBackupStatus" to keyBackup?.keyBackupStatus?.name,
                )

        @ExcludeFromJacocoGeneratedReport
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as KeyBackupEvent
            if (keyBackup != other.keyBackup) return false
            return true
        }

        @ExcludeFromJacocoGeneratedReport
        override fun hashCode(): Int {
            return keyBackup?.hashCode() ?: 0
        }

        override fun isErrorEvent(): Boolean {
            // Only `KeyBackupStatus.ERROR` counts as a failure here. A null backup with no error
            // returns false.
            return (error != null || keyBackup?.keyBackupStatus == KeyBackupStatus.ERROR)
        }

        override fun toString(): String {
            return "${this::class.java.simpleName}(keyBackup=$keyBackup, error=$error)"
        }
    }

    @Keep
    class KeyRecoveryEvent(
        error: PritelioError? = null,
        val keyRecovery: KeyRecovery? = null,
    ) : Event(error) {
        /**
         * This map has the same three-part shape as `KeyCreationEvent` (id, algorithm, status),
         * but the status key is `keyRecoveryStatus`.
         */
        override val metadata: Map<String, String?>
            get() =
                mapOf(
                    "keyId" to (keyRecovery?.keyId),
                    "algorithm" to (keyRecovery?.algorithm?.name),
                    "keyRecoveryStatus" to (keyRecovery?.keyRecoveryStatus?.name),
                )

        @ExcludeFromJacocoGeneratedReport
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as KeyRecoveryEvent
            if (keyRecovery != other.keyRecovery) return false
            return true
        }

        @ExcludeFromJacocoGeneratedReport
        override fun hashCode(): Int {
            return keyRecovery?.hashCode() ?: 0
        }

        /**
         * As with backup, only the ERROR status marks a failure. TIMEOUT is not checked for
         * recovery.
         */
        override fun isErrorEvent(): Boolean {
            return (
                error != null ||
                    keyRecovery?.keyRecoveryStatus == KeyRecoveryStatus.ERROR
            )
        }

        override fun toString(): String {
            return "${this::class.java.simpleName}(keyRecovery=$keyRecovery, error=$error)"
        }
    }

    @Keep
    class KeyTakeoverEvent(
        error: PritelioError? = null,
        val keyTakeover: KeyTakeover? = null,
    ) : Event(error) {
        /**
         * A null `keyTakeover` gives all three keys with null values.
         */
        override val metadata: Map<String, String?>
            get() =
                mapOf(
                    "keyId" to (keyTakeover?.keyId),
                    "algorithm" to (keyTakeover?.algorithm?.name),
                    "keyTakeoverStatus" to (keyTakeover?.keyTakeoverStatus?.name),
                )

        @ExcludeFromJacocoGeneratedReport
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as KeyTakeoverEvent
            if (keyTakeover != other.keyTakeover) return false
            return true
        }

        @ExcludeFromJacocoGeneratedReport
        override fun hashCode(): Int {
            return keyTakeover?.hashCode() ?: 0
        }

        /**
         * Takeover fails on an explicit error or a status of ERROR or TIMEOUT. For example, a
         * TIMEOUT status with `error` null returns true.
         */
        override fun isErrorEvent(): Boolean {
            return (
                error != null ||
                    keyTakeover?.keyTakeoverStatus in
                    listOf(KeyTakeoverStatus.ERROR, KeyTakeoverStatus.TIMEOUT)
            )
        }

        override fun toString(): String {
            return "${this::class.java.simpleName}(keyTakeover=$keyTakeover, error=$error)"
        }
    }
}
