package com.pritelio.sdk.keys

import androidx.annotation.Keep

/**
 * The [PritelioKeyStorage] abstracts the underline secure storage that keeps private keys secured.
 */
@Keep
interface PritelioKeyStorage {
    /**
     * Each operation reports its results per key id through the callback rather than a return
     * value.
     */
    fun store(keys: Map<String, ByteArray>, callback: (Map<String, Boolean>) -> Unit)

    /**
     * Loads the actual private key based on their `keyID`.
     * The callback receives the private keys mapped by their `keyID`.
     */
    fun load(keyIds: Set<String>, callback: (Map<String, ByteArray?>) -> Unit)

    /**
     * Checks if there's a private key stored for a given `keyID`.
     */
    fun contains(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit)
    /**
     * Results are keyed by the requested key ids.
     */
    fun remove(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit)
}
