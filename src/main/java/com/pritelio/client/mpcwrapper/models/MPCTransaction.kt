/*
 * Gson-mapped transaction record holding ids, signer cliques, players, a user token and metadata.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

@Keep
open class MPCTransaction(
    @SerializedName("txId")
    val id: String = "",
    @SerializedName("keyId")
    val keyId: String = "",
    @SerializedName("signerCliques")
    val signerCliques: ArrayList<SignerClique> = ArrayList(),
    @SerializedName("userAccessToken")
    val userAccessToken: String = "",
    @SerializedName("players")
    val players: ArrayList<MPCPlayer> = ArrayList(),
    @SerializedName("metadata")
    val transactionMetaData: MPCTransactionMetaData = MPCTransactionMetaData()
) {
    /**
     * Transient keeps Gson from serializing the delegate. The JSON is built on the first read and
     * then cached.
     */
    @delegate:Transient
    val metaDataJson: String by lazy { Gson().toJson(transactionMetaData) }
}
