/*
 * Tests protocol rules on the plain JVM. Challenge parameters need a supported message version and
 * a JWS signed by the key of a given DS root certificate. ACS messages are read by type through
 * the same Gson adapters ThreeDsSdk registers, and a CRes must match its transaction. Device data
 * for an EC directory server key is sealed as an ECDH-ES JWE. Keys and the self-signed root
 * certificate are made fresh for each test instance.
 */
package com.garvatro.threeds

import com.garvatro.sessions.data.mapper.KeyMapper
import com.garvatro.sessions.standalonedochallenge.data.ChallengeParametersTaskExecutor
import com.garvatro.sessions.standalonedochallenge.models.RequestChallengeParameters
import com.garvatro.threeds.data.acs.AcsChallengeSelectInfoJsonAdapter
import com.garvatro.threeds.data.acs.AcsMessageJsonAdapter
import com.garvatro.threeds.domain.model.AuthenticationChannelParameters
import com.garvatro.threeds.domain.model.ChallengeCompleted
import com.garvatro.threeds.domain.model.ChallengeSelectInfo
import com.garvatro.threeds.domain.model.InitialChallengeRequest
import com.garvatro.threedsobfuscation.AcsMessage
import com.garvatro.threedsobfuscation.AcsResponseMessage
import com.garvatro.threedsobfuscation.ChallengeParametersResult
import com.garvatro.threedsobfuscation.ChannelCrypto
import com.garvatro.threedsobfuscation.ChannelSession
import com.garvatro.threedsobfuscation.MessageParseException
import com.garvatro.threedsobfuscation.MessageVersion
import com.garvatro.threedsobfuscation.SdkConfig
import com.garvatro.threedsobfuscation.SdkInterfaceType
import com.garvatro.threedsobfuscation.toChallengeResponse
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDHDecrypter
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger
import java.util.Base64
import java.util.Date
import java.util.UUID

class ProtocolRulesTest {

    private val dsKey: RSAKey = RSAKeyGenerator(2048).generate()
    /**
     * A self-signed X.509 certificate for dsKey, with CN=DS as both issuer and subject, serial 10,
     * valid for one minute from creation and signed with SHA256withRSA, passed on as Base64 of its
     * DER encoding.
     */
    private val rootCertificate = Base64.getEncoder().encodeToString(
        JcaX509v3CertificateBuilder(X500Name("CN=DS"), BigInteger.TEN, Date(), Date(System.currentTimeMillis() + 60_000),
            X500Name("CN=DS"), dsKey.toPublicKey()).build(JcaContentSignerBuilder("SHA256withRSA").build(dsKey.toPrivateKey())).encoded
    )
    /**
     * The ACS's ephemeral key; its public half goes into the signed content and must come back out
     * as processed.acsPublicKey.
     */
    private val acsKey = ECKeyGenerator(Curve.P_256).generate()

    /**
     * Signs with PS256 a payload naming the ACS URL and the ACS's public JWK; passing any key but
     * dsKey gives content that the root certificate can't verify.
     */
    private fun signed(key: RSAKey) = JWSObject(JWSHeader(JWSAlgorithm.PS256),
        Payload(mapOf("acsURL" to "https://acs.test/1", "acsEphemPubKey" to acsKey.toPublicJWK().toJSONObject())))
        .apply { sign(RSASSASigner(key)) }.serialize()

    /**
     * Builds a request with rootCertificate as its only root under the given message version, and
     * checks it against the default SdkConfig's message versions.
     */
    private fun process(version: String, content: String) = runBlocking {
        val request = RequestChallengeParameters(version, listOf(rootCertificate), "server", "acs", "ref", content)
        ChallengeParametersTaskExecutor(request, SdkConfig(), SdkConfig().messageVersions, "session").getChallengeParametersResult()
    }

    @Test
    fun `challenge parameters need a supported version and content signed with a DS root certificate's key`() {
        val processed = (process("2.2.0", signed(dsKey)) as ChallengeParametersResult.Success).value
        assertEquals("https://acs.test/1", processed.acsUrl)
        assertEquals(acsKey.toECPublicKey().w, processed.acsPublicKey!!.w)

        // 1.0.2 isn't among the supported versions, a freshly generated RSA key doesn't match the
        // root certificate, and a plain string isn't a signed JWS, so each case fails.
        assertTrue(process("1.0.2", signed(dsKey)) is ChallengeParametersResult.Failure)
        assertTrue(process("2.2.0", signed(RSAKeyGenerator(2048).generate())) is ChallengeParametersResult.Failure)
        assertTrue(process("2.2.0", "not a signed content") is ChallengeParametersResult.Failure)
    }

    private val gson = GsonBuilder()
        .registerTypeAdapter(AcsMessage::class.java, AcsMessageJsonAdapter())
        .registerTypeAdapter(ChallengeSelectInfo::class.java, AcsChallengeSelectInfoJsonAdapter())
        .create()

    /**
     * The transaction a CRes must belong to: server and ACS ids, version 2.2.0 and a random SDK
     * transaction id that cres echoes back.
     */
    private val request = InitialChallengeRequest("server", "acs", MessageVersion("2.2.0"), UUID.randomUUID(), 0, null)

    /**
     * Splices the given fields into a CRes for the request's transaction with acsCounterAtoS 000;
     * the leading fields stay fixed, so each case varies only what it tests.
     */
    private fun cres(fields: String) = gson.fromJson(
        """{"": "CRes", "threeDSServerTransID": "server", "sdkTransID": "${request.sdkTransactionId}", "acsCounterAtoS": "000", $fields}""",
        AcsMessage::class.java,
    )

    /**
     * Passes only if parse throws an instance of expected; the message shows what was thrown, or
     * null when nothing was.
     */
    private fun assertRejected(expected: Class<out Exception>, parse: () -> Any?) {
        val failure = runCatching { parse() }.exceptionOrNull()
        assertTrue("$failure", expected.isInstance(failure))
    }

    @Test
    fun `ACS messages are read by their type and a CRes must belong to the transaction and carry its screen`() {
        val completed = (cres(""""acsTransID": "acs", "challengeCompletionInd": "Y", "transStatus": "N"""") as AcsResponseMessage)
            .toChallengeResponse(request)
        assertEquals("N", (completed as ChallengeCompleted).transactionStatus)

        // Neither of these two objects reads as an ACS message, so the adapter throws
        // MessageParseException.
        assertRejected(MessageParseException::class.java) { gson.fromJson("""{"": "Other"}""", AcsMessage::class.java) }
        assertRejected(MessageParseException::class.java) { gson.fromJson("""{"messageType": "CRes"}""", AcsMessage::class.java) }
        // A challengeSelectInfo entry holding two pairs is rejected with a JsonParseException
        // while the CRes is read.
        assertRejected(JsonParseException::class.java) { cres(""""challengeSelectInfo": [{"a": "A", "b": "B"}]""") }
        // The CRes names acsTransID other instead of the request's acs, so mapping it to a
        // challenge response fails.
        assertRejected(MessageParseException::class.java) {
            (cres(""""acsTransID": "other", "challengeCompletionInd": "Y", "transStatus": "Y"""") as AcsResponseMessage).toChallengeResponse(request)
        }
        // A CRes for an HTML screen, acsUiType 05, whose acsHTML is %%% is rejected when mapped.
        assertRejected(MessageParseException::class.java) {
            (cres(""""acsTransID": "acs", "acsUiType": "05", "acsHTML": "%%%"""") as AcsResponseMessage).toChallengeResponse(request)
        }
    }

    @Test
    fun `device data for an EC directory server key is an ECDH-ES JWE that its private key opens`() {
        val ds = ECKeyGenerator(Curve.P_256).generate()
        val session = ChannelSession("secret", "id", "1", AuthenticationChannelParameters(
            UUID.randomUUID(), UUID.randomUUID(), "ref", 5, SdkInterfaceType.BOTH, emptyList()))
        // KeyMapper takes the Base64 of the public key's standard X.509 encoding, which
        // ECPublicKey.encoded gives.
        val dsPublicKey = KeyMapper().toPublicKey(Base64.getEncoder().encodeToString(ds.toECPublicKey().encoded))
        // ChannelCrypto.encrypt with the DS key and its id gives an encrypter whose own encrypt
        // returns the compact JWE that JWEObject.parse reads.
        val jwe = JWEObject.parse(ChannelCrypto(session).encrypt(dsPublicKey, "ds-id").encrypt("""{"DV":"1.0"}"""))

        assertEquals("ECDH-ES", jwe.header.algorithm.name)
        assertEquals("ds-id", jwe.header.keyID)
        jwe.decrypt(ECDHDecrypter(ds))
        assertEquals("""{"DV":"1.0"}""", jwe.payload.toString())
    }
}
