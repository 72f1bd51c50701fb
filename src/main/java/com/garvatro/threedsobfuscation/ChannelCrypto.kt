/*
 * Builds the encryption of one 3-D Secure transaction. prepare must run before ephemeralKeys or
 * channel is used, because both read the key pair it generates, and reset drops that pair again.
 * encrypt returns an Encryptor that seals device data to the directory server's public key.
 * channel runs ECDH between the SDK's private key and the ACS's public key and derives the single
 * AES key an AcsChannel uses to seal requests and open responses. ChannelDataFunction passes the
 * public JWK and the encryptor to a builder.
 */
package com.garvatro.threedsobfuscation

import com.garvatro.threeds.domain.model.ChannelDataBuilder
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.crypto.impl.ConcatKDF
import com.nimbusds.jose.crypto.impl.ECDH
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import javax.crypto.SecretKey

fun interface Encryptor {
    fun encrypt(plainText: String): String
}

/** The SDK's ephemeral EC P-256 key pair of one transaction. */
class EphemeralKeys(val keyPair: ECKey) {
    fun exportPublicKey(): String = keyPair.toPublicJWK().toJSONString()
}

/**
 * The cryptography of one transaction: the device data to the directory server, and the
 * CReq/CRes channel to the ACS.
 */
class ChannelCrypto(private val session: ChannelSession) {

    /**
     * Null until prepare runs, and null again after reset.
     */
    private var keys: EphemeralKeys? = null

    /**
     * Throws IllegalStateException when read while keys is null, that is before prepare or after
     * reset.
     */
    val ephemeralKeys: EphemeralKeys
        get() = checkNotNull(keys)

    fun prepare() {
        keys = EphemeralKeys(ECKeyGenerator(Curve.P_256).generate())
    }

    fun reset() {
        keys = null
    }

    /** Encrypts to the directory server's RSA or EC key as a JWE compact string, kid [dsId]. */
    fun encrypt(dsPublicKey: PublicKey, dsId: String): Encryptor = Encryptor { plainText ->
        val (header, encrypter) = when (dsPublicKey) {
            is RSAPublicKey -> JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM) to RSAEncrypter(dsPublicKey)
            is ECPublicKey -> JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A128CBC_HS256) to ECDHEncrypter(dsPublicKey)
            else -> throw InvalidInputException("", dsPublicKey.algorithm)
        }
        // The kid is added only after the algorithm is chosen; the JWE is encrypted in place, then
        // serialized to the compact form of five dot-separated parts.
        JWEObject(header.keyID(dsId).build(), Payload(plainText)).apply { encrypt(encrypter) }.serialize()
    }

    /** The CReq/CRes channel keyed by ECDH with the ACS's ephemeral key and Concat KDF. */
    fun channel(acsPublicKey: ECPublicKey, acsTransactionId: String): AcsChannel {
        // Reads ephemeralKeys, so channel fails before prepare; the result is the raw ECDH shared
        // secret.
        val shared = ECDH.deriveSharedSecret(acsPublicKey, ephemeralKeys.keyPair.toECPrivateKey(), null)
        // Concat KDF over SHA-256 yields a 256-bit key in one hash round; the party V info carries
        // the SDK reference number from the session, and the key length 256 is repeated as the
        // supplied public info.
        val key = ConcatKDF("SHA-256").deriveKey(
            shared, 256,
            ConcatKDF.encodeDataWithLength(ByteArray(0)),
            ConcatKDF.encodeDataWithLength(ByteArray(0)),
            ConcatKDF.encodeDataWithLength(session.channelParameters.sdkReferenceNumber.toByteArray()),
            ConcatKDF.encodeIntData(256),
            ConcatKDF.encodeNoData(),
        )
        return AcsChannel(key, acsTransactionId)
    }
}

/** JWE compact, alg dir, enc A128CBC-HS256, kid the ACS transaction id. */
class AcsChannel(private val key: SecretKey, private val acsTransactionId: String) {

    /**
     * Each call builds a fresh JWE under the same key, with the ACS transaction id as the kid.
     */
    fun encrypt(json: String): String =
        JWEObject(JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256).keyID(acsTransactionId).build(), Payload(json))
            .apply { encrypt(DirectEncrypter(key)) }.serialize()

    /**
     * Throws when jwe is not a compact JWE or its tag does not verify under this key, so an
     * altered response gives no payload.
     */
    fun decrypt(jwe: String): String = JWEObject.parse(jwe).apply { decrypt(DirectDecrypter(key)) }.payload.toString()
}

/** Gives the builder the SDK's public key and the device data's encryptor. */
internal class ChannelDataFunction(private val builder: ChannelDataBuilder?) {
    operator fun invoke(publicKeyJwk: String, encryptor: Encryptor) {
        // Does nothing when the builder is null; the builder returned by the chain is discarded.
        builder?.withPublicKeyJWK(publicKeyJwk)?.withEncryptor(encryptor)
    }
}
