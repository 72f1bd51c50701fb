/*
 * Runs the injected use case on the stored request parameters and returns a
 * ChallengeParametersResult, so callers get a Success or Failure value instead of a thrown
 * ChallengeParametersException.
 */
package com.garvatro.sessions.standalonedochallenge.data

import com.garvatro.sessions.standalonedochallenge.models.ProcessedChallengeParameters
import com.garvatro.sessions.standalonedochallenge.models.RequestChallengeParameters
import com.garvatro.sessions.standalonedochallenge.usecase.UseCase
import com.garvatro.threedsobfuscation.ChallengeParametersException
import com.garvatro.threedsobfuscation.ChallengeParametersResult

class ChallengeParametersRepositoryImpl(
    val requestParameters: RequestChallengeParameters,
    val processUseCase: UseCase<RequestChallengeParameters, ProcessedChallengeParameters>
) {
    suspend fun getProcessedDoChallengeParameters(): ChallengeParametersResult<ProcessedChallengeParameters> {
        return try {
            // Only ChallengeParametersException becomes a Failure; any other exception type thrown
            // by execute reaches the caller unchanged.
            ChallengeParametersResult.Success(processUseCase.execute(requestParameters))
        } catch (e: ChallengeParametersException) {
            // Rewrap with the same code and message, keeping the original as cause
            ChallengeParametersResult.Failure(ChallengeParametersException(e.code, e.message, e))
        }
    }
}
