package com.pritelio.client.mpcwrapper

import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder

private const val PRIVATE_KEY = "PRIVATE KEY"
private const val PUBLIC_KEY = "PUBLIC KEY"
private const val CERTIFICATE = "CERTIFICATE"

/** Wraps DER bytes in a PEM armor of the given type, Base64 in 64-character lines. */
private fun ByteArray.toPem(type: String): String =
    "-----BEGIN $type-----\n" +
        Base64.encodeToString(this, Base64.NO_WRAP).chunked(64).joinToString("\n") +
        "\n-----END $type-----\n"

/** Removes the PEM armor lines and white space and decodes the Base64 body. */
private fun String.fromPem(): ByteArray =
    Base64.decode(replace(Regex("-----(BEGIN|END) [A-Z ]+-----|\\s"), ""), Base64.DEFAULT)

/** PKCS#8 private key DER to a "PRIVATE KEY" PEM. */
fun ByteArray.toPem(): String = toPem(PRIVATE_KEY)

/** "PRIVATE KEY" PEM to PKCS#8 DER. */
fun String.fromPrivateKeyPem(): ByteArray = fromPem()

/** X.509 SubjectPublicKeyInfo DER to a "PUBLIC KEY" PEM. */
fun ByteArray.toPemPublicKey(): String = toPem(PUBLIC_KEY)

/** Certificate DER to a "CERTIFICATE" PEM. */
fun ByteArray.toCertificate(): String = toPem(CERTIFICATE)

/** "CERTIFICATE" PEM to certificate DER. */
fun String.fromCertificate(): ByteArray = fromPem()

/** Certificate PEM to its DER, the form that the certificate key stores import. */
fun pemToPublicKey(pem: String): ByteArray = pem.toByteArray().toX509Certificate().encoded

/** PEM or DER bytes of an X.509 certificate. */
fun ByteArray.toX509Certificate(): X509Certificate =
    CertificateFactory.getInstance("X.509").generateCertificate(inputStream()) as X509Certificate

/** X.509 SubjectPublicKeyInfo DER of an RSA key. */
fun ByteArray.toPublicKey(): PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(this))

/** PKCS#8 DER of an RSA key. */
fun ByteArray.toPrivateKey(): PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(this))

/**
 * A self-signed X.509 v3 certificate for this pair with subject and issuer CN=[commonName], valid
 * from now for [VALIDITY_DAYS] days; null when it can't be built.
 */
fun KeyPair.toSelfSignedCertificate(commonName: String, sigAlg: String): X509Certificate? = runCatching {
    val provider = BouncyCastleProvider()
    val name = X500Name("CN=$commonName")
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(
        name, BigInteger.valueOf(now), Date(now), Date(now + VALIDITY_DAYS * 86_400_000L), name, public
    )
    val signer = JcaContentSignerBuilder(sigAlg).setProvider(provider).build(private)
    JcaX509CertificateConverter().setProvider(provider).getCertificate(builder.build(signer))
}.getOrNull()

private const val VALIDITY_DAYS = 3650
