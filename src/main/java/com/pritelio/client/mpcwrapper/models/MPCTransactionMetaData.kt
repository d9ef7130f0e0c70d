/*
 * Holds the metadata for a signing request and converts its string fields into byte and integer
 * arrays. The chaincode string becomes one byte array. Each SignInfo entry supplies one path and
 * one payload, kept in list order.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so the class also gets a no-argument constructor. The nullable
 * fee and token fields stay null when absent.
 */
@Keep
data class MPCTransactionMetaData(
    @SerializedName("transactionType") val transactionType: TransactionType = TransactionType.Transfer,
    @SerializedName("signInfo") val signInfo: ArrayList<SignInfo> = arrayListOf(),
    @SerializedName("chaincode") val chaincode: String = "",
    @SerializedName("txMetaData") val txMetaData: String = "",
    @SerializedName("coinbaseFee") val coinbaseFee: String? = null,
    @SerializedName("coinbaseFeeUSD") val coinbaseFeeUSD: String? = null,
    @SerializedName("tokenBlockchainId") val tokenBlockchainId: String? = null,
    @SerializedName("tokenSymbol") val tokenSymbol: String? = null,
    @SerializedName("txMetaDataSignatures") val txMetaDataSignatures: ArrayList<MetaDataSignatures> = arrayListOf()
) : Serializable {

    fun serializedChainCode(): ByteArray {
        return chaincode.fromHexToBinaryArray()
    }

    /**
     * Entry i is the path of signInfo[i], so it lines up with serializedPayloads at the same
     * index. An empty signInfo gives an empty array.
     */
    fun serializedPaths(): Array<Array<Int>> {
        val result = arrayListOf<Array<Int>>()
        for (item in signInfo) {
            result.add(item.path.toTypedArray())
        }
        return result.toTypedArray()
    }

    /**
     * Each payload string goes through fromHexToBinaryArray, one result per signInfo entry, in the
     * same order as serializedPaths.
     */
    fun serializedPayloads(): Array<ByteArray> {
        val result = arrayListOf<ByteArray>()
        for (item in signInfo) {
            result.add(item.payload.fromHexToBinaryArray())
        }
        return result.toTypedArray()
    }

}
