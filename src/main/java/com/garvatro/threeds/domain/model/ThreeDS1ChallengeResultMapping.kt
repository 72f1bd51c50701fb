/*
 * Maps raw status text to ThreeDS1ChallengeStatus, and challenge results to
 * AuthenticationCompleted carrying the same transaction ID. Java callers reach both functions
 * through ThreeDS1ChallengeResultKt.
 */
@file:JvmName("ThreeDS1ChallengeResultKt")

package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

/**
 * Matches on the enum constant name, ignoring case, so "succeeded" gives SUCCEEDED; blank or
 * unknown text gives UNKNOWN.
 */
fun String.toThreeDS1ChallengeStatus(): ThreeDS1ChallengeStatus =
    ThreeDS1ChallengeStatus.values().firstOrNull { it.name.equals(this, ignoreCase = true) }
        ?: ThreeDS1ChallengeStatus.UNKNOWN

// Succeeded and authenticated share one result, attempted has its own, all others fall back
fun ThreeDS1ChallengeResult.toAuthenticationResult(): AuthenticationCompleted = when (status) {
    ThreeDS1ChallengeStatus.SUCCEEDED, ThreeDS1ChallengeStatus.AUTHENTICATED -> AuthenticationCompleted(transactionId, Application.IdcilIvg(""))
    ThreeDS1ChallengeStatus.ATTEMPTED -> AuthenticationCompleted(transactionId, Application.IdcilIvg(""))
    else -> AuthenticationCompleted(transactionId, Application.IdcilIvg(""))
}
