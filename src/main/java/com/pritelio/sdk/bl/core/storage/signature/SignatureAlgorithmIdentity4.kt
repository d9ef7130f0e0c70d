package com.pritelio.sdk.bl.core.storage.signature

internal object SignatureAlgorithmIdentity4 : (ByteArray?) -> ByteArray? {
    /**
     * No-op transform that hands back exactly the bytes it receives.
     */
    override fun invoke(p1: ByteArray?) = p1
}
