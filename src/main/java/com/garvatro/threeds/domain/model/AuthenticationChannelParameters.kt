/*
 * Carries the identifiers, timeout and interface settings that describe an authentication channel,
 * all read-only after construction.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application
import com.garvatro.threedsobfuscation.SdkInterfaceType
import com.garvatro.threedsobfuscation.SdkUiElement
import java.util.UUID

data class AuthenticationChannelParameters(
    val transactionId: UUID,
    val sdkAppId: UUID,
    val sdkReferenceNumber: String,
    val maxTimeoutMinutes: Int,
    val sdkInterfaceType: SdkInterfaceType,
    val sdkUiElements: List<SdkUiElement>
) {
    /**
     * Replaces the data-class text with Application.IdcilIvg pieces interleaved with every field
     * in declaration order, and sdkUiElements renders through the List's own toString.
     */
    override fun toString() = Application.IdcilIvg("") + transactionId + Application.IdcilIvg("") + sdkAppId + Application.IdcilIvg(
            "") + sdkReferenceNumber + Application.IdcilIvg("") + maxTimeoutMinutes + Application.IdcilIvg(
            "") + sdkInterfaceType + Application.IdcilIvg("") + sdkUiElements + ""
}
