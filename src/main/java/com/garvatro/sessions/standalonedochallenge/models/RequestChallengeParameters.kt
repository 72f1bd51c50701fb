/*
 * Immutable input for challenge processing: message version, directory server root certificates,
 * transaction ids, ACS reference number and signed content.
 */
package com.garvatro.sessions.standalonedochallenge.models

import com.garvatro.threeds.Application

data class RequestChallengeParameters(
    val messageVersion: String,
    val directoryServerRootCertificates: List<String>,
    val threeDSServerTransactionID: String,
    val acsTransactionID: String,
    val acsRefNumber: String,
    val acsSignedContent: String
) {
    /**
     * Replaces the data-class toString. A value returned by Application.IdcilIvg comes before each
     * field, and the certificate list is printed with List.toString.
     */
    override fun toString(): String {
        return Application.IdcilIvg("") +
            messageVersion +
            Application.IdcilIvg("") +
            directoryServerRootCertificates +
            Application.IdcilIvg("") +
            threeDSServerTransactionID +
            Application.IdcilIvg("") +
            acsTransactionID +
            Application.IdcilIvg("") +
            acsRefNumber +
            Application.IdcilIvg("") +
            acsSignedContent + ""
    }
}
