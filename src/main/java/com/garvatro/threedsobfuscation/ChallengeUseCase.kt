/*
 * Checks challenge parameters before any ACS exchange. ChallengeUseCaseBuilder settles which
 * message versions are allowed. ChallengeUseCase checks the version, parses the ACS signed content
 * as a JWS and verifies it against the keys of the directory server's root certificates, then
 * reads the ACS URL and ephemeral EC key out of its payload. Every failure leaves as a
 * ChallengeParametersException, and ChallengeParametersResult is the Success/Failure wrapper that
 * ChallengeViewModel unpacks.
 */
package com.garvatro.threedsobfuscation

import com.garvatro.sessions.standalonedochallenge.models.ProcessedChallengeParameters
import com.garvatro.sessions.standalonedochallenge.models.RequestChallengeParameters
import com.garvatro.sessions.standalonedochallenge.usecase.UseCase
import com.garvatro.threeds.Application
import com.garvatro.threeds.domain.error.AuthenticationProcessErrorCodes
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory
import com.nimbusds.jose.jwk.ECKey
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.util.Base64

/**
 * Because T is covariant and Failure is typed with Nothing, one Failure fits a result of any
 * success type.
 */
sealed class ChallengeParametersResult<out T> {
    data class Success<T>(val value: T) : ChallengeParametersResult<T>()
    data class Failure(val exception: ChallengeParametersException) : ChallengeParametersResult<Nothing>()
}

class ChallengeUseCaseBuilder(
    private val sdkConfig: SdkConfig,
    private val versions: List<MessageVersion>,
    private val sessionId: String,
) {
    /**
     * An empty version list falls back to the versions in sdkConfig.
     */
    fun build() = ChallengeUseCase(versions.ifEmpty { sdkConfig.messageVersions }, sessionId)
}

/**
 * Checks the challenge parameters: a supported message version, and the ACS signed content
 * verified with the key of one of the directory server's root certificates; reads the ACS URL
 * and the ACS ephemeral key from it.
 */
class ChallengeUseCase(
    private val versions: List<MessageVersion>,
    private val sessionId: String,
) : UseCase<RequestChallengeParameters, ProcessedChallengeParameters> {

    override suspend fun execute(input: RequestChallengeParameters): ProcessedChallengeParameters {
        // Versions are matched as exact strings, so "2.2.0" must equal a MessageVersion's value;
        // the first match wins.
        val version = versions.firstOrNull { it.value == input.messageVersion }
            ?: fail(AuthenticationProcessErrorCodes.E1005_protocol_version_unsupported, input.messageVersion)
        // A parse failure becomes a ChallengeParametersException that carries the parser's
        // message.
        val signed = try {
            JWSObject.parse(input.acsSignedContent)
        } catch (exception: Exception) {
            fail(Application.IdcilIvg(""), exception.message)
        }
        // The factory picks the verifier from the header's algorithm and the key type.
        val verifiers = DefaultJWSVerifierFactory()
        // Succeeds at the first certificate whose key verifies the signature. A certificate that
        // fails to decode or parse, or a key the algorithm does not fit, counts as false for that
        // certificate only. An empty certificate list gives false.
        val verified = input.directoryServerRootCertificates.any { certificate ->
            runCatching {
                val key = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate))).publicKey
                signed.verify(verifiers.createJWSVerifier(signed.header, key))
            }.getOrDefault(false)
        }
        // A failed verification carries the session id as its message.
        if (!verified) fail(Application.IdcilIvg(""), sessionId)
        return try {
            // A missing acsURL or acsEphemPubKey makes its cast throw, and an acsEphemPubKey that
            // is not an EC JWK makes ECKey.parse throw; both end in the catch below.
            val payload = signed.payload.toJSONObject()
            @Suppress("UNCHECKED_CAST")
            ProcessedChallengeParameters(
                version, input.acsTransactionID, input.threeDSServerTransactionID,
                payload["acsURL"] as String,
                ECKey.parse(payload["acsEphemPubKey"] as Map<String, Any>).toECPublicKey(),
            )
        } catch (exception: Exception) {
            fail(Application.IdcilIvg(""), exception.message)
        }
    }

    private fun fail(code: String, message: String?): Nothing = throw ChallengeParametersException(code, message)
}
