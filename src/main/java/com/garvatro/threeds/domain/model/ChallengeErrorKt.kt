/*
 * Top-level constants, seen from Java as static fields of ChallengeErrorKt.
 */
@file:JvmName("ChallengeErrorKt")

package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

@JvmField
val ACS_HTML_REFRESH_FIELD = Application.IdcilIvg("")

@JvmField
val ACS_HTML_FIELD = Application.IdcilIvg("")
