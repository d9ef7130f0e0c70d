package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.server.models.BlockMode
import com.google.gson.annotations.SerializedName

/**
 * Gson model of an encrypted key, its algorithm name, which defaults to AES_GCM's, and an optional
 * iv.
 */
data class MPCEncryptedKey(
    @SerializedName("encryptedKey")
    val encryptedKey: String,
    @SerializedName("encryptionAlgorithm")
    val encryptionAlgorithm: String = BlockMode.AES_GCM.algorithm,
    @SerializedName("iv")
    val iv: String? = null
)
