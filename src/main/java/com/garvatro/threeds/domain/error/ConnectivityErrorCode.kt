/*
 * Groups connectivity error-code strings, each computed by Application.IdcilIvg on first access
 * and exposed to Java as a plain static field.
 */
package com.garvatro.threeds.domain.error

import com.garvatro.threeds.Application

object ConnectivityErrorCode {
    @JvmField
    val E2006_certificate_transparency_checks_failed: String = Application.IdcilIvg("")
    @JvmField
    val E2002_connection_timeout: String = Application.IdcilIvg("")
    @JvmField
    val E2001_connection_failed: String = Application.IdcilIvg("")
}
