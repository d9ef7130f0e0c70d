// Stands in for the server's certificate authority: the environment CAs' keys, the service and co-signer certificates.
package com.simple.ncw.server

import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.openssl.PEMParser
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.spongycastle.pkcs.PKCS10CertificationRequest
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import java.io.File
import java.io.StringReader
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date

private val provider = BouncyCastleProvider()

/** A certificate and, when the server holds it, its private key. */
class Identity(val cert: X509Certificate, private val key: PrivateKey? = null) {
    val pem: String get() = cert.encoded.pem("CERTIFICATE")

    /** RSA-SHA256 PKCS#1 v1.5, as the SDK verifies. */
    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }

    fun verify(data: ByteArray, signature: ByteArray): Boolean = runCatching {
        Signature.getInstance("SHA256withRSA").run { initVerify(cert.publicKey); update(data); verify(signature) }
    }.getOrDefault(false)
}

/** A CA: its certificate (the file the SDK trusts) and its private key. */
class Ca(certFile: File, keyFile: File) {
    val identity = Identity(
        CertificateFactory.getInstance("X.509").generateCertificate(certFile.inputStream()) as X509Certificate
    )
    private val key: PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(
        PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
            keyFile.readLines().dropWhile { !it.startsWith("-----BEGIN") }.filter { !it.startsWith("-----") }.joinToString("")
        ))
    )

    fun issue(subject: String, publicKey: PublicKey): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name.getInstance(identity.cert.subjectX500Principal.encoded), BigInteger(64, SecureRandom()),
            Date(now - DAY), Date(now + 365 * DAY), X500Name(subject), publicKey
        )
        return JcaX509CertificateConverter().setProvider(provider)
            .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build(key)))
    }

    /** A new RSA key and its certificate. */
    fun issueNew(subject: String): Identity {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        return Identity(issue(subject, pair.public), pair.private)
    }

    /** The certificate of a PKCS#10 request (PEM) whose signature holds; null otherwise. */
    fun issueFromCsr(csrPem: String): Identity? = runCatching {
        val csr = PEMParser(StringReader(csrPem)).readObject() as PKCS10CertificationRequest
        val publicKey = JcaPKCS10CertificationRequest(csr).setProvider(provider).publicKey
        if (!csr.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(provider).build(publicKey))) return null
        Identity(issue(csr.subject.toString(), publicKey))
    }.getOrNull()

    private companion object {
        const val DAY = 86_400_000L
    }
}

/**
 * The server's keys for one environment: its two CAs (files from the assets and stubs/server/ca),
 * the five service certificates and the co-signer's, issued by the trusted CA at startup.
 */
class Pki(env: String, root: File = File(".")) {
    val trusted = Ca(File(root, "src/main/assets/environments/$env/ca_trusted.txt"), File(root, "stubs/server/ca/$env/ca_trusted.key"))
    val untrusted = Ca(File(root, "src/main/assets/environments/$env/ca_untrusted.txt"), File(root, "stubs/server/ca/$env/ca_untrusted.key"))
    /** By CertificateType id: zs, ss, ps, nckms, ncw. */
    val services: Map<String, Identity> = SERVICES.associateWith { trusted.issueNew("O=Pritelio NCW,CN=$it $env") }
    /** The co-signer's; set before the first request to play a co-signer of another CA. */
    var cosigner: Identity = trusted.issueNew("O=Pritelio NCW,CN=cosigner $env")

    companion object {
        val SERVICES = listOf("zs", "ss", "ps", "nckms", "ncw")
    }
}

fun ByteArray.pem(type: String): String =
    "-----BEGIN $type-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(this) + "\n-----END $type-----\n"

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
