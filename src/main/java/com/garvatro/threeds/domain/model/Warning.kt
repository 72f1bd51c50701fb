/*
 * Defines a closed set of seven singleton warnings, each with a fixed id, message and severity.
 * Callers compare or match on the objects themselves rather than create new instances.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

/**
 * Being sealed lets a when over Warning cover every subtype without an else branch.
 */
sealed class Warning(val id: String, val message: String, val severity: Severity) {

    object DeviceRooted : Warning(Application.IdcilIvg(""),
        Application.IdcilIvg(""), Severity.HIGH)

    object IntegrityTampered : Warning(Application.IdcilIvg(""),
        Application.IdcilIvg(""), Severity.HIGH)

    object EmulatorUsed : Warning(Application.IdcilIvg(""),
        Application.IdcilIvg(""), Severity.HIGH)

    /**
     * This is the only MEDIUM warning; the rest are HIGH or LOW.
     */
    object DebuggerAttached : Warning(Application.IdcilIvg(""),
        Application.IdcilIvg(""),  Severity.MEDIUM)

    object OsVersionNotSupported : Warning(Application.IdcilIvg(""),
        Application.IdcilIvg(""), Severity.HIGH)

    /**
     * Both app URL warnings are rated LOW, below all the device checks.
     */
    object AppUrlTooLong : Warning(Application.IdcilIvg(""),
        Application.IdcilIvg(""), Severity.LOW)

    object AppUrlNotValid : Warning(Application.IdcilIvg(""),
        Application.IdcilIvg(""), Severity.LOW)
}
