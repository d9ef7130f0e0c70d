/*
 * Lists the supported key algorithms and parses their exact enum names.
 */
package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
enum class Algorithm {
    MPC_EDDSA_ED25519,
    MPC_ECDSA_SECP256K1;

    companion object {
        @Keep
        @JvmStatic
        fun from(value: String): Algorithm? {
            // Case-sensitive, so a lowercase name finds nothing and yields null.
            values().forEach {
                if (it.name == value) {
                    return it
                }
            }
            return null
        }
    }
}
