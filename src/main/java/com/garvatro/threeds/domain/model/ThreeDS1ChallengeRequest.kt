/*
 * Holds the fields of a 3DS1 challenge request. toString places an Application.IdcilIvg result
 * before each field value.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class ThreeDS1ChallengeRequest(val acsUrl: String?, val paReq: String?, val md: String?, val termUrl: String?) {
    /**
     * Any field that is null appears as the text "null" here, because Kotlin string templates
     * render null that way.
     */
    override fun toString(): String = "${Application.IdcilIvg("")}$acsUrl${Application.IdcilIvg("")}" +
        "$paReq${Application.IdcilIvg("")}$md${Application.IdcilIvg("")}$termUrl"
}
