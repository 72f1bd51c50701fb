package com.garvatro.threeds.standalone.api

import com.garvatro.threeds.domain.model.AuthenticationChannelParameters
import com.garvatro.threeds.standalone.dochallenge.models.InternalChallengeParameters
import com.garvatro.threeds.standalone.models.ConfigParameters
import com.garvatro.threedsobfuscation.ChannelCrypto
import com.garvatro.threedsobfuscation.SessionInfo

interface StandaloneAuthenticationDetails {

    /**
     * Gets the authentication channel parameters.
     */
    val authenticationChannelParameters: AuthenticationChannelParameters

    /**
     * Gets the SDK Transaction ID.
     */
    val sdkTransactionId: String

    /**
     * Gets the authentication security provider.
     */
    val authenticationSecurityProvider: ChannelCrypto

    /**
     * Initialises the standalone three DS authentication details.
     *
     * @param sessionInfo [SessionInfo].
     */
    fun initialise(sessionInfo: SessionInfo)

    /**
     * Resets the authentication details.
     */
    fun reset()

    /**
     * Sets three DS session parameters.
     *
     * @param configParameters [ConfigParameters].
     */
    fun setConfigParameters(configParameters: ConfigParameters)

    /**
     * Sets the Internal Challenge Parameters to be used during challenge.
     *
     * @param internalChallengeParameters [InternalChallengeParameters].
     */
    fun setInternalChallengeParameters(internalChallengeParameters: InternalChallengeParameters)

    /**
     * Sets the time out value for the session.
     *
     * @param timeoutPeriodMinutes - the timeout period value in minutes.
     */
    fun setTimeOut(timeoutPeriodMinutes: Int)
}
