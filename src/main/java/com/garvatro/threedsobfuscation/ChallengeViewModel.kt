/*
 * Runs one authentication behind the challenge screen. The session flow fetches the session
 * details, starts the SDK, builds the device data encrypted to the directory server's key and
 * posts it. A returned status means no challenge is needed; otherwise the flow moves on. The
 * standalone flow takes the same inputs from TransactionState. Both flows reach challenge(), which
 * checks the ACS parameters, opens the encrypted ACS channel and loops over CReq and CRes. Each
 * screen is published on status, and the loop suspends until a UI method queues an answer or the
 * timeout passes. current holds the latest request parameters, including the SDK-to-ACS counter.
 */
package com.garvatro.threedsobfuscation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garvatro.sessions.data.mapper.KeyMapper
import com.garvatro.sessions.standalonedochallenge.data.ChallengeParametersTaskExecutor
import com.garvatro.sessions.standalonedochallenge.models.RequestChallengeParameters
import com.garvatro.threeds.Application
import com.garvatro.threeds.domain.error.AuthenticationProcessErrorCodes
import com.garvatro.threeds.domain.model.AuthenticationCompleted
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import com.garvatro.threeds.domain.model.AuthenticationResult
import com.garvatro.threeds.domain.model.CancelChallengeRequest
import com.garvatro.threeds.domain.model.ChallengeCompleted
import com.garvatro.threeds.domain.model.ChallengeError
import com.garvatro.threeds.domain.model.ChallengeErrorCode
import com.garvatro.threeds.domain.model.ChallengeErrorDescription
import com.garvatro.threeds.domain.model.ChallengeParameters
import com.garvatro.threeds.domain.model.ChallengeRequest
import com.garvatro.threeds.domain.model.ChallengeResponse
import com.garvatro.threeds.domain.model.HtmlChallengeCompleteRequest
import com.garvatro.threeds.domain.model.InitialChallengeRequest
import com.garvatro.threeds.domain.model.NativeChallengeCompleteRequest
import com.garvatro.threeds.domain.model.OobChallengeCompleteRequest
import com.garvatro.threeds.domain.model.ResendChallengeRequest
import com.garvatro.threeds.domain.model.UICustomization
import com.garvatro.threeds.domain.model.UiChallenge
import com.garvatro.threeds.standalone.api.Mapper
import com.garvatro.threeds.standalone.dochallenge.models.InternalChallengeParameters
import com.garvatro.threeds.standalone.models.ConfigParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale
import com.garvatro.threeds.standalone.dochallenge.models.ChallengeParameters as StandaloneChallengeParameters

/**
 * Overlay signals for the activity. ShowProcessing carries the scheme and whether the background
 * shows, Hide is sent once a screen is up, and Error ends the run.
 */
sealed class ChallengeEvent {
    data class ShowProcessing(val scheme: CardScheme?, val backgroundVisible: Boolean) : ChallengeEvent()
    object Hide : ChallengeEvent()
    data class Error(val error: AuthenticationError) : ChallengeEvent()
    object Idle : ChallengeEvent()
}

/**
 * The flow's state: it starts at Processing, is Challenge while awaiting the cardholder, is
 * Completed with the result, and falls to Idle after a failure.
 */
sealed class ProcessingStatus {
    object Idle : ProcessingStatus()
    object Processing : ProcessingStatus()
    data class Challenge(val challenge: UiChallenge) : ProcessingStatus()
    data class Completed(val result: AuthenticationResult) : ProcessingStatus()
}

/**
 * Runs one authentication behind the challenge screen: the session with the sessions server
 * (or the standalone transaction's parameters), then the CReq/CRes loop with the ACS.
 */
class ChallengeViewModel(
    private val sdk: ThreeDsSdk,
    private val sessionInfo: SessionInfo,
    private val transaction: TransactionState?,
) : ViewModel() {

    /**
     * Both values are copied from the SDK once, at construction.
     */
    val locale: Locale = sdk.locale
    val uiCustomization: UICustomization? = sdk.uiCustomization
    val events = MutableStateFlow<ChallengeEvent>(ChallengeEvent.Idle)
    val status = MutableStateFlow<ProcessingStatus>(ProcessingStatus.Processing)

    private val scheme = CardScheme.from(sessionInfo.scheme)
    private val client = OkHttpClient()
    /**
     * The channel is conflated, so only the latest answer is kept. A second tap before the loop
     * receives replaces the first, and trySend never has to wait for space. Each answer is a
     * builder rather than a request, so it is applied to current at send time and picks up the
     * counter as it then stands.
     */
    private val answers = Channel<(ChallengeParameters) -> ChallengeRequest>(Channel.CONFLATED)
    /**
     * The channel and acsUrl are set in challenge() before the first send. post and reportError
     * require both to be set.
     */
    private var channel: AcsChannel? = null
    private var acsUrl: String? = null

    @Volatile
    private var current: ChallengeParameters? = null
    private val flow: Job

    init {
        events.value = ChallengeEvent.ShowProcessing(scheme, true)
        // Launched in viewModelScope, so clearing the view model cancels the flow.
        flow = viewModelScope.launch(Dispatchers.IO) {
            try {
                // A non-null transaction selects the standalone flow; otherwise the session flow
                // runs.
                status.value = ProcessingStatus.Completed(if (transaction != null) standalone(transaction) else session())
            } catch (exception: CancellationException) {
                // Cancellation is rethrown, so a reset or a cleared view model is never reported
                // as an error.
                throw exception
            } catch (exception: Exception) {
                // Any other failure is logged, sets status to Idle and sends an Error event built
                // from the exception.
                EventLogger.log(Application.IdcilIvg(""), exception)
                status.value = ProcessingStatus.Idle
                events.value = ChallengeEvent.Error(exception.toAuthenticationError())
            }
        }
    }

    /** Stops the running flow. */
    fun reset() = flow.cancel()

    /** Tells the ACS that the cardholder cancelled. */
    fun cancelTransaction() {
        // Before challenge() sets current there is no ACS to tell, so nothing is sent. A failure
        // while sending the cancel is ignored.
        val parameters = current ?: return
        runCatching {
            post(CancelChallengeRequest(
                parameters.threeDsServerTransactionId, parameters.acsTransactionId, parameters.messageVersion,
                parameters.sdkTransactionId, parameters.sdkCounterStoA, parameters.threeDsRequestorAppURL,
            ))
        }
    }

    /**
     * Queues the cardholder's entry, for example "123456" for a text challenge; whitelisting is
     * sent on as a Y or N indicator, or left out when null.
     */
    fun submitData(entry: String?, whitelisting: Boolean?) = answers.trySend {
        NativeChallengeCompleteRequest(it.threeDsServerTransactionId, it.acsTransactionId, it.messageVersion,
            it.sdkTransactionId, it.sdkCounterStoA, it.threeDsRequestorAppURL, entry, whitelisting)
    }

    /**
     * Queues the out-of-band continue answer.
     */
    fun continueOob(whitelisting: Boolean?) = answers.trySend {
        OobChallengeCompleteRequest(it.threeDsServerTransactionId, it.acsTransactionId, it.messageVersion,
            it.sdkTransactionId, it.sdkCounterStoA, it.threeDsRequestorAppURL, whitelisting)
    }

    /**
     * Queues the data the HTML challenge submitted.
     */
    fun submitHtml(data: String) = answers.trySend {
        HtmlChallengeCompleteRequest(it.threeDsServerTransactionId, it.acsTransactionId, it.messageVersion,
            it.sdkTransactionId, it.sdkCounterStoA, it.threeDsRequestorAppURL, data)
    }

    /**
     * Queues a request for the ACS to resend the challenge.
     */
    fun resend() = answers.trySend {
        ResendChallengeRequest(it.threeDsServerTransactionId, it.acsTransactionId, it.messageVersion,
            it.sdkTransactionId, it.sdkCounterStoA, it.threeDsRequestorAppURL)
    }

    private suspend fun session(): AuthenticationResult {
        val url = sdk.environment.baseUrl + "/sessions/" + sessionInfo.sessionId
        val details = sdk.gson.fromJson(call(sessionRequest(url)), SessionDetails::class.java)
        sdk.start()
        val channelSession = sdk.createChannelSession(sessionInfo.sessionSecret, sessionInfo.sessionId, sessionInfo.sdkVersion)
        // prepare() runs before exportPublicKey and encrypt read from the crypto below.
        val crypto = sdk.createChannelCrypto(channelSession).apply { prepare() }
        val builder = sdk.channelDataBuilder.value.withAuthenticationParameters(channelSession.channelParameters)
        // Writes the ephemeral public key and the device data, encrypted to the directory server's
        // key and id, into the builder; it must run before build() so both are included.
        ChannelDataFunction(builder).invoke(
            crypto.ephemeralKeys.exportPublicKey(),
            crypto.encrypt(KeyMapper().toPublicKey(details.dsPublicKey), details.dsId)
        )
        val channelData = builder.build()
        val body = sdk.gson.toJson(channelData).toRequestBody(JSON)
        // The device data is posted to the session's collect-data endpoint with the session
        // secret.
        val authentication = sdk.gson.fromJson(call(sessionRequest("$url/collect-data").post(body)), SessionAuthentication::class.java)
        // A transStatus in the reply means the authentication finished without a challenge, and
        // the result carries the device data's SDK transaction id.
        authentication.transStatus?.let { return AuthenticationCompleted(channelData.sdkTransactionId.toString(), it) }
        // Missing ids and signed content become empty strings here rather than failing at this
        // point.
        val request = RequestChallengeParameters(
            details.messageVersion, details.dsRootCertificates, authentication.threeDSServerTransID.orEmpty(),
            authentication.acsTransID.orEmpty(), authentication.acsRefNumber.orEmpty(), authentication.acsSignedContent.orEmpty(),
        )
        // The session flow takes its per-screen timeout from the SDK config, in minutes.
        return challenge(request, crypto, channelSession, sdk.sdkConfig.maxTimeoutMinutes)
    }

    private suspend fun standalone(state: TransactionState): AuthenticationResult {
        // Each piece of standalone state must have been set. A missing one throws
        // IllegalStateException, which init reports as an Error event.
        val parameters = checkNotNull(state.challengeParameters)
        val config = checkNotNull(state.configParameters)
        val request = RequestChallengeParameters(
            config.messageVersion, config.directoryServerData.directoryServerRootCertificates,
            parameters.threeDSServerTransactionID, parameters.acsTransactionID, parameters.acsRefNumber, parameters.acsSignedContent,
        )
        return challenge(request, checkNotNull(state.channelCrypto), checkNotNull(state.channelSession), state.challengeTimeout)
    }

    private suspend fun challenge(
        request: RequestChallengeParameters,
        crypto: ChannelCrypto,
        channelSession: ChannelSession,
        timeoutMinutes: Int,
    ): AuthenticationResult {
        val executor = ChallengeParametersTaskExecutor(request, sdk.sdkConfig, sdk.sdkConfig.messageVersions, sessionInfo.sessionId)
        // A failed parameter check is rethrown as its ChallengeParametersException.
        val processed = when (val result = executor.getChallengeParametersResult()) {
            is ChallengeParametersResult.Success -> result.value
            is ChallengeParametersResult.Failure -> throw result.exception
        }
        // The channel encrypts to the ACS's ephemeral key for this ACS transaction; the key must
        // be present.
        channel = crypto.channel(checkNotNull(processed.acsPublicKey), processed.acsTransactionId)
        acsUrl = processed.acsUrl
        // The SDK-to-ACS counter starts at 0.
        val parameters = ChallengeParameters(
            processed.threeDsServerTransactionId, processed.acsTransactionId, processed.protocolVersion,
            channelSession.channelParameters.transactionId, 0, sdk.appUrl?.toString(), null,
        )
        // current is set only after the channel and acsUrl, so cancelTransaction cannot post
        // before they exist.
        current = parameters
        var response = send(InitialChallengeRequest(
            parameters.threeDsServerTransactionId, parameters.acsTransactionId, parameters.messageVersion,
            parameters.sdkTransactionId, parameters.sdkCounterStoA, parameters.threeDsRequestorAppURL,
        ))
        // The loop ends only by returning a completed result or by throwing.
        while (true) {
            when (response) {
                is ChallengeCompleted -> return AuthenticationCompleted(response.sdkTransactionId.toString(), response.transactionStatus)
                is UiChallenge -> {
                    status.value = ProcessingStatus.Challenge(response)
                    events.value = ChallengeEvent.Hide
                    // The wait restarts on every screen. For example, 5 minutes gives 5 × 60000 =
                    // 300000 ms; withTimeoutOrNull returns null when the time passes.
                    val answer = withTimeoutOrNull(timeoutMinutes * MILLIS_PER_MINUTE) { answers.receive() }
                    if (answer == null) {
                        // On timeout the ACS is first sent a cancel, then the flow fails with
                        // E1003.
                        cancelTransaction()
                        throw SdkException(AuthenticationProcessErrorCodes.E1003_Challenge_timeout, Application.IdcilIvg(""))
                    }
                    // Shows the overlay without its background while the next CRes is awaited.
                    events.value = ChallengeEvent.ShowProcessing(scheme, false)
                    // The answer is applied to current, which post() has already advanced, so the
                    // counters run 0 for the initial request, 1 for the first answer, and so on.
                    response = send(answer(checkNotNull(current)))
                }
            }
        }
    }

    /** Sends a CReq and reads the ACS's answer; a CRes that can't be read is reported to the ACS. */
    private fun send(request: ChallengeRequest): ChallengeResponse {
        // post throws SdkException on a non-2xx reply, and that failure ends the flow.
        val reply = post(request)
        val message = try {
            // A reply starting with "{" is read as plain JSON; anything else is decrypted through
            // the channel first.
            sdk.gson.fromJson(if (reply.trimStart().startsWith("{")) reply else checkNotNull(channel).decrypt(reply), AcsMessage::class.java)
        } catch (exception: Exception) {
            // A reply that cannot be decrypted or parsed is reported to the ACS in an Erro, and a
            // MessageParseException is thrown.
            reportError(request, ChallengeErrorDescription.ERROR_JWE_OBJECT_VALIDATION, exception)
        }
        return when (message) {
            is AcsResponseMessage -> try {
                // A CRes that fails the checks in toChallengeResponse is reported as an invalid
                // data element.
                message.toChallengeResponse(request)
            } catch (exception: MessageParseException) {
                reportError(request, ChallengeErrorDescription.DATA_ELEMENT_INVALID, exception)
            }
            is AcsResultMessage -> throw SdkException(message.errorCode.orEmpty(), message.errorDescription, type = AuthenticationErrorType.ProtocolError)
            else -> reportError(request, ChallengeErrorDescription.DATA_ELEMENT_INVALID, MessageParseException(message?.toString()))
        }
    }

    private fun post(request: ChallengeRequest): String {
        // The counter is advanced before the HTTP call, so a call that fails still uses up its
        // number. For example, a request with counter 2 leaves current at 3.
        val body = checkNotNull(channel).encrypt(sdk.gson.toJson(request.toMessage()))
        current = current?.copy(sdkCounterStoA = request.sdkCounterStoA + 1)
        return call(Request.Builder().url(checkNotNull(acsUrl)).post(body.toRequestBody(JOSE)))
    }

    /**
     * Builds a ChallengeError with code 203 and the SDK as the source, converts it into an Erro
     * message, and always throws afterwards.
     */
    private fun reportError(request: ChallengeRequest, description: String, cause: Exception): Nothing {
        val error = ChallengeError(
            request.threeDSServerTransactionId, request.acsTransactionId, request.messageVersion, request.sdkTransactionId, null,
            ChallengeErrorSource(ChallengeErrorCode.CHALLENGE_ERROR_CODE_203, description, cause.message.orEmpty()),
        )
        val message = AcsResultMessage(
            error.threeDSServerTransId, error.acsTransId, error.sdkTransId?.toString(), error.messageVersion?.value,
            error.errorCode, error.errorComponent.value, error.errorDescription, error.errorDetail, error.errorMessageType?.value,
        )
        // The Erro is sent as plain JSON, unencrypted. Its own failure is ignored, so the original
        // error is the one thrown.
        runCatching { call(Request.Builder().url(checkNotNull(acsUrl)).post(sdk.gson.toJson(message).toRequestBody(JSON))) }
        throw MessageParseException(description, cause)
    }

    /** A request to the sessions server, the only one that gets the session's secret. */
    private fun sessionRequest(url: String) = Request.Builder().url(url).header("Authorization", "Bearer " + sessionInfo.sessionSecret)

    /**
     * The body is read whatever the status; a null body reads as "". The response is closed by
     * use.
     */
    private fun call(request: Request.Builder): String =
        client.newCall(request.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx reply throws with the HTTP code as a string and the body as the message.
            if (!response.isSuccessful) throw SdkException(response.code.toString(), body)
            body
        }

    /**
     * The session details as returned by the sessions server.
     */
    private class SessionDetails(
        val scheme: String,
        val messageVersion: String,
        val dsId: String,
        val dsPublicKey: String,
        val dsRootCertificates: List<String>,
    )

    /**
     * The collect-data reply. A present transStatus means no challenge follows.
     */
    private class SessionAuthentication(
        val transStatus: String?,
        val threeDSServerTransID: String?,
        val acsTransID: String?,
        val acsRefNumber: String?,
        val acsSignedContent: String?,
    )

    private companion object {
        val JSON = "application/json".toMediaType()
        val JOSE = "application/jose".toMediaType()
        const val MILLIS_PER_MINUTE = 60_000L
    }
}

/** The view-model factory of the session flow. */
class ConfigFactory(private val sessionInfo: SessionInfo) : ViewModelProvider.Factory {
    /**
     * Uses the SDK core held by the session manager, which must be set, and passes no transaction,
     * so init runs the session flow. Asking for any other class fails the cast.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.cast(ChallengeViewModel(checkNotNull(ThreeDsSessionState.getManager().core), sessionInfo, null))!!
}

/** The standalone transaction's state; the view-model factory of its challenge. */
object TransactionState : ViewModelProvider.Factory {

    /**
     * Returns this same shared object, not a fresh state.
     */
    val INITIAL: TransactionState
        get() = this

    /**
     * These are process-wide mutable fields. threeDsSdk and sessionInfo must be set before create;
     * the others must be set before the standalone flow reads them.
     */
    var threeDsSdk: ThreeDsSdk? = null
    var sessionInfo: SessionInfo? = null
    /**
     * In minutes; standalone() passes it to the challenge loop as the per-screen answer timeout.
     */
    var challengeTimeout: Int = -1
    var channelSession: ChannelSession? = null
    var channelCrypto: ChannelCrypto? = null
    var configParameters: ConfigParameters? = null
    var challengeParameters: InternalChallengeParameters? = null

    fun attachSdk(sdk: ThreeDsSdk?) {
        threeDsSdk = sdk
    }

    /**
     * Passes itself as the transaction, which makes init run the standalone flow.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.cast(ChallengeViewModel(checkNotNull(threeDsSdk), checkNotNull(sessionInfo), this))!!
}

/**
 * Copies the four challenge fields from the public parameters into the internal model.
 */
class TransactionFactory : Mapper<StandaloneChallengeParameters, InternalChallengeParameters> {
    override fun map(input: StandaloneChallengeParameters) = InternalChallengeParameters(
        input.threeDSServerTransactionID, input.acsTransactionID, input.acsRefNumber, input.acsSignedContent,
    )
}
