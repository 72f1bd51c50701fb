@file:JvmName("ThreeDS1ChallengeResultKt")

package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

fun String.toThreeDS1ChallengeStatus(): ThreeDS1ChallengeStatus =
    ThreeDS1ChallengeStatus.values().firstOrNull { it.name.equals(this, ignoreCase = true) }
        ?: ThreeDS1ChallengeStatus.UNKNOWN

// The statuses at positions 5 and 6 share one result, position 7 has its own, all others fall back
fun ThreeDS1ChallengeResult.toAuthenticationResult(): AuthenticationCompleted = when (status.ordinal) {
    5, 6 -> AuthenticationCompleted(transactionId, Application.IdcilIvg(""))
    7 -> AuthenticationCompleted(transactionId, Application.IdcilIvg(""))
    else -> AuthenticationCompleted(transactionId, Application.IdcilIvg(""))
}
