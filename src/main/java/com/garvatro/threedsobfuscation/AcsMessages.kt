/*
 * Converts the SDK's challenge requests into the CReq wire shape and checks incoming CRes messages
 * into domain responses. toMessage fills a base CReq from the fields every request shares, then
 * copies in the one field that each request kind sets. toChallengeResponse first checks that the
 * three transaction ids match the request that prompted the CRes, then either ends the challenge
 * or builds the screen named by acsUiType. AcsResultMessage is the Erro shape, both read from the
 * ACS and sent back to it by ChallengeViewModel.reportError.
 */
package com.garvatro.threedsobfuscation

import com.garvatro.threeds.Application
import com.garvatro.threeds.domain.model.CancelChallengeRequest
import com.garvatro.threeds.domain.model.ChallengeCompleted
import com.garvatro.threeds.domain.model.ChallengeErrorComponent
import com.garvatro.threeds.domain.model.ChallengeErrorMessageType
import com.garvatro.threeds.domain.model.ChallengeImageUrls
import com.garvatro.threeds.domain.model.ChallengeRequest
import com.garvatro.threeds.domain.model.ChallengeResponse
import com.garvatro.threeds.domain.model.ChallengeSelectInfo
import com.garvatro.threeds.domain.model.HtmlChallengeCompleteRequest
import com.garvatro.threeds.domain.model.NativeChallengeCompleteRequest
import com.garvatro.threeds.domain.model.OobChallengeCompleteRequest
import com.garvatro.threeds.domain.model.ResendChallengeRequest
import com.garvatro.threeds.domain.model.UiChallenge
import java.util.Base64
import java.util.UUID

/** A message of the SDK-ACS protocol (EMV 3-D Secure CReq, CRes and Erro). */
sealed class AcsMessage

/**
 * The CReq as sent, with property names matching the wire fields. The optional entries default to
 * null, and each request kind fills only its own entry.
 */
data class AcsRequestMessage(
    val threeDSServerTransID: String,
    val acsTransID: String,
    val messageVersion: String,
    val sdkTransID: String,
    val sdkCounterStoA: String,
    val threeDSRequestorAppURL: String?,
    val challengeDataEntry: String? = null,
    val challengeHTMLDataEntry: String? = null,
    val challengeCancel: String? = null,
    val resendChallenge: String? = null,
    val oobContinue: String? = null,
    val whitelistingDataEntry: String? = null,
    val messageType: String = "CReq",
) : AcsMessage()

/**
 * The CRes as read. Every field is nullable because any field may be absent, and
 * toChallengeResponse decides which ones the UI type requires.
 */
data class AcsResponseMessage(
    val threeDSServerTransID: String?,
    val acsTransID: String?,
    val messageVersion: String?,
    val sdkTransID: String?,
    val acsCounterAtoS: String?,
    val acsUiType: String?,
    val challengeCompletionInd: String?,
    val transStatus: String?,
    val challengeInfoHeader: String?,
    val challengeInfoLabel: String?,
    val challengeInfoText: String?,
    val challengeInfoTextIndicator: String?,
    val challengeSelectInfo: List<ChallengeSelectInfo>?,
    val submitAuthenticationLabel: String?,
    val resendInformationLabel: String?,
    val whyInfoLabel: String?,
    val whyInfoText: String?,
    val expandInfoLabel: String?,
    val expandInfoText: String?,
    val whitelistingInfoText: String?,
    val oobContinueLabel: String?,
    val challengeAddInfo: String?,
    val issuerImage: ChallengeImageUrls?,
    val psImage: ChallengeImageUrls?,
    val acsHTML: String?,
    val acsHTMLRefresh: String?,
) : AcsMessage()

/**
 * The Erro message. It is read when the ACS reports an error and built by the SDK when it rejects
 * a CRes.
 */
data class AcsResultMessage(
    val threeDSServerTransID: String?,
    val acsTransID: String?,
    val sdkTransID: String?,
    val messageVersion: String?,
    val errorCode: String?,
    val errorComponent: String?,
    val errorDescription: String?,
    val errorDetail: String?,
    val errorMessageType: String?,
    val messageType: String = "Erro",
) : AcsMessage()

/** What the SDK found wrong with an ACS message, for the Erro message it sends back. */
class ChallengeErrorSource(
    private val code: String,
    private val description: String,
    private val detail: String,
) {
    // The component and message type are fixed: these errors are always ones the SDK found in a
    // CRes.
    fun errorComponent() = ChallengeErrorComponent.SDK
    fun errorCode() = code
    fun errorDescription() = description
    fun errorDetail() = detail
    fun errorMessageType() = ChallengeErrorMessageType.CRES
}

internal fun ChallengeRequest.toMessage(): AcsRequestMessage {
    // The counter is padded to three digits, for example 7 becomes "007". The UUID is sent in its
    // lowercase toString form.
    val message = AcsRequestMessage(
        threeDSServerTransactionId, acsTransactionId, messageVersion.value, sdkTransactionId.toString(),
        "%03d".format(sdkCounterStoA), threeDsRequestorAppURL,
    )
    // Each kind copies in its own entry; any kind not listed, such as the initial request, is sent
    // with no entry at all.
    return when (this) {
        is NativeChallengeCompleteRequest -> message.copy(challengeDataEntry = challengeDataEntry, whitelistingDataEntry = whitelistingDataEntry.toIndicator())
        is OobChallengeCompleteRequest -> message.copy(oobContinue = "Y", whitelistingDataEntry = whitelistingDataEntry.toIndicator())
        is HtmlChallengeCompleteRequest -> message.copy(challengeHTMLDataEntry = challengeHTMLDataEntry)
        is ResendChallengeRequest -> message.copy(resendChallenge = "Y")
        is CancelChallengeRequest -> message.copy(challengeCancel = "01")
        else -> message
    }
}

/**
 * URL-safe Base64 decoding. Null input or input that cannot be decoded gives null, which
 * toChallengeResponse reports as an invalid acsHTML.
 */
private fun decodeHtml(html: String?) =
    html?.let { runCatching { String(Base64.getUrlDecoder().decode(it)) }.getOrNull() }

/**
 * Null stays null, true becomes "Y" and false becomes "N".
 */
private fun Boolean?.toIndicator() = this?.let { if (it) "Y" else "N" }

/**
 * The screen or the result that a CRes carries; [MessageParseException] when it does not
 * belong to this transaction or lacks what its UI type needs.
 */
internal fun AcsResponseMessage.toChallengeResponse(request: ChallengeRequest): ChallengeResponse {
    // Throws a MessageParseException naming the offending field. Its Nothing type lets it follow
    // ?: wherever a value is required.
    fun invalid(field: String): Nothing = throw MessageParseException(Application.IdcilIvg("") + field)
    // A CRes belonging to another transaction is rejected before anything else is read. The ids
    // are compared as exact strings, the SDK id as its lowercase UUID string.
    if (acsTransID != request.acsTransactionId) invalid("acsTransID")
    if (threeDSServerTransID != request.threeDSServerTransactionId) invalid("threeDSServerTransID")
    if (sdkTransID != request.sdkTransactionId.toString()) invalid("sdkTransID")
    // The counter must parse as an Int, so "005" gives 5; a missing or non-numeric value is
    // invalid.
    val counter = acsCounterAtoS?.toIntOrNull() ?: invalid("acsCounterAtoS")
    val id = request.threeDSServerTransactionId
    val acsId = request.acsTransactionId
    val version = request.messageVersion
    val sdkId: UUID = request.sdkTransactionId
    // Completion is checked before acsUiType, so a final CRes needs only transStatus to be valid.
    if (challengeCompletionInd == "Y") {
        return ChallengeCompleted(id, acsId, version, sdkId, counter, transStatus ?: invalid("transStatus"))
    }
    // Only "Y" counts as true; null or any other value gives false.
    val textIndicator = challengeInfoTextIndicator == "Y"
    // "01" is text, "02" and "03" are select (the trailing flag is true only for "03"), "04" is
    // out-of-band and "05" is HTML; any other value is invalid. A select challenge also needs a
    // non-empty challengeSelectInfo.
    return when (acsUiType) {
        "01" -> UiChallenge.NativeUiChallenge.TextChallenge(
            id, acsId, version, sdkId, counter, issuerImage, psImage, challengeInfoHeader, challengeInfoLabel,
            challengeInfoText, textIndicator, submitAuthenticationLabel ?: invalid("submitAuthenticationLabel"),
            expandInfoLabel, expandInfoText, whitelistingInfoText, whyInfoLabel, whyInfoText, resendInformationLabel,
        )
        "02", "03" -> UiChallenge.NativeUiChallenge.SelectChallenge(
            id, acsId, version, sdkId, counter, issuerImage, psImage, challengeInfoHeader, challengeInfoLabel,
            challengeInfoText, textIndicator, submitAuthenticationLabel ?: invalid("submitAuthenticationLabel"),
            expandInfoLabel, expandInfoText, whitelistingInfoText, whyInfoLabel, whyInfoText,
            challengeSelectInfo?.takeIf { it.isNotEmpty() } ?: invalid("challengeSelectInfo"), acsUiType == "03",
        )
        "04" -> UiChallenge.NativeUiChallenge.OutOfBoundChallenge(
            id, acsId, version, sdkId, counter, issuerImage, psImage, challengeInfoHeader, challengeInfoLabel,
            challengeInfoText, textIndicator, expandInfoLabel, expandInfoText, whitelistingInfoText, whyInfoLabel,
            whyInfoText, oobContinueLabel ?: invalid("oobContinueLabel"), challengeAddInfo, false,
        )
        "05" -> UiChallenge.HtmlUiChallenge(id, acsId, version, sdkId, counter, decodeHtml(acsHTML) ?: invalid("acsHTML"), acsHTMLRefresh)
        else -> invalid("acsUiType")
    }
}
