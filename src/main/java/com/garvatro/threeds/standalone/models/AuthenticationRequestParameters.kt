package com.garvatro.threeds.standalone.models

/**
 * Authentication request parameters.
 */
class AuthenticationRequestParameters(
    val deviceData: String,
    val sdkTransactionId: String,
    val sdkAppId: String,
    val sdkReferenceNumber: String,
    val sdkEphemeralPublicKey: String,
    val messageVersion: String
)
