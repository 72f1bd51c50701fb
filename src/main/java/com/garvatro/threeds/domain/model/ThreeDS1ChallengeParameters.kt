/*
 * Formats the server transaction ID for toString by prefixing it with an Application.IdcilIvg
 * result.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class ThreeDS1ChallengeParameters(val threeDsServerTransactionId: String) {
    override fun toString(): String = "${Application.IdcilIvg("")}$threeDsServerTransactionId"
}
