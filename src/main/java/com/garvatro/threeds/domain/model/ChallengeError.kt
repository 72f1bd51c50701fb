/*
 * Carries one challenge error: optional transaction identifiers and message version, plus a
 * required component, code, description and detail, and an optional message type.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threedsobfuscation.ChallengeErrorSource
import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

/**
 * As a data class, two errors with equal fields compare equal, and copy can change single fields.
 */
data class ChallengeError(
    val threeDSServerTransId: String?,
    val acsTransId: String?,
    val messageVersion: MessageVersion?,
    val sdkTransId: UUID?,
    val dsTransId: String?,
    val errorComponent: ChallengeErrorComponent,
    val errorCode: String,
    val errorDescription: String,
    val errorDetail: String,
    val errorMessageType: ChallengeErrorMessageType?
) {
    /**
     * Fills the five error fields by calling the matching accessor on errorSource once each, while
     * the identifiers and version pass through unchanged.
     */
    constructor(
        threeDSServerTransId: String?,
        acsTransId: String?,
        messageVersion: MessageVersion?,
        sdkTransId: UUID?,
        dsTransId: String?,
        errorSource: ChallengeErrorSource
    ) : this(
        threeDSServerTransId = threeDSServerTransId,
        acsTransId = acsTransId,
        messageVersion = messageVersion,
        sdkTransId = sdkTransId,
        dsTransId = dsTransId,
        errorComponent = errorSource.errorComponent(),
        errorCode = errorSource.errorCode(),
        errorDescription = errorSource.errorDescription(),
        errorDetail = errorSource.errorDetail(),
        errorMessageType = errorSource.errorMessageType()
    )
}
