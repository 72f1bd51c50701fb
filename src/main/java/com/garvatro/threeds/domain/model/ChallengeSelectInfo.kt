/*
 * Immutable pairing of a name and a value, both non-null strings.
 */
package com.garvatro.threeds.domain.model

data class ChallengeSelectInfo(
    val name: String,
    val value: String
)
