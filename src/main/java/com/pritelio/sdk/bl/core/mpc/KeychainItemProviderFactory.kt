package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider

/**
 *  Creates the KeychainItemsProvider used for MPC operations.
 *
 *  Current code only supports verifying known keys.
 */
class KeychainItemProviderFactory {

    companion object {
        /**
         * Returns a [KeychainItemsProvider] for existing keys.
         */
        fun create(): KeychainItemsProvider {
            // Each call builds a new provider. Nothing is cached between calls.
            return ExistingKeysKeychainItemProvider()
        }
    }
}
