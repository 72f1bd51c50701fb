/*
 * Holds the ACS URL and challenge HTML, and toString places an Application.IdcilIvg result before
 * each.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class ThreeDS1ChallengeResponse(val acsUrl: String, val challengeHTML: String) {
    override fun toString(): String = "${Application.IdcilIvg("")}$acsUrl${
    Application.IdcilIvg("")}$challengeHTML"
}
