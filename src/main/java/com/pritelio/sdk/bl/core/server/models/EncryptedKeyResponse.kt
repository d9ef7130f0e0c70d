/*
 * Gson response model for an encrypted key. It carries the key id, the t and n values, the public
 * key, the MPCPlayer list, the algorithm, a confirmed flag, the iv and the encryption algorithm
 * name.
 */
package com.pritelio.sdk.bl.core.server.models

import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.google.gson.annotations.SerializedName

data class EncryptedKeyResponse(
    @SerializedName("encryptedKey")
    val encryptedKey: String? = null,
    @SerializedName("keyId")
    val keyId: String = "",
    @SerializedName("t")
    val t: Int = 0,
    @SerializedName("n")
    val n: Int = 0,
    @SerializedName("publicKey")
    val publicKey: String = "",
    @SerializedName("players")
    val players: ArrayList<MPCPlayer> = arrayListOf(),
    @SerializedName("algorithm")
    val algorithm: String? = null,
    @SerializedName("confirmed")
    val confirmed: Boolean? = false,
    @SerializedName("iv")
    val iv: String? = null,
    @SerializedName("encryptionAlgorithm")
    val encryptionAlgorithm: String? = null
) {
    /**
     * Uses data-class equals against an instance built only from defaults, so it is true only when
     * every field still holds its default; for example, a confirmed of null makes it false.
     */
    fun isEmpty(): Boolean = this == EncryptedKeyResponse()
}
