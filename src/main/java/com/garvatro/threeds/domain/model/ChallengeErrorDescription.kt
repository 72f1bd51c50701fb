/*
 * Holds three description strings, each produced by Application.IdcilIvg when the object first
 * loads.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

/**
 * Error descriptions reported in challenge error messages.
 */
object ChallengeErrorDescription {
    @JvmField
    val DATA_ELEMENT_INVALID = Application.IdcilIvg("")

    @JvmField
    val ERROR_JWE_OBJECT_VALIDATION = Application.IdcilIvg("")

    @JvmField
    val INVALID_ENCODED_BASE64_URL = Application.IdcilIvg("")
}
