/*
 * Holds a public key and a map of share strings for one key id, and turns them into bytes with
 * fromHexToBinaryArray. It is a plain class, not a data class, so two instances are equal only
 * when they are the same object.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.HashMap

@Keep
class CMPShares(
    @SerializedName("keyid")
    var keyId: String = "",
    @SerializedName("algorithm")
    val algorithm: Int = 0,
    @SerializedName("public_key")
    val publicKey: String = "",
    @SerializedName("shares")
    val shares: HashMap<String, String> = hashMapOf(),
    @SerializedName("t")
    val t: Long = 0,
    @SerializedName("ttl")
    val ttl: Long = 0
) {
    @Keep
    fun getShareKeys(): ArrayList<String> = shares.keys.toCollection(ArrayList())

    @Keep
    fun getShareKeysCount(): Int = shares.keys.size

    val isValid: Boolean
        get() = publicKey.isNotBlank() && shares.keys.isNotEmpty()

    @Keep
    fun serializedPublicKey(): ByteArray = publicKey.fromHexToBinaryArray()

    /**
     * An absent key gives null instead of an exception, because the lookup uses a safe call.
     */
    @Keep
    fun serializedShare(key: String): ByteArray? = shares[key]?.fromHexToBinaryArray()

}
