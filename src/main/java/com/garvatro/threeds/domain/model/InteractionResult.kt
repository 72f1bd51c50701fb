/*
 * Models an outcome as either Success holding a value or Failure holding an error, with accessors
 * that throw when read on the wrong variant.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

sealed class InteractionResult<out T, out E> {

    /**
     * Throws IllegalStateException through error() when this is a Failure, so check isSuccess
     * before reading it.
     */
    val successValue: T
        get() = if(this is Success) value
        else error(Application.IdcilIvg(""))

    val failureValue: E
        get() = if(this is Failure) error
        else error(Application.IdcilIvg(""))

    val isSuccess: Boolean
        get() = this is Success

    val isFailure: Boolean
        get() = this is Failure

    /**
     * Represents a successful [InteractionResult] containing [value]
     */
    data class Success<T>(val value: T) : InteractionResult<T, Nothing>()

    /**
     * Represents a failed [InteractionResult] containing [error]
     */
    data class Failure<E>(val error: E) : InteractionResult<Nothing, E>()
}
