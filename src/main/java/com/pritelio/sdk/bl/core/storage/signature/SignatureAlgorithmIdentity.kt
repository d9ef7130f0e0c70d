package com.pritelio.sdk.bl.core.storage.signature

internal object SignatureAlgorithmIdentity : (ByteArray?) -> ByteArray? {
    /**
     * Passes the signature bytes through unchanged (the same array), and null stays null.
     */
    override fun invoke(p1: ByteArray?) = p1
}
