/*
 * Maps SDK failures onto AuthenticationError values for the merchant. A failure is either already
 * an SdkException carrying its code and error type, or toSdkException wraps it. The wrapper turns
 * I/O failures into connectivity errors and everything else into process errors.
 * toAuthenticationError then copies the type, code and message. ColorResolver exposes the same
 * mapping and also resolves color resources.
 */
package com.garvatro.threedsobfuscation

import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.garvatro.threeds.Application
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import java.io.IOException

/**
 * An error of the SDK: its [code] and the [type] of the [AuthenticationError] that reports it.
 */
open class SdkException(
    val code: String,
    message: String?,
    cause: Throwable? = null,
    val type: AuthenticationErrorType = AuthenticationErrorType.AuthenticationProcessError,
) : Exception(message, cause)

class InvalidInputException(code: String, message: String?) : SdkException(code, message)

class ThreeDS2Exception(code: String, message: String?) : SdkException(code, message)

/** Wraps any other failure; an I/O failure is a connectivity error. */
class WrappedException(code: String, cause: Throwable) : SdkException(
    code, cause.message, cause,
    if (cause is IOException) AuthenticationErrorType.ConnectivityError else AuthenticationErrorType.AuthenticationProcessError
)

/**
 * Always reported as a protocol error, whatever its message or cause.
 */
class MessageParseException(message: String?, cause: Throwable? = null) :
    SdkException(Application.IdcilIvg(""), message, cause, AuthenticationErrorType.ProtocolError)

class ChallengeParametersException(code: String, message: String?, cause: Throwable? = null) :
    SdkException(code, message, cause)

/**
 * An SdkException is returned as it is, keeping its code and type; a SocketTimeoutException is an
 * IOException, so it becomes a WrappedException of type ConnectivityError.
 */
fun Throwable.toSdkException(): SdkException = this as? SdkException ?: WrappedException(Application.IdcilIvg(""), this)

fun Throwable.toAuthenticationError(): AuthenticationError =
    toSdkException().let { AuthenticationError(it.type, it.code, it.message) }

object ColorResolver {

    @JvmStatic
    fun resolve(exception: Exception): AuthenticationError = exception.toAuthenticationError()

    /**
     * Resolves the color through the view's context, so it follows that context's theme and
     * configuration.
     */
    @JvmStatic
    fun resolveColor(view: View, @ColorRes colorRes: Int): Int = ContextCompat.getColor(view.context, colorRes)
}
