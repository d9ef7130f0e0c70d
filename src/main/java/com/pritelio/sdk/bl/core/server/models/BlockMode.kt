package com.pritelio.sdk.bl.core.server.models

/**
 * The AES mode a backed up key is encrypted with; algorithm is its "encryptionAlgorithm" on the
 * wire.
 */
enum class BlockMode(val algorithm: String) {
    AES_GCM("AES/GCM/NoPadding"),
    AES_CBC("AES/CBC/PKCS7Padding")
}
