/*
 * Process-wide registry from device id to key storage: setting an id again replaces its entry, and
 * an unregistered id yields null.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.keys.PritelioKeyStorage

internal object KeyStorageManager {
    private val keyStorages = HashMap<String, PritelioKeyStorage>()

    fun getKeyStorage(deviceId: String): PritelioKeyStorage? {
        return keyStorages[deviceId]
    }

    fun setKeyStorage(deviceId: String, keyStorage: PritelioKeyStorage) {
        keyStorages[deviceId] = keyStorage
    }
}
