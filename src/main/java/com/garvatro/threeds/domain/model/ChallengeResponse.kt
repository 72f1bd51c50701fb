/*
 * Sealed base type whose subclasses must each provide the transaction identifiers, message version
 * and acsCounterAtoS, none of them nullable.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

sealed class ChallengeResponse {

    abstract val threeDSServerTransactionId: String
    abstract val acsTransactionId: String
    abstract val messageVersion: MessageVersion
    abstract val sdkTransactionId: UUID
    abstract val acsCounterAtoS: Int
}
