/*
 * Pairs a key identifier with its public key text, printing both.
 */
package com.pritelio.sdk.bl.core.storage.signature

data class KeyData(val keyId: String, val public: String) {

    override fun toString(): String {

        return "KeyData(keyId=$keyId, public=$public)"
    }
}
