/*
 * Three severity levels, ordered from HIGH to LOW.
 */
package com.garvatro.threeds.domain.model

enum class Severity { HIGH, MEDIUM, LOW }
