package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.client.mpcwrapper.models.TransactionType
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Transaction metadata parsed from JSON. The JSON keys are fixed by SerializedName, so
 * "amountNative" fills amount and "displayDstAddress" fills displayDestAddress; renaming a
 * property is safe, but changing a key breaks parsing.
 */
data class TxMetaData(
    /**
     * The asset of the transaction.
     */
    @SerializedName("asset") val asset: String? = "",

    /**
     * The name of the source of the transaction.
     */
    @SerializedName("srcName") val srcName: String? = "",

    /**
     * The virtual name of the source of the transaction.
     */
    @SerializedName("virtualSrcName") val virtualSrcName: String? = null,

    /**
     * The virtual name of the destination of the transaction.
     */
    @SerializedName("virtualDstName") val virtualDstName: String? = null,

    /**
     * The id of the origin account.
     */
    @SerializedName("srcId") val srcId: String? = "",

    /**
     * The id of the destination account.
     */
    @SerializedName("dstId") val dstId: String? = "",

    /**
     * The name of the destination account.
     */
    @SerializedName("dstName") val dstName: String? = "",

    /**
     * The subtype of the destination account.
     */
    @SerializedName("dstSubType") val dstSubType: String? = "",

    /**
     * The subtype of the source account.
     */
    @SerializedName("srcSubType") val srcSubType: String? = "",

    /**
     * The amount of the transaction in USD.
     */
    @SerializedName("amountUSD") val amountUSD: AnyValueField? = AnyValueField(),

    /**
     * The amount of the transaction in the native units of its asset.
     */
    @SerializedName("amountNative") val amount: AnyValueField? = AnyValueField(),

    /**
     * The id of the tenant.
     */
    @SerializedName("tenantId") val tenantId: String = "",

    /**
     * The id of the user.
     */
    @SerializedName("userId") val userId: String? = "",

    /**
     * The name of the user.
     */
    @SerializedName("userName") val userName: String? = "",

    /**
     * The id of the transaction.
     */
    @SerializedName("txId") val txId: String = "",

    @SerializedName("dstAddress") val dstAddress: String? = null,

    @SerializedName("displayDstAddress") val displayDestAddress: String? = null,

    @SerializedName("dstTag") val dstTag: String? = null,

    /**
     * Name of destination unmanaged wallet
     */
    @SerializedName("unmanagedWalletDstName") val unmanagedWalletDstName: String? = null,

    /**
     * Type of the transaction
     */
    @SerializedName("transactionType") val transactionType: TransactionType = TransactionType.Transfer,

    /**
     * The asset of the fee
     */
    @SerializedName("feeAsset") val feeAsset: String? = null,

    /**
     * The USD rate of the fee
     */
    @SerializedName("feeUsdRate") val feeUsdRate: AnyValueField? = null,
) {
    /**
     * Checks run in order and stop at the first failure. Asset may be blank only when
     * transactionType allows it; tenantId and txId must be non-empty.
     */
    fun isValid(): Boolean {

        Logger.i("transactionType is:$transactionType")

        // Null and whitespace-only values both count as blank here.
        if (asset.isNullOrBlank()) {
            Logger.i("asset is empty, transaction may still be valid")
            // some transaction types are valid with empty asset field
            if (!transactionType.allowEmptyAsset) {
                Logger.i("$transactionType does not allow empty asset")
                return false
            }

            Logger.i("$transactionType allows empty asset")
        }
        // Only the empty string fails, so a whitespace-only id passes.
        if (tenantId.isEmpty()) {
            Logger.i("tenant Id is empty")
            return false
        }
        if (txId.isEmpty()) {
            Logger.i("txId is empty")
            return false
        }
        Logger.i("meta data is valid")
        return true
    }

    companion object {
        /**
         * Adapters are matched by exact type, so fields such as amountUSD and feeUsdRate are read
         * through the AnyValueField adapter.
         */
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(
                object : TypeToken<AnyValueField>() {}.type,
                AnyValueField.gsonTypeadapter,
            )
            .registerTypeAdapter(
                object : TypeToken<StringOrArray>() {}.type,
                StringOrArray.gsonTypeadapter,
            )
            .registerTypeAdapter(
                object : TypeToken<StringOrObject>() {}.type,
                StringOrObject.gsonTypeadapter,
            )
            .create()

        /**
         * Never throws and never returns null. Null, blank or unparseable input yields
         * TxMetaData(), whose empty tenantId and txId make isValid() return false.
         */
        fun fromJson(json: String?): TxMetaData {
            if (json.isNullOrBlank()) {
                Logger.w("META DATA IS NOT FOUND")
                return TxMetaData()
            }
            return try {
                val model = gson.fromJson(json, TxMetaData::class.java)
                // Gson may leave the non-null field unset
                if (model.transactionType == null) {
                    return model.copy(transactionType = TransactionType.Transfer)
                }
                return model
            } catch (t: Exception) {
                Logger.i("failed to parse txMetaData:$json")
                TxMetaData()
            }
        }
    }

}
