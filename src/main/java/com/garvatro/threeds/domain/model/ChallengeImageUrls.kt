/*
 * Three nullable URL strings; var fields let them change after creation.
 */
package com.garvatro.threeds.domain.model

data class ChallengeImageUrls(
    var medium: String?,
    var high: String?,
    var extraHigh: String?
)
