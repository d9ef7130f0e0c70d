/*
 * Turns raw key bytes into a PublicKey by handing them to the toPublicKey extension, overriding
 * only that step of CertificateKeyDataConverter.
 */
package com.pritelio.sdk.bl.core.base

import com.pritelio.client.mpcwrapper.toPublicKey
import com.pritelio.client.preferences.preferences.CertificateKeyDataConverter
import java.security.PublicKey

internal class FullKeyDataConverter : CertificateKeyDataConverter() {
    override fun toPublicKey(key: ByteArray): PublicKey {
        return key.toPublicKey()
    }
}
