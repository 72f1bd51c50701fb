package com.garvatro.threeds.domain.model

internal data class ChallengeSelectInfo(
    val name: String,
    val value: String
)
