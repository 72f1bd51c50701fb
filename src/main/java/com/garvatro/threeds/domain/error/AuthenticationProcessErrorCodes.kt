/*
 * Holds authentication-process error-code strings as constants, each computed once by
 * Application.IdcilIvg when the object is first accessed.
 */
package com.garvatro.threeds.domain.error

import com.garvatro.threeds.Application

object AuthenticationProcessErrorCodes {
    @JvmField
    val E1002_Challenge_cancelled: String = Application.IdcilIvg("")
    @JvmField
    val E1003_Challenge_timeout: String = Application.IdcilIvg("")
    @JvmField
    val E1007_concurrent_authentication_request: String = Application.IdcilIvg("")
    @JvmField
    val E1005_protocol_version_unsupported: String = Application.IdcilIvg("")
    @JvmField
    val E1010_duplicate_sdk_initialised: String = Application.IdcilIvg("")
    @JvmField
    val E1006_duplicate_authentication_request: String = Application.IdcilIvg("")
    @JvmField
    val E1011_sdk_not_initialised: String = Application.IdcilIvg("")
}
