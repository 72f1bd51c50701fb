package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

/**
 * Error codes reported in challenge error messages.
 */
object ChallengeErrorCode {
    @JvmField
    val CHALLENGE_ERROR_CODE_203 = Application.IdcilIvg("")

    @JvmField
    val CHALLENGE_ERROR_CODE_101 = Application.IdcilIvg("")
}
