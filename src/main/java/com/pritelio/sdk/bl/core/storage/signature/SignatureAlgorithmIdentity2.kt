package com.pritelio.sdk.bl.core.storage.signature

internal object SignatureAlgorithmIdentity2 : (ByteArray?) -> ByteArray? {
    /**
     * Returns its input untouched, including null, as a no-op transform.
     */
    override fun invoke(p1: ByteArray?) = p1
}
