/*
 * Adds optional entered challenge data and a settable whitelisting flag to the fields
 * ChallengeRequest declares.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

data class NativeChallengeCompleteRequest(
    override val threeDSServerTransactionId: String,
    override val acsTransactionId: String,
    override val messageVersion: MessageVersion,
    override val sdkTransactionId: UUID,
    override val sdkCounterStoA: Int,
    override val threeDsRequestorAppURL: String?,
    val challengeDataEntry: String?,
    var whitelistingDataEntry: Boolean? = null
) : ChallengeRequest()
