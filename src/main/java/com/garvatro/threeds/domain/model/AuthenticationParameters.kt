/*
 * Holds the session id, session secret and scheme, and toString joins all three with strings from
 * Application.decryptString.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class AuthenticationParameters(val sessionId: String, val sessionSecret: String, val scheme: String) {
    override fun toString() = "${Application.decryptString("")}$sessionId${Application.decryptString("")}$sessionSecret${Application.decryptString("")}$scheme"
}
