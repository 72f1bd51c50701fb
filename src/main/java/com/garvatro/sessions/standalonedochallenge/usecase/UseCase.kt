/*
 * A suspending operation from one input to one output; ChallengeUseCase implements it for
 * challenge parameters.
 */
package com.garvatro.sessions.standalonedochallenge.usecase

fun interface UseCase<I, O> {
    suspend fun execute(input: I): O
}
