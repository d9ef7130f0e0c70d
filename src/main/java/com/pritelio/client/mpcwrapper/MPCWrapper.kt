/*
 * Exposes the native mpc_wrapper library to Kotlin. Most members are external functions that take
 * a transaction or key id plus arrays of peer messages, and return a nullable result map built in
 * native code. MPCWrapper implements NativeBridge by delegating to a supplied bridge, so every
 * NativeBridge member called on the wrapper forwards to that bridge. The companion's static
 * initializer loads the library and reorders security providers once, before the shared instance
 * is built and its init block calls initialize. The key-encoding, derivation and cosigner-id
 * helpers run on that shared instance. A CSR is built by generating an RSA pair, registering a
 * self-signed certificate through a KeyPairImporter and passing the PEM private key to native
 * code.
 */
package com.pritelio.client.mpcwrapper

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCCommitments
import com.pritelio.client.mpcwrapper.models.MPCDecommitment
import com.pritelio.client.mpcwrapper.models.MPCDeltas
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.models.MPCMTARequest
import com.pritelio.client.mpcwrapper.models.MPCMTAResponse
import com.pritelio.client.mpcwrapper.models.MPCPoint
import com.pritelio.client.mpcwrapper.models.MPCSerializedAck
import com.pritelio.client.mpcwrapper.models.MPCShares
import com.pritelio.client.mpcwrapper.models.MPCSignatureCommitment
import com.pritelio.client.mpcwrapper.models.MPCValidationCommitments
import com.pritelio.client.mpcwrapper.models.MPCValidationData
import com.pritelio.logger.Logger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Security
import org.spongycastle.jce.provider.BouncyCastleProvider

class MPCWrapper @JvmOverloads constructor(
    private val bridge: NativeBridge = NativeBridge.createEmptyNativeBridge()
) : NativeBridge by bridge {

    @Keep
    private var wrapped: Long = 0

    /**
     * These external functions are implemented in the library loaded by the companion initializer.
     * Their result maps and null returns are produced natively, so the map keys are not defined
     * anywhere in Kotlin.
     */
    external fun onMTAMessage(
        transaction: String,
        mtaRequests: Array<MPCMTARequest>
    ): HashMap<String, Any?>?

    external fun onMTAMessageReply(
        transaction: String,
        mtaResponses: Array<MPCMTAResponse>
    ): HashMap<String, Any?>?

    external fun onGammaBroadcast(
        transaction: String,
        decommitments: Array<MPCDecommitment>,
        acks: Array<MPCSerializedAck>
    ): HashMap<String, Any?>?

    external fun getFinalSignature(
        transaction: String,
        points: Array<MPCPoint>
    ): HashMap<String, Any?>?

    private external fun destroy()

    /**
     * The version argument is passed straight through to native code. No Kotlin check limits its
     * range.
     */
    external fun storeSignatureCommitments(
        transaction: String,
        commitments: Array<MPCSignatureCommitment>,
        version: Int
    ): HashMap<String, Any?>?

    external fun storeShareCommitments(
        transaction: String,
        commitments: Array<MPCCommitments>
    ): String?

    external fun createSecret(
        transaction: String,
        shares: Array<MPCShares>
    ): HashMap<String, Any?>?

    external fun addUser(
        transaction: String,
        shares: Array<MPCShares>,
        ttl: Long,
        algorithm: Int
    ): HashMap<String, Any?>?

    external fun storeSetupCommitments(
        transaction: String,
        commitments: Array<CMPCommitments>
    ): HashMap<String, Any?>?

    external fun generateSetupCommitments(
        keyId: String,
        tenantId: String,
        playerIds: Array<String>,
        t: Long,
        ttl: Long,
        algorithm: Int
    ): HashMap<String, Any?>?

    external fun generateSetupProofs(
        transaction: String,
        decommitments: Array<CMPDecommitments>
    ): HashMap<String, Any?>?

    external fun verifySetupProofs(
        transaction: String,
        proofs: Array<CMPProofs>
    ): HashMap<String, Any?>?

    external fun createCMPSecret(
        transaction: String,
        proofs: Array<CMPLargeFactorsProofs>
    ): HashMap<String, Any?>?

    external fun onCMPMTAMessage(
        transaction: String,
        mtaRequests: Array<CMPMTARequests>
    ): HashMap<String, Any?>?

    external fun onCMPMTAMessageReply(
        transaction: String,
        mtaResponses: Array<CMPMTAResponses>
    ): HashMap<String, Any?>?

    external fun getSis(
        transaction: String,
        deltas: Array<CMPDeltas>
    ): HashMap<String, Any?>?

    external fun getCMPSignature(
        transaction: String,
        sis: Array<CMPGetSignature>
    ): HashMap<String, Any?>?

    external fun generateShares(
        transaction: String,
        algorithm: Int,
        acks: Array<MPCSerializedAck>
    ): HashMap<String, Any?>?

    external fun generateShareCommitments(
        keyId: String,
        tenantId: String,
        playerIds: Array<String>,
        t: Long,
        ttl: Long,
        algorithm: Int
    ): HashMap<String, Any?>?

    external fun generateSignatureCommitment(
        keyId: String,
        txId: String,
        metaDataJson: String,
        payloads: Array<ByteArray>,
        chainCode: ByteArray,
        path: Array<Array<Int>>,
        playerIds: Array<String>,
        isCMPOnline: Boolean,
        isEEDSA: Boolean
    ): HashMap<String, Any?>?

    external fun addUserRequest(
        keyId: String,
        newKeyId: String,
        tenantId: String,
        playerIds: Array<String>,
        t: Long,
        ttl: Long,
        algorithm: Int,
        algorithmIndex: Int,
        isCMP: Boolean
    ): HashMap<String, Any?>?

    external fun cmpAddUser(
        transaction: String,
        tenantId: String,
        shares: Array<CMPShares>,
        t: Long,
        ttl: Long,
        algorithm: Int
    ): HashMap<String, Any?>?

    external fun addDeviceRequest(
        keyId: String,
        newKeyId: String,
        tenantId: String,
        playerIds: Array<String>,
        t: Long,
        ttl: Long,
        algorithm: Int,
        algorithmIndex: Int
    ): HashMap<String, Any?>?

    external fun buildMetaData(
        publicKey: ByteArray,
        t: Int,
        n: Int,
        playerIds: Array<String>,
        algorithm: Int
    ): ByteArray?

    external fun upgradeMPCKeyToCMP(
        keyId: String,
        newKeyId: String,
        tenantId: String,
        playerIds: Array<String>,
        newPlayerIds: Array<String>,
        t: Long,
        ttl: Long,
        algorithm: Int,
        newAlgorithm: Int
    ): HashMap<String, Any?>?

    external fun initialize(playerId: Long, tenantId: String, logger: Logger)

    /* Tests */

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    external fun initializeForTests(
        playerId: String,
        tenantId: String,
        logger: Logger
    )

    /**
     * Overload that passes the Logger object itself as the logger argument, matching the call made
     * by the init block.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun initializeForTests(playerId: String, tenantId: String) =
        initializeForTests(playerId, tenantId, Logger)

    /**
     * Receives, through createCSRRequest, the PEM private key produced by privateKeyForCSR for the
     * same player.
     */
    external fun csr_request(playerId: String, key: String): String

    /**
     * Steps 1 to 5 take, in turn, deltas, validation commitments, validation data, commitments
     * again and points. Each one takes a transaction id.
     */
    external fun siValidationStep1(
        transaction: String,
        deltas: Array<MPCDeltas>
    ): HashMap<String, Any?>?

    external fun siValidationStep2(
        transaction: String,
        commitments: Array<MPCValidationCommitments>
    ): HashMap<String, Any?>?

    external fun siValidationStep3(
        transaction: String,
        validationData: Array<MPCValidationData>
    ): HashMap<String, Any?>?

    external fun siValidationStep4(
        transaction: String,
        commitments: Array<MPCValidationCommitments>
    ): HashMap<String, Any?>?

    external fun siValidationStep5(
        transaction: String,
        points: Array<MPCPoint>
    ): HashMap<String, Any?>?

    external fun storeEddsaSignatureCommitments(
        txId: String,
        commitments: Array<MPCEDDSACommitment>,
        version: Int
    ): HashMap<String, Any?>?

    external fun onRBroadcast(
        txId: String,
        decommitments: Array<MPCEDDSADecommitments>
    ): HashMap<String, Any?>?

    external fun onSBroadcast(
        txId: String,
        si: Array<MPCEDDSASi>
    ): HashMap<String, Any?>?

    external fun cancelKeyCreation(tenantId: String)

    /**
     * Each flow is cancelled by a different id: key creation by tenant id, signing by transaction
     * id and the key upgrade below by key id.
     */
    external fun cancelSigning(transaction: String)

    external fun cancelMPCKeyToCMPUpgrade(keyId: String)

	/**
	 * Private. Callers reach it only through getCosigner_Id and playerIdFormat, both of which use
	 * the shared instance.
	 */
	private external fun getCosignerId(playerId: String): String

	/**
	 * Private. It is reached through isMobile_PlayerId on the shared instance.
	 */
	private external fun isMobilePlayerId(playerId: String): Boolean

	/**
	 * The private key, derivation and recovery natives are reached only through the public get
	 * wrappers below.
	 */
	private external fun encodeExtendedPrivateKey(
		privateKey: ByteArray,
		chainCode: ByteArray,
		algorithm: Int
	): String?

    private external fun encodeExtendedPublicKey(
        publicKey: ByteArray,
        chainCode: ByteArray,
        algorithm: Int
    ): String?

    private external fun decodeExtendedPrivateKey(extendedPrivateKey: String): HashMap<String, Any>?

	private external fun deriveAssetKey(
		privateKey: ByteArray,
		chainCode: ByteArray,
		algorithm: Int,
		bip44DerivationParams: Bip44DerivationParams
	): ByteArray?

	private external fun recoverAdditiveMpcKey(
		algorithm: Int,
		mobileKeyShareData: ByteArray,
		cloudKeyShares: Array<ByteArray>
	): HashMap<String, Any>?

    fun getEncodedExtendedPrivateKey(privateKey: ByteArray, chainCode: ByteArray, algorithm: Int) =
		instance.encodeExtendedPrivateKey(privateKey, chainCode, algorithm)

    /**
     * Like the wrapper above, this calls the private native method on the companion instance
     * rather than on this object. The call therefore runs on the shared instance whichever
     * MPCWrapper receives it.
     */
    fun getEncodedExtendedPublicKey(publicKey: ByteArray, chainCode: ByteArray, algorithm: Int) =
        instance.encodeExtendedPublicKey(publicKey, chainCode, algorithm)

    /**
     * The result map is built natively. Null comes straight from native code.
     */
    fun getDecodedExtendedPrivateKey(extendedPrivateKey: String) =
		instance.decodeExtendedPrivateKey(extendedPrivateKey)

    /**
     * The Bip44DerivationParams object is handed to native code unchanged.
     */
    fun getDerivedAssetKey(
		privateKey: ByteArray,
		chainCode: ByteArray,
		algorithm: Int,
		bip44DerivationParams: Bip44DerivationParams
	) =
		instance.deriveAssetKey(privateKey, chainCode, algorithm, bip44DerivationParams)

	/**
	 * Takes the mobile share bytes and one byte array per cloud share, and returns the natively
	 * built map or null.
	 */
	fun getRecoveredAdditiveMpcKey(
		algorithm: Int,
		mobileKeyShareData: ByteArray,
		cloudKeyShares: Array<ByteArray>
	) =
		instance.recoverAdditiveMpcKey(algorithm, mobileKeyShareData, cloudKeyShares)

    /**
     * playerId and getTenantId come from the delegated bridge. Whatever bridge is passed in must
     * therefore answer both at construction time, before any other member is used.
     */
    init {
        initialize(playerId, getTenantId(), Logger)
    }

    /* Helper Methods */

    fun generateRsaKeyPair(): KeyPair {
        // A new generator is created on each call, so each call yields a fresh, unrelated key
        // pair.
        val keyGen = KeyPairGenerator
            .getInstance("RSA")

        // Generating a 4096-bit RSA pair is costly, so calls from the main thread may block
        // noticeably.
        keyGen.initialize(4096)

        return keyGen.generateKeyPair()
    }

    /**
     * Generates a new pair and builds a self-signed certificate for it with a fixed subject and a
     * SHA-256 RSA signature. The pair and certificate go to the importer, and the private key is
     * returned for the CSR.
     */
    fun privateKeyForCSR(keyPairImporter: KeyPairImporter): String {
        val keyPair = generateRsaKeyPair()

        // If certificate creation returns null, the importer is skipped and the private key is
        // still returned.
        keyPair.toSelfSignedCertificate("ExampleCorp", "SHA256withRSAEncryption")
            ?.also {
                keyPairImporter.importKeyPair(keyPair, it)
            }

        // For an RSA key in the JCA, encoded is the PKCS#8 form, which toPem then wraps.
        return keyPair.private.encoded.toPem()
    }

    /**
     * Releases the delegated bridge first, then the native side. The order keeps the bridge's
     * references from outliving their native owner.
     */
    override fun destroyRefs() {
        // The shared companion instance is never torn down here, because the static helpers keep
        // calling it for the life of the process.
        if (this == instance) return

        bridge.destroyRefs()
        destroy()
    }

    /**
     * Kotlin runs companion initializers in textual order. The init block below therefore
     * completes before instance is constructed.
     */
    companion object {
        init {
            // Must come before any external call, including the initialize call made while
            // instance is constructed.
            System.loadLibrary("mpc_wrapper")

            // Captured before removal so the same provider object can be inserted again
            // afterwards.
            val bouncyCastle = Security.getProvider("BC")

            // Re-register the existing "BC" provider after the bundled BouncyCastle provider
            Security.removeProvider("BC")
            // Positions are 1-based. Inserting at the current provider count places the bundled
            // provider just ahead of the last entry, not at the top of the list.
            Security.insertProviderAt(
                BouncyCastleProvider(),
                Security.getProviders().size
            )

            // Computed again after the previous insert, so the count here is one larger.
            Security.insertProviderAt(
                bouncyCastle,
                Security.getProviders().size
            )
        }

        /**
         * Built on first access to the companion, using the default bridge. Its init block calls
         * native initialize with that bridge's player and tenant ids.
         */
        @JvmStatic
        val instance = MPCWrapper()

        /**
         * Creates a new RSA pair and imports its certificate, then passes the player id and PEM
         * private key to native csr_request.
         */
        @JvmStatic
        fun createCSRRequest(playerId: String, keyPairImporter: KeyPairImporter) =
            instance.csr_request(playerId, instance.privateKeyForCSR(keyPairImporter))

        /* Companion Objects */
        @JvmStatic
        fun buildObjectMetaData(
            publicKey: ByteArray,
            t: Int,
            n: Int,
            playerIds: Array<String>,
            algorithm: Int
        ) = instance.buildMetaData(publicKey, t, n, playerIds, algorithm)

        /**
         * The underscore name keeps it distinct from the private getCosignerId it forwards to.
         */
        @JvmStatic
        fun getCosigner_Id(playerId: String) = instance.getCosignerId(playerId)

        /**
         * Alias of getCosigner_Id that returns the same native result.
         */
        @JvmStatic
        fun playerIdFormat(playerId: String) = getCosigner_Id(playerId)

        /**
         * Forwards to the private native check on the shared instance.
         */
        @JvmStatic
        fun isMobile_PlayerId(playerId: String) = instance.isMobilePlayerId(playerId)
    }

}
