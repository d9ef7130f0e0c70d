/*
 * For two signature algorithms, makes random mobile and cloud shares and derives a public key from
 * their sum with MpcMath.mul. It then runs MPCTakeoverRepo.exportFullKeys with the mobile key
 * share and a serialized cloud share. With the matching cloud share the export succeeds, and the
 * decoded extended private key holds the algorithm index, the share sum modulo MpcMath.order and
 * the chain code. With the cloud share off by one the export fails with PublicKeysDiscrepancyError
 * and gives no private key.
 */
package com.pritelio.sdk.bl.takeover

import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.FullKey
import com.simple.ncw.example.FlutterSide
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.mpc.MpcMath

/** The rule takeover and exportFullKeys rest on: a full key is recovered from the mobile and cloud shares only when it fits the key. */
@RunWith(RobolectricTestRunner::class)
class FullKeyRecoveryTest {
    /**
     * FlutterSide is built only for what its constructor sets up; the instance is not kept.
     */
    init {
        FlutterSide(RuntimeEnvironment.getApplication())
    }

    @Test
    fun theSharesGiveTheKeysFullKeyAndAShareThatDoesNotFitIsRefused() {
        // One 32-byte chain code serves both algorithms; it goes in hex and is compared byte for
        // byte after decoding.
        val chainCode = MpcMath.bytes(32)
        for (algorithm in listOf(SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1, SignatureAlgorithm.MPC_CMP_EDDSA_ED25519)) {
            // MpcMath works with cppAlgorithmIndex, while the wrapper takes algorithm.index: two
            // different indices for the same algorithm.
            val alg = algorithm.cppAlgorithmIndex
            val (mobile, cloud) = MpcMath.rnd(alg) to MpcMath.rnd(alg)
            val publicKey = MpcMath.hex(MpcMath.mul(alg, mobile + cloud))
            // Only the cloud share varies between calls; the mobile key share and the public key
            // stay fixed, so a wrong share is the only thing that can fail.
            fun export(share: BigInteger) = runBlocking {
                val wrapper = KeyShareDataWrapper("k", algorithm.index, publicKey, MpcMath.keyShare(alg, mobile), arrayListOf(MpcMath.ser(share)))
                MPCTakeoverRepo("d").exportFullKeys(hashMapOf("k" to wrapper), MpcMath.hex(chainCode), hashMapOf("k" to FullKey("k")))
            }

            val full = export(cloud)
            assertTrue(full.success)
            val (decodedAlg, key, decodedChainCode) = MpcMath.decodeExtendedPrivate(full.fullKeysSet.single().privateKey!!)!!
            assertEquals(alg, decodedAlg)
            assertEquals((mobile + cloud).mod(MpcMath.order(alg)), MpcMath.num(key))
            assertArrayEquals(chainCode, decodedChainCode)

            // Adding one to the cloud share makes the shares' sum no longer match the public key.
            val refused = export(cloud + BigInteger.ONE)
            assertFalse(refused.success)
            assertEquals(PritelioError.PublicKeysDiscrepancyError, refused.fullKeysSet.single().error)
            assertEquals(null, refused.fullKeysSet.single().privateKey)
        }
    }
}
