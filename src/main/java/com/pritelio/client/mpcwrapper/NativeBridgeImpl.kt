/*
 * Implements NativeBridge by returning fixed values: storage and delete calls report failure or
 * absence, identity and key getters return empty strings or zero, random bytes and signing-info
 * fills come back as empty arrays, and key-count calls return constants. Only logMessage does real
 * work, turning an integer level into a CosignerLogLevel and sending the message to the matching
 * Logger method. The class holds no state apart from a constant playerId of 0.
 */
package com.pritelio.client.mpcwrapper

import com.pritelio.logger.Logger

class NativeBridgeImpl : NativeBridge {

    override fun storeData(namespace: String, key: String, data: ByteArray): Boolean = false

    override fun isKeyExists(namespace: String, key: String): Boolean = false

    override fun loadData(namespace: String, key: String): ByteArray? = null

    override fun deleteData(namespace: String, key: String): Boolean = false

    /**
     * Unlike loadData, which returns null, this returns a non-null empty array, so a caller that
     * checks only for null will treat the key as found.
     */
    override fun loadKey(key: String): ByteArray? = ByteArray(0)

    override fun getDBPath(): String = ""

    override fun getTenantId(): String = ""

    override val playerId: Long = 0

    override fun getPrivateKey(): String = ""

    override fun getPublicKey(playerId: String): String? = ""

    override fun getSecureRandom(size: Int): ByteArray = ByteArray(0)

    override fun logMessage(level: Int, message: String) {
        // FATAL and ERROR both go to Logger.e, and DEBUG and TRACE both go to Logger.d, so those
        // pairs look the same in the log.
        when (CosignerLogLevel.logLevel(level)) {
            CosignerLogLevel.FATAL -> {
                Logger.e(message)
            }
            CosignerLogLevel.ERROR -> {
                Logger.e(message)
            }
            CosignerLogLevel.WRAN -> {
                Logger.w(message)
            }
            CosignerLogLevel.INFO -> {
                Logger.i(message)
            }
            CosignerLogLevel.DEBUG -> {
                Logger.d(message)
            }
            CosignerLogLevel.TRACE -> {
                Logger.d(message)
            }
        }
    }

    override fun getExpectedKeysContent(): String = ""

    /**
     * Stays at 1 whatever addExpectedKeyCount is given, because that method ignores its id.
     */
    override fun getExpectedKeyCount(): Int = 1

    override fun addExpectedKeyCount(id: String) {}

    /**
     * Reports success even though no keys are kept anywhere.
     */
    override fun storePendingKeys(): Boolean = true

    override fun fillSigningInfo(metaData: String, size: Int): BooleanArray = BooleanArray(0)

    override fun fillEDDSASigningInfo(metaData: String, size: Int): BooleanArray = BooleanArray(0)

    override fun fillCMPECDSASigningInfo(metaData: String, size: Int): BooleanArray = BooleanArray(0)

    override fun destroyRefs() {}

}
