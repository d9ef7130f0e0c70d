/*
 * Deletes every keystore entry whose alias contains a given substring and logs how many were
 * removed.
 */
package com.pritelio.sdk.bl.core.extensions

import com.pritelio.sdk.bl.logger.Logger

import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/**
 * The store is loaded with no parameter because a KeyStore must be loaded before its aliases can
 * be listed. Matching is by plain substring, so "key" removes both key1 and mykey.
 */
@Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
fun KeyStore.removeAllKeysThatContain(partialAlias : String)
{
    this.load(null)

    val iterator = aliases().iterator()
    var deleteCounter = 0
    iterator.forEach { key ->
        if (key.contains(partialAlias)) {
            Logger.d({
                "deleting from keystore:$key"
            })
            deleteEntry(key)
            deleteCounter += 1
        }
    }
    Logger.i("deleted $deleteCounter keys")
}
