package com.garvatro.threeds.domain.model

import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

/**
 * [ChallengeRequest] class representation for an HTML Challenge
 *
 * @property challengeHTMLDataEntry HTML challenge data entry
 */
data class HtmlChallengeCompleteRequest(
    override val threeDSServerTransactionId: String,
    override val acsTransactionId: String,
    override val messageVersion: MessageVersion,
    override val sdkTransactionId: UUID,
    override val sdkCounterStoA: Int,
    override val threeDsRequestorAppURL: String?,
    val challengeHTMLDataEntry: String
) : ChallengeRequest()
