/*
 * Gson-mapped body pairing a public key and key id with an algorithm name and a list of encrypted
 * keys.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.mpc.MPCEncryptedKey
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Constructor defaults leave every field null except encryptedKeys, which starts as an empty list.
 */
@Keep
data class MPCBody(
    @SerializedName("publicKey") val publicKey: String? = null,
    @SerializedName("keyId") val keyId: String? = null,
    @SerializedName("encryptedKeys") val encryptedKeys: ArrayList<MPCEncryptedKey>? = ArrayList(),
    @SerializedName("algorithm") val algorithm: String? = null
)
