/*
 * A one-method callback for an authentication's final result; as a fun interface it can be written
 * as a Kotlin lambda.
 */
package com.garvatro.threeds

import com.garvatro.threeds.domain.model.AuthenticationResult

fun interface AuthenticationCallback {
    fun onResult(authenticationResult: AuthenticationResult)
}
