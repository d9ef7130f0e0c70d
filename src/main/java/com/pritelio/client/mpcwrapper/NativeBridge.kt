/*
 * Defines the callbacks a native-backed wrapper relies on: logging, per-entry signing flags read
 * from metadata, namespaced key and data storage, random bytes, expected-key bookkeeping, and
 * identity and path lookups. Only fillSigningInfoUnified has a body here. It merges three boolean
 * arrays into one flag set per entry. The default implementation comes from
 * createEmptyNativeBridge.
 */
package com.pritelio.client.mpcwrapper

import com.pritelio.client.mpcwrapper.models.SigningFlags
import java.util.EnumSet

interface NativeBridge {

    val playerId: Long

    fun logMessage(level: Int, message: String)

    fun fillSigningInfo(metaData: String, size: Int): BooleanArray

    fun fillEDDSASigningInfo(metaData: String, size: Int): BooleanArray

    fun fillCMPECDSASigningInfo(metaData: String, size: Int): BooleanArray

    /**
     * With size 2 and signInfo [true,false], eddsa [false,true] and cmpEcdsa [false,false], the
     * result is [{POSITIVE_R},{USE_KECCAK}].
     */
    fun fillSigningInfoUnified(metaData: String, size: Int): Array<EnumSet<SigningFlags>> {
        val signingFlags = Array(size) { EnumSet.noneOf(SigningFlags::class.java) }

        val signInfo = fillSigningInfo(metaData, size)
        val eddsaSignInfo = fillEDDSASigningInfo(metaData, size)
        val cmpEcdsaSignInfo = fillCMPECDSASigningInfo(metaData, size)

        // If any array's length differs from size, all sets are returned empty rather than partly
        // filled.
        if (signInfo.size != size ||
            eddsaSignInfo.size != size ||
            cmpEcdsaSignInfo.size != size) return signingFlags

        for (i in 0 until size) {
            // Plain ECDSA and CMP ECDSA both map to the same POSITIVE_R flag.
            if (signInfo[i] || cmpEcdsaSignInfo[i]) {
                signingFlags[i].add(SigningFlags.POSITIVE_R)
            }

            if (eddsaSignInfo[i]) {
                signingFlags[i].add(SigningFlags.USE_KECCAK)

            }
        }

        return signingFlags
    }

    fun isKeyExists(namespace: String, key: String): Boolean

    fun loadKey(key: String): ByteArray?

    fun loadData(namespace: String, key: String): ByteArray?

    fun deleteData(namespace: String, key: String): Boolean

    fun storeData(namespace: String, key: String, data: ByteArray): Boolean

    fun getPublicKey(playerId: String): String?

    fun getSecureRandom(size: Int): ByteArray

    fun storePendingKeys(): Boolean

    fun addExpectedKeyCount(id: String)

    fun getExpectedKeysContent(): String

    fun getExpectedKeyCount(): Int

    fun getPrivateKey(): String

    fun getTenantId(): String

    fun getDBPath(): String

    fun destroyRefs()

    companion object {
        // Each call creates a new NativeBridgeImpl. No instance is cached or shared.
        fun createEmptyNativeBridge(): NativeBridge = NativeBridgeImpl()

        val FILE_ENCRYPTION_ALIAS = "FILE_ENCRYPTION_ALIAS"
    }

}
