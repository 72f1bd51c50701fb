/*
 * The public contract of a standalone transaction: get its authentication request parameters, run
 * the challenge on an activity with the outcome sent to a callback, and close it. A generic
 * one-way Mapper sits alongside.
 */
package com.garvatro.threeds.standalone.api

import android.app.Activity
import com.garvatro.threeds.AuthenticationCallback
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.standalone.dochallenge.models.ChallengeParameters
import com.garvatro.threeds.standalone.models.AuthenticationRequestParameters
import com.garvatro.threeds.standalone.models.StandaloneResult

interface Transaction {
    /**
     * The outcome comes back as a StandaloneResult holding either the parameters or an
     * AuthenticationError.
     */
    fun getAuthenticationRequestParameters(): StandaloneResult<AuthenticationRequestParameters, AuthenticationError>

    fun doChallenge(activity: Activity, challengeParameters: ChallengeParameters, callback: AuthenticationCallback)

    fun close()
}

fun interface Mapper<I, O> {
    fun map(input: I): O
}
