/*
 * Sets up challenge processing for one session. The constructor builds a ChallengeUseCase from the
 * SDK config, message versions and session id, and passes it with the request parameters to a
 * ChallengeParametersRepositoryImpl. getChallengeParametersResult then just delegates to that
 * repository.
 */
package com.garvatro.sessions.standalonedochallenge.data

import com.garvatro.sessions.standalonedochallenge.models.ProcessedChallengeParameters
import com.garvatro.sessions.standalonedochallenge.models.RequestChallengeParameters
import com.garvatro.threedsobfuscation.ChallengeParametersResult
import com.garvatro.threedsobfuscation.ChallengeUseCase
import com.garvatro.threedsobfuscation.ChallengeUseCaseBuilder
import com.garvatro.threedsobfuscation.MessageVersion
import com.garvatro.threedsobfuscation.SdkConfig

class ChallengeParametersTaskExecutor(
    requestParameters: RequestChallengeParameters,
    sdkConfig: SdkConfig,
    versions: List<MessageVersion>,
    sessionId: String
) {
    /**
     * The use case is built during construction, so an exception from ChallengeUseCaseBuilder is
     * thrown by the constructor, not by the suspend call.
     */
    val useCase: ChallengeUseCase = ChallengeUseCaseBuilder(sdkConfig, versions, sessionId).build()

    val repository: ChallengeParametersRepositoryImpl =
        ChallengeParametersRepositoryImpl(requestParameters, useCase)

    suspend fun getChallengeParametersResult(): ChallengeParametersResult<ProcessedChallengeParameters> {
        return repository.getProcessedDoChallengeParameters()
    }
}
