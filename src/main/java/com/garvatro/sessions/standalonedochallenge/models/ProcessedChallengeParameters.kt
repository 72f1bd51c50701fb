/*
 * Mutable holder for processed challenge data, where the ACS URL and public key default to null
 * when not given.
 */
package com.garvatro.sessions.standalonedochallenge.models

import com.garvatro.threedsobfuscation.MessageVersion
import java.security.interfaces.ECPublicKey

class ProcessedChallengeParameters(
    var protocolVersion: MessageVersion,
    var acsTransactionId: String,
    var threeDsServerTransactionId: String,
    var acsUrl: String? = null,
    var acsPublicKey: ECPublicKey? = null
)
