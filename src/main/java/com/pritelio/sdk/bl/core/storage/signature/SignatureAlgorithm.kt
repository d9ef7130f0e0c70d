package com.pritelio.sdk.bl.core.storage.signature

import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.keys.Algorithm

/**
 * A signature algorithm. algorithm is the JCA name for Signature.getInstance, index the SDK and
 * server number of an MPC key's algorithm (MPCKey.algorithm, the payload "algorithm"),
 * cppAlgorithmIndex the native library's number, prefixHex the bytes a stored 36-byte MPC key
 * starts with, and getSignature the transform applied to a produced signature.
 */
enum class SignatureAlgorithm(
    val algorithm: String,
    val index: Int,
    val cppAlgorithmIndex: Int,
    val prefixHex: String,
    val getSignature: (ByteArray?) -> ByteArray?,
    private val sdkAlgorithm: Algorithm? = null
) {
    UNKNOWN("", -1, -1, "", SignatureAlgorithmIdentity),
    RSA_SHA_256("SHA256withRSA", 1, -1, "", SignatureAlgorithmIdentity),
    MPC_CMP_ECDSA_SECP256K1("", 2, 0, "01000000", SignatureAlgorithmIdentity, Algorithm.MPC_ECDSA_SECP256K1),
    MPC_CMP_EDDSA_ED25519("", 3, 1, "02000000", SignatureAlgorithmIdentity, Algorithm.MPC_EDDSA_ED25519);

    fun isMPCAllowedAlgorithm(): Boolean = isCMPAlgorithm()

    fun isCMPAlgorithm(): Boolean = this == MPC_CMP_ECDSA_SECP256K1 || this == MPC_CMP_EDDSA_ED25519

    fun isEDDSA(): Boolean = this == MPC_CMP_EDDSA_ED25519

    companion object {
        fun fromAlgorithm(index: Int?): SignatureAlgorithm = values().find { it.index == index } ?: UNKNOWN

        fun from(name: String?): SignatureAlgorithm = values().find { it.name == name } ?: UNKNOWN

        fun fromNameToSDKAlgorithm(name: String?): Algorithm? = from(name).sdkAlgorithm

        fun fromIndexToSDKAlgorithm(index: Int?): Algorithm? = fromAlgorithm(index).sdkAlgorithm

        fun fromSDKAlgorithmToSignatureAlgorithm(algorithm: Algorithm): SignatureAlgorithm =
            values().first { it.sdkAlgorithm == algorithm }

        /**
         * A 36-byte key that starts with an MPC algorithm's prefix loses the prefix, leaving the
         * 32-byte share; any other key is returned as it is.
         */
        fun stripPrefixIfNeeded(key: ByteArray): ByteArray {
            val prefix = values().map { it.prefixHex.fromHexString() }
                .find { it.isNotEmpty() && key.size == 36 && key.copyOf(it.size).contentEquals(it) }
            return if (prefix == null) key else key.copyOfRange(prefix.size, key.size)
        }
    }
}
