/*
 * Verifies signatures with a public key stored under the fixed "playerCertificate" prefix, turning
 * key data with a FullKeyDataConverter.
 */
package com.pritelio.sdk.bl.core.storage.preferences

import android.content.Context
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.logger.Logger

class PlayerCertificateVerifier(
    context: Context,
    group: String,
    alias: String,) : SignatureVerifier(context, group, alias,
    "playerCertificate", FullKeyDataConverter())
{
    companion object {

        /**
         * Static, so it needs no instance. It passes the same fixed prefix to clearCertificates.
         */
        internal fun clearCache(keyStoreProvider : String) {
            Logger.i("clearing cache for playerCertificate")
            SignatureVerifier.clearCertificates("playerCertificate"
                , keyStoreProvider = keyStoreProvider)
        }
    }
}
