/*
 * Checks the mappings between phases, message types, error codes and algorithms, plus the Bundle
 * and metadata helpers. Most checks loop over every enum value, so a new constant without its
 * counterpart fails here.
 */
package com.pritelio.sdk.bl.core

import android.os.Bundle
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.bl.core.extensions.put
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.storage.preferences.KeyStorageErrorHandler.KeyStorageError
import com.pritelio.sdk.bl.core.storage.models.TxMetaData
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.keys.Algorithm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules of core's enums and small helpers that the flows rest on.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTypesTest {

    @Test
    fun replyPhaseNamesTheMessageTypeAwaitedNext() {
        assertEquals(MessageType.VERIFY_SETUP_PROOFS, MessageType.from(Phase.VERIFY_SETUP_PROOFS))
        assertEquals(MessageType.SIGNATURE, MessageType.from(Phase.SIGNATURE))
        assertEquals(MessageType.UNKNOWN, MessageType.from(Phase.MPC_ERROR_SIGNING))
        // Every phase outside the MPC_ERROR family needs a MessageType of the same name, while
        // MPC_ERROR_SIGNING maps to UNKNOWN instead.
        Phase.values().filter { !it.name.startsWith("MPC_ERROR") }
            .forEach { assertEquals(it.name, MessageType.from(it).name) }
    }

    @Test
    fun keyStorageErrorCodesMapToPasswordErrors() {
        assertEquals(PasswordError.NoError, PasswordError.from(KeyStorageError.NO_ERROR.errorCode))
        // NO_ERROR maps to NoError, while a store failure must map to some other error.
        assertNotEquals(PasswordError.NoError, PasswordError.from(KeyStorageError.FAILED_TO_STORE.errorCode))
    }

    @Test
    fun mpcAlgorithmsMapToSdkAlgorithmsAndKeepTheirPrefix() {
        Algorithm.values().forEach {
            val signatureAlgorithm = SignatureAlgorithm.fromSDKAlgorithmToSignatureAlgorithm(it)
            // The name and the index each lead back to the same SDK algorithm, for every Algorithm
            // value.
            assertEquals(it, SignatureAlgorithm.fromNameToSDKAlgorithm(signatureAlgorithm.name))
            assertEquals(it, SignatureAlgorithm.fromIndexToSDKAlgorithm(signatureAlgorithm.index))
        }
        assertEquals(SignatureAlgorithm.UNKNOWN, SignatureAlgorithm.fromAlgorithm(null))

        val share = ByteArray(32) { 7 }
        val prefix = SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.prefixHex.fromHexString()
        // With the algorithm's prefix in front, the 32-byte share comes back bare; without the
        // prefix, the bytes are returned unchanged.
        assertArrayEquals(share, SignatureAlgorithm.stripPrefixIfNeeded(prefix + share))
        assertArrayEquals(share, SignatureAlgorithm.stripPrefixIfNeeded(share))
    }

    @Test
    fun bundlePutKeepsTheTypeItsReadersExpect() {
        val algorithms = arrayListOf(Algorithm.MPC_ECDSA_SECP256K1)
        val bundle = Bundle().apply {
            put("env", "sandbox")
            put("recover", true)
            put("algorithms", algorithms)
        }

        assertEquals("sandbox", bundle.getString("env"))
        // getBoolean would return its default, false, if the value had been stored under another
        // type, so true here proves the put overload kept the boolean.
        assertEquals(true, bundle.getBoolean("recover"))
        assertEquals(algorithms, bundle.getSerializable("algorithms"))
    }

    @Test
    fun metaDataAmountsMayBeNullOrTextAndTheFieldsAfterThemStillRead() {
        // amountNative holds non-numeric text and amountUSD is null, yet txId after them still
        // parses. feeUsdRate arrives as the string "1.5" and reads as the double 1.5.
        val metaData = TxMetaData.fromJson("""{"amountUSD":null,"amountNative":"n/a","feeUsdRate":"1.5","tenantId":"t1","txId":"tx1"}""")

        assertEquals("tx1", metaData.txId)
        assertEquals("n/a", metaData.amount?.string)
        assertEquals(1.5, metaData.feeUsdRate?.double)
    }
}
