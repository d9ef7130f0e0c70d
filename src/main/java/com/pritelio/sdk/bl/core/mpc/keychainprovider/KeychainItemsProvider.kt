/*
 * Contract for sources of MPC secret keys returned as a map by string id. The default nullify
 * clears every secret in such a map.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys

import java.util.HashMap

interface KeychainItemsProvider {
    fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        extraParams: HashMap<String, out Any>? = null,
        onError: (PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>?

    fun nullify(mpcSecretMap: HashMap<String, MPCSecretKeys>) {
        // Each value's own nullify does the clearing; the map keeps its entries.
        mpcSecretMap.forEach { (_: String, mpcSecret: MPCSecretKeys) ->
            mpcSecret.nullify()
        }
    }
}
