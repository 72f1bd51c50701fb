package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application
import com.garvatro.threedsobfuscation.MessageVersion
import java.util.UUID

/**
 * Request that completes an out-of-band (OOB) challenge.
 *
 * @property threeDSServerTransactionId The 3DS server transaction ID associated with the request.
 * @property acsTransactionId The ACS (Access Control Server) transaction ID associated with the request.
 * @property messageVersion The message version associated with the request.
 * @property sdkTransactionId The SDK transaction ID associated with the request.
 * @property sdkCounterStoA The SDK-to-ACS counter.
 * @property threeDsRequestorAppURL The 3DS requestor app URL associated with the request.
 * @property whitelistingDataEntry The whitelisting data entry status.
 */
data class OobChallengeCompleteRequest(
  override val threeDSServerTransactionId: String,
  override val acsTransactionId: String,
  override val messageVersion: MessageVersion,
  override val sdkTransactionId: UUID,
  override val sdkCounterStoA: Int,
  override val threeDsRequestorAppURL: String?,
  var whitelistingDataEntry: Boolean? = null
) : ChallengeRequest() {

  override fun toString(): String {
    return Application.IdcilIvg("") +
      threeDSServerTransactionId +
      Application.IdcilIvg("") +
      acsTransactionId +
      Application.IdcilIvg("") +
      messageVersion +
      Application.IdcilIvg("") +
      sdkTransactionId +
      Application.IdcilIvg("") +
      sdkCounterStoA +
      Application.IdcilIvg("") +
      threeDsRequestorAppURL +
      Application.IdcilIvg("") +
      whitelistingDataEntry + ""
  }
}
