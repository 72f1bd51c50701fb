/*
 * Carries the transaction identifiers, message version, a counter and a transaction status string
 * as a ChallengeResponse, with equality taken over all six values.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

internal data class ChallengeCompleted(
    override val threeDSServerTransactionId: String,
    override val acsTransactionId: String,
    override val messageVersion: MessageVersion,
    override val sdkTransactionId: UUID,
    override val acsCounterAtoS: Int,
    val transactionStatus: String,
) : ChallengeResponse()
