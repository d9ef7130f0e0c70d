/*
 * Holds one signing transaction decoded from a JWT payload, adding local fields (phase, issue
 * time, MPC flag, device id, status) on top of MPCTransaction and exposing it as a
 * TransactionItem. Metadata is parsed lazily from the inherited transaction metadata JSON.
 * validate checks id, key, players and metadata in a fixed order, and isValid logs the reason when
 * a check fails.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.client.mpcwrapper.models.MPCTransaction
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.annotations.SerializedName

data class Transaction(
    @SerializedName("phase")
    val phase: Phase = Phase.MPC_START_SIGNING,
    @SerializedName("iat")
    override var iat: Long = 0,
    @SerializedName("isMpc")
    var isMPC: Boolean = false,
    @SerializedName("deviceId")
    override var deviceId: String = "",
    @SerializedName("status")
    var status: SigningStatus = SigningStatus.SIGNED_BY_CLIENT,
) : MPCTransaction(), TransactionItem {

    /**
     * Transient, so Gson skips the lazy delegate; parsing happens on first access, which validate
     * triggers through its log line.
     */
    @delegate:Transient
    override val metadata by lazy {
        TxMetaData.fromJson(this.transactionMetaData.txMetaData)
    }

    /**
     * Recomputed on every read from the current deviceId, so it reflects a deviceId assigned after
     * decoding.
     */
    override val discoveryKeyIds: List<String>
        get() = signerCliques
            .filter { it.findMyDeviceId(deviceId) != null }
            .map { it.keyId }


    override fun metadataVerificationCertificate(): CertificateType =
        CertificateType.PolicyService

    override fun payloadVerificationCertificate(): CertificateType =
        CertificateType.SigningService

    override fun isValid(): Boolean {
        val validationResult = this.validate()
        return validationResult.isValid.also { isValid ->
            if (!isValid) {
                Logger.e("$deviceId - ${validationResult.message}")
            }
        }
    }

    fun validate(): ValidationResult {
        // Checked first because every later log line and message embeds the id.
        if (this.id.isEmpty()) {
            return ValidationResult.invalid("Transaction: Missing transaction id")
        }
        Logger.i("$deviceId - Transaction: Validating transaction of type:${this.metadata.transactionType} txId: ${this.id} status:${this.status}")
        // An empty keyId is tolerated when at least one clique contains this device; e.g. keyId ""
        // with one matching clique passes this check.
        if(this.keyId.isEmpty() && this.discoveryKeyIds.isEmpty()){
            return ValidationResult.invalid("Transaction: txId:${this.id} - Missing keyId, discoveryKeyIds also empty")
        }
        if (players.isEmpty() && discoveryKeyIds.isEmpty()) {
            return ValidationResult.invalid("Transaction: txId:${this.id} - Missing players, discoveryKeyIds also empty")
        }
        if (!this.metadata.isValid()) {
            return ValidationResult.invalid("Transaction: txId:${this.id} - Metadata is not valid")
        }
        return ValidationResult.valid()
    }
}
