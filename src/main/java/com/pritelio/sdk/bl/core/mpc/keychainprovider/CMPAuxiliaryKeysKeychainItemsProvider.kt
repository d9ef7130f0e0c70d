/*
 * Packs key material into a JSON-encoded CMPBody byte payload and parses such payloads back. Both
 * getCMPData overloads hex-encode the private key, the auxiliary key and the metadata, and they
 * return null when no auxiliary key is found. getCMPDataIfPossible decodes with the same
 * ISO-8859-1 charset that the encoders use, so bytes produced by getCMPData parse back.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.preferences.validJsonString
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCNameSpace
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.server.models.CMPBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal interface CMPAuxiliaryKeysKeychainItemsProvider {

    fun getCMPData(context: Context, pinCode: CharArray, storageManager: StorageManager, backupPair: MPCKey): ByteArray? {
        val gsonObj = Gson()
        // Missing metadata becomes an empty string rather than stopping the build, so only the
        // auxiliary key decides whether a payload is made.
        val keyId = backupPair.metaData?.toHexString() ?: ""
        val auxiliaryKey = backupPair.auxiliaryKey?.toHexString()
        val privateKey = backupPair.privateKeyData.toHexString()
        return if (auxiliaryKey != null) {
            gsonObj.toJson(CMPBody(privateKey, auxiliaryKey, keyId)).toByteArray(Charsets.ISO_8859_1).also {
                Logger.i("${storageManager.deviceId} - retrieved cmp data")
            }
        } else {
            // Without an auxiliary key no payload is built and nothing is logged.
            null
        }
    }

    fun getCMPData(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        keyId: String,
        privateKeyData: ByteArray,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>,
    ): ByteArray? {
        val gsonObj = Gson()
        // Metadata is read through a new native bridge over the already loaded items, under keyId
        // in the metadata namespace. A missing entry falls back to an empty string.
        val metaData = MPCNativeBridge(
            context,
            storageManager.deviceId,
            pinCode,
            loadedKeychainItems
        ).loadData(namespace = MPCNameSpace.MetaData.namespace, key = keyId)?.toHexString() ?: ""
        // This is a two-level lookup: the outer map is keyed by the storage manager's keyId and
        // the inner auxiliaryKeys map by the requested keyId. A miss at either level yields null.
        val auxiliaryKey = loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.get(keyId)?.toHexString()
        val privateKey = privateKeyData.toHexString()
        return if (auxiliaryKey != null) {
            gsonObj.toJson(CMPBody(privateKey, auxiliaryKey, metaData)).toByteArray(Charsets.ISO_8859_1).also {
                Logger.i("${storageManager.deviceId} - retrieved cmp data")
            }
        } else {
            null
        }
    }

    fun getCMPDataIfPossible(
        context: Context,
        storageManager: StorageManager,
        data: ByteArray
    ): CMPBody? {
        val jsonString = String(data, Charsets.ISO_8859_1).validJsonString()
        val gsonObj = Gson()
        // Parse errors are caught rather than thrown, so malformed data logs a warning and returns
        // null.
        val result = kotlin.runCatching {
            gsonObj.fromJson<CMPBody>(
                jsonString,
                object : TypeToken<CMPBody>() {}.type
            )
        }

        result.exceptionOrNull()?.apply {
            Logger.w(this, "${storageManager.deviceId} - Unable to retrieve cmp data for given data")
        }
        return result.getOrNull()

    }
}
