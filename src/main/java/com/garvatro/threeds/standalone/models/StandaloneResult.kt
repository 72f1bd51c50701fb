package com.garvatro.threeds.standalone.models

/**
 * Result of a standalone 3DS operation: either a [Success] value or a [Failure] error
 */
sealed class StandaloneResult<out T, out E> {

    data class Success<T>(val value: T) : StandaloneResult<T, Nothing>()

    data class Failure<E>(val error: E) : StandaloneResult<Nothing, E>()
}
