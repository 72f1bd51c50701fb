/*
 * Pairs a transaction ID with its challenge status, and toString places an Application.IdcilIvg
 * result before each.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class ThreeDS1ChallengeResult(val transactionId: String, val status: ThreeDS1ChallengeStatus) {
    override fun toString(): String = "${Application.IdcilIvg("")
    }$transactionId${Application.IdcilIvg("")
        }$status"
}
