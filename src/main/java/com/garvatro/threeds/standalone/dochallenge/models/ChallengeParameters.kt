package com.garvatro.threeds.standalone.dochallenge.models

/**
 * The Standalone3DS authentication response Do Challenge parameters data model class.
 *
 * @property threeDSServerTransactionID - the 3DS Server Transaction ID.
 * @property acsTransactionID - the ACS Transaction ID.
 * @property acsRefNumber - the ACS Reference Number.
 * @property acsSignedContent - the ACS signed content.
 */
data class ChallengeParameters(
    val threeDSServerTransactionID: String,
    val acsTransactionID: String,
    val acsRefNumber: String,
    val acsSignedContent: String
)
