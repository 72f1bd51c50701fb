/*
 * Groups a challenge's transaction identifiers, message version and sdkCounterStoA; only the
 * requestor app URL and dsTransactionId may be null.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

data class ChallengeParameters(
    val threeDsServerTransactionId: String,
    val acsTransactionId: String,
    val messageVersion: MessageVersion,
    val sdkTransactionId: UUID,
    val sdkCounterStoA: Int,
    val threeDsRequestorAppURL: String?,
    val dsTransactionId: String?
)
