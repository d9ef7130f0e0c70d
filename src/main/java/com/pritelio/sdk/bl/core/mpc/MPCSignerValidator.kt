/*
 * Holds static checks for incoming MPC messages and algorithm codes, and each check throws a typed
 * exception instead of returning a failure value. checkValidMessage runs in a fixed order: it
 * checks the version, then a non-empty payload and signature, then looks up a verifier by key in
 * the certificate repository, and last verifies the payload bytes against the hex-decoded
 * signature. The getters unwrap optional payload fields, and three converters map between
 * SignatureAlgorithm values and native cppAlgorithmIndex codes.
 */
package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.Keep
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

@Keep
class MPCSignerValidator {
    companion object {
        @Throws(InvalidData::class)
        fun checkForMessageDetails(message: MPCMessage): MPCMessagePayload {
            return message.payload ?: throw InvalidData("No details", InternalErrorCodes.MISSING_MESSAGE_DETAILS)
        }

        /**
         * Resolves the code through SignatureAlgorithm.fromAlgorithm. If MPC use is not allowed
         * for it, WrongAlgorithm gets the resolved enum's index, not the raw argument.
         */
        fun checkValidAlgorithm(algorithm: Int) {
            SignatureAlgorithm
                .fromAlgorithm(algorithm)
                .apply {
                    if (this.isMPCAllowedAlgorithm().not()) {
                        throw WrongAlgorithm(this.index)
                    } else {
                        Logger.i("found algorithm:${this.algorithm}")
                    }
                }
        }

        @Throws(
            InvalidCertificate::class,
            InvalidData::class,
            WrongVersion::class,
            InvalidKeyException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            SignatureException::class,
        )
        suspend fun checkValidMessage(
            key: String,
            value: MPCInnerMessages,
            certificateRepo: CertificateRepository,
        ) {
            // The version is checked first, so an outdated message fails with WrongVersion even if
            // it is also empty or unsigned.
            checkVersion(value)

            if (value.payload.isEmpty()) throw InvalidData("Missing payload", InternalErrorCodes.MISSING_PAYLOAD)
            val signature = value.signature
            if (signature.isEmpty()) throw InvalidData("no signature", InternalErrorCodes.NO_SIGNATURE)

            // A null verifier means the repository has nothing for this key, which is reported as
            // InvalidCertificate rather than InvalidData.
            val verifier =
                certificateRepo.playerMessageVerifier(key)
                    ?: throw InvalidCertificate("no verifier for $key")

            // The verified bytes are the payload string encoded as UTF-8, toByteArray's default,
            // so the sender must have signed that exact string in that encoding.
            val message = value.payload.toByteArray()
            val signatureBytes = signature.fromHexString()
            Logger.i("verifying message of length: ${message.size}, signatureLength:${signatureBytes.size}")

            // A signature that decodes but does not match becomes InvalidData with
            // MESSAGE_COULD_NOT_BE_VERIFIED, while crypto failures inside verify propagate as the
            // declared security exceptions.
            if (verifier.verify(message, signatureBytes).not()) {
                throw InvalidData("message could not be verified for $key", InternalErrorCodes.MESSAGE_COULD_NOT_BE_VERIFIED)
            }

            Logger.i("message verified for $key")
        }

        /**
         * A null map and an empty map are both rejected with the same InvalidResponse object.
         */
        fun checkValidResult(result: HashMap<String, Any?>?) {
            if (result.isNullOrEmpty()) {
                throw InvalidResponse
            }
        }

        /**
         * cosignerVersion and version must both be at least MPC_MIN_VERSION. Only the cosigner
         * version is returned, narrowed with toInt.
         */
        @Throws(WrongVersion::class)
        fun checkVersion(innerMessage: MPCInnerMessages): Int {
            if (innerMessage.cosignerVersion < MPC_MIN_VERSION) {
                throw WrongVersion
            }
            if (innerMessage.version < MPC_MIN_VERSION) {
                throw WrongVersion
            }
            return innerMessage.cosignerVersion.toInt()
        }

        /**
         * Each getter returns its field or throws InvalidData with its own error code, so a
         * missing payload and a missing field give the same error.
         */
        @Throws(InvalidData::class)
        fun getInnerMessages(message: MPCMessage): java.util.HashMap<String, MPCInnerMessages> {
            return message.payload?.messages ?: throw InvalidData("Missing messages", InternalErrorCodes.MISSING_INNER_MESSAGES)
        }

        @Throws(InvalidData::class)
        fun getRecipients(message: MPCMessage): java.util.ArrayList<String> {
            return message.payload?.recipients ?: throw InvalidData("Missing recipients", InternalErrorCodes.MISSING_RECIPIENTS)
        }

        @Throws(InvalidData::class)
        fun getTransaction(message: MPCMessage): String {
            return message.payload?.transaction ?: throw InvalidData("Missing transaction", InternalErrorCodes.MISSING_TRANSACTION)
        }

        /**
         * Accepts both native codes, Ed25519 and secp256k1. cppMpcAlgorithmToMpcAlgorithm below
         * accepts only the Ed25519 code, so a secp256k1 code passes here but throws WrongAlgorithm
         * there.
         */
        @Throws(WrongAlgorithm::class)
        fun cppMpcAlgorithmToCmpAlgorithm(algorithm: Int): SignatureAlgorithm =
            when (algorithm) {
                SignatureAlgorithm.MPC_CMP_EDDSA_ED25519.cppAlgorithmIndex -> {
                    SignatureAlgorithm.MPC_CMP_EDDSA_ED25519
                }

                SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.cppAlgorithmIndex -> {
                    SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1
                }

                else -> throw WrongAlgorithm(algorithm)
            }

        @Throws(WrongAlgorithm::class)
        fun cppMpcAlgorithmToMpcAlgorithm(algorithm: Int): SignatureAlgorithm =
            when (algorithm) {
                SignatureAlgorithm.MPC_CMP_EDDSA_ED25519.cppAlgorithmIndex -> {
                    SignatureAlgorithm.MPC_CMP_EDDSA_ED25519
                }

                else -> throw WrongAlgorithm(algorithm)
            }

        /**
         * Maps the other way for the same two algorithms, keyed on SignatureAlgorithm.index, and
         * any other index throws WrongAlgorithm.
         */
        fun mpcAlgorithmToCppAlgorithm(algorithm: Int): Int =
            when (algorithm) {
                SignatureAlgorithm.MPC_CMP_EDDSA_ED25519.index ->
                    SignatureAlgorithm.MPC_CMP_EDDSA_ED25519.cppAlgorithmIndex

                SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index ->
                    SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.cppAlgorithmIndex

                else -> throw WrongAlgorithm(algorithm)
            }
    }
}
