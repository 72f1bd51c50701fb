/*
 * The statuses a 3-D Secure 1 challenge can report.
 */
package com.garvatro.threeds.domain.model

enum class ThreeDS1ChallengeStatus { UNKNOWN, PENDING, ERROR, CANCELLED, EXPIRED, SUCCEEDED, AUTHENTICATED, ATTEMPTED }
