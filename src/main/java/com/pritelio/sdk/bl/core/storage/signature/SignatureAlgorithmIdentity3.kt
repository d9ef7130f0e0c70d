package com.pritelio.sdk.bl.core.storage.signature

internal object SignatureAlgorithmIdentity3 : (ByteArray?) -> ByteArray? {
    /**
     * Identity transform: the output is the same array as the input.
     */
    override fun invoke(p1: ByteArray?) = p1
}
