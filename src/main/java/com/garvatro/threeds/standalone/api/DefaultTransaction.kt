/*
 * Runs one standalone 3DS authentication. The constructor builds and starts a ThreeDsSdk when the
 * configuration has a context, starts background readiness logging and prepares the session
 * description. The first call to getAuthenticationRequestParameters checks readiness, fills the
 * shared transactionState with the session, channel session and channel crypto, then encrypts data
 * for the directory server into AuthenticationRequestParameters. doChallenge checks readiness
 * again and launches Checkout3DSActivity with the session and the mapped challenge parameters.
 * Errors are logged and then returned as a Failure or passed to the callback, and close clears the
 * transaction state.
 */
package com.garvatro.threeds.standalone.api

import android.app.Activity
import android.content.Intent
import androidx.core.app.ActivityOptionsCompat
import com.garvatro.eventlogger.CheckoutEventLoggerExtensions
import com.garvatro.eventlogger.domain.model.MonitoringLevel
import com.garvatro.sessions.data.mapper.KeyMapper
import com.garvatro.threeds.Application
import com.garvatro.threeds.AuthenticationCallback
import com.garvatro.threeds.Environment
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import com.garvatro.threeds.domain.model.ChannelDataBuilder
import com.garvatro.threeds.standalone.dochallenge.models.ChallengeParameters
import com.garvatro.threeds.standalone.dochallenge.models.InternalChallengeParameters
import com.garvatro.threeds.standalone.models.AuthenticationRequestParameters
import com.garvatro.threeds.standalone.models.StandaloneResult
import com.garvatro.threeds.standalone.models.ThreeDS2ServiceConfiguration
import com.garvatro.threeds.ui.Checkout3DSActivity
import com.garvatro.threedsobfuscation.ChallengeCallback
import com.garvatro.threedsobfuscation.ChallengeListener
import com.garvatro.threedsobfuscation.ChannelData
import com.garvatro.threedsobfuscation.ChannelDataFunction
import com.garvatro.threedsobfuscation.EventLogger
import com.garvatro.threedsobfuscation.InvalidInputException
import com.garvatro.threedsobfuscation.LogCategory
import com.garvatro.threedsobfuscation.LogEvent
import com.garvatro.threedsobfuscation.LogSource
import com.garvatro.threedsobfuscation.SdkException
import com.garvatro.threedsobfuscation.SessionInfo
import com.garvatro.threedsobfuscation.ThreeDsSdk
import com.garvatro.threedsobfuscation.TransactionState
import com.garvatro.threedsobfuscation.WrappedException
import com.garvatro.threedsobfuscation.toAuthenticationError
import com.garvatro.threedsobfuscation.toSdkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One transaction over a single configuration; the mapper turns public challenge parameters into
 * the internal form the challenge activity takes.
 */
class DefaultTransaction(
    private var configuration: ThreeDS2ServiceConfiguration,
    environment: Environment,
    private val standaloneParametersMapper: Mapper<ChallengeParameters, InternalChallengeParameters>,
) : Transaction {

    /**
     * Holds the SDK, session, timeout, channel session and channel crypto; the lazy block writes
     * these, buildChannelData reads them and close clears them.
     */
    private val transactionState: TransactionState = TransactionState.INITIAL

    private var threeDsSdk: ThreeDsSdk?

    private val sessionInfo: SessionInfo?

    init {
        // The SDK exists only when the configuration has a context; without one it stays null and
        // ensureReady throws on first use.
        threeDsSdk = configuration.context?.let {
            ThreeDsSdk(
                it, environment, configuration.locale, configuration.uiCustomization, configuration.appUri
            ).also { sdk -> sdk.start(); startLogging(sdk) }
        }
        // Attached even when null, so the state reflects that no SDK is available.
        transactionState.attachSdk(threeDsSdk)

        this.sessionInfo = SessionInfo(
            sessionSecret = "",
            sessionId = "",
            scheme = configuration.configParameters.scheme,
            sdkVersion = Application.IdcilIvg(""),
        )
    }

    /**
     * Computed once on first access; if the block throws, nothing is cached and the next access
     * runs it again.
     */
    private val requestParameters: Lazy<AuthenticationRequestParameters> = lazy {
        ensureReady()
        if (sessionInfo != null) {
            transactionState.challengeTimeout = configuration.challengeTimeout
            transactionState.sessionInfo = sessionInfo
            // The channel session and crypto must be stored before buildChannelData runs, because
            // it reads both from transactionState.
            transactionState.threeDsSdk?.let { sdk ->
                val channelSession = sdk.createChannelSession(
                    sessionInfo.sessionSecret, sessionInfo.sessionId, sessionInfo.sdkVersion
                )
                transactionState.channelSession = channelSession
                transactionState.channelCrypto = sdk.createChannelCrypto(channelSession)
            }
            transactionState.configParameters = configuration.configParameters
        }

        val directoryServerID = configuration.configParameters.directoryServerData.directoryServerID
        val channelData = buildChannelData(directoryServerID, KeyMapper())

        // When no channel data is built, each SDK-side field falls back to an empty string while
        // messageVersion still comes from the configuration.
        AuthenticationRequestParameters(
            deviceData = channelData?.deviceData ?: "",
            sdkTransactionId = channelData?.sdkTransactionId?.toString() ?: "",
            sdkAppId = channelData?.sdkAppId?.toString() ?: "",
            sdkReferenceNumber = channelData?.sdkReferenceNumber ?: "",
            sdkEphemeralPublicKey = channelData?.sdkEphemeralPublicKey ?: "",
            messageVersion = configuration.configParameters.messageVersion,
        )

    }

    /**
     * Resets and prepares the channel crypto, encrypts for the directory server with its public
     * key and ID, feeds the result and the exported ephemeral public key to the builder, and
     * returns the built data or null without a builder.
     */
    private fun buildChannelData(directoryServerID: String, keyMapper: KeyMapper): ChannelData? {
        val channelCrypto = transactionState.channelCrypto
        channelCrypto?.reset()
        val rawServerPublicKey =
            configuration.configParameters.directoryServerData.directoryServerPublicKey
        val channelDataBuilder: ChannelDataBuilder? = threeDsSdk?.channelDataBuilder?.value

        if (channelDataBuilder != null) {
            // The non-null assertion throws if no channel session was stored; that exception is
            // raised outside the try below and so is not wrapped.
            channelDataBuilder.withAuthenticationParameters(transactionState.channelSession?.channelParameters!!)
        }

        val serverPublicKey = keyMapper.toPublicKey(rawServerPublicKey)
        if (channelCrypto != null) {
            val channelDataFunction = ChannelDataFunction(channelDataBuilder)
            try {
                channelCrypto.prepare()
                // The ID is checked before anything is encrypted, so an empty ID fails with
                // InvalidInputException.
                if (directoryServerID.isEmpty()) {
                    throw InvalidInputException(Application.IdcilIvg(""), Application.IdcilIvg(""))
                }
                if (serverPublicKey.equals("")) {
                    throw InvalidInputException(Application.IdcilIvg(""), Application.IdcilIvg(""))
                }
                channelDataFunction.invoke(
                    channelCrypto.ephemeralKeys.exportPublicKey(),
                    channelCrypto.encrypt(serverPublicKey, directoryServerID)
                )
            } catch (e: SdkException) {
                // SDK exceptions pass through unchanged so callers keep their error codes; any
                // other failure is wrapped at the next catch.
                throw e
            } catch (e: Exception) {
                throw WrappedException(Application.IdcilIvg(""), cause = e)
            }
        }
        return channelDataBuilder?.build()
    }

    /**
     * Logs a readiness failure without throwing, so the background logging coroutine carries on to
     * log the SDK configuration.
     */
    private fun checkIsSdkReady(sdk: ThreeDsSdk) {
        try {
            sdk.checkReady()
        } catch (e: Exception) {
            val error = e.toAuthenticationError()
            EventLogger.log(configuration, error)
        }
    }

    /**
     * Throws SdkException when there is no context or SDK, and rethrows any readiness failure
     * after logging it; both call paths run this before using the SDK.
     */
    fun ensureReady() {
        if (configuration.context == null || threeDsSdk == null) {
            val error = AuthenticationError(
                AuthenticationErrorType.AuthenticationProcessError,
                Application.IdcilIvg(""),
                Application.IdcilIvg(""),
            )
            EventLogger.log(configuration, error)
            throw SdkException(error.errorCode, error.errorDescription)
        }
        try {
            threeDsSdk!!.checkReady()
        } catch (e: Exception) {
            val error = e.toAuthenticationError()
            EventLogger.log(configuration, error)
            throw e
        }
    }

    /**
     * Monitoring is enabled and logged on an IO coroutine, while the state fields are cleared at
     * once on the calling thread.
     */
    override fun close() {
        GlobalScope.launch(Dispatchers.IO) {
            with(CheckoutEventLoggerExtensions) {
                log {
                    EventLogger.processor.enableLocalProcessor(MonitoringLevel.INFO)
                    EventLogger.log(LogEvent(MonitoringLevel.INFO, LogCategory.MONITORING))
                }
            }
        }
        // Only transactionState is cleared; this class's own threeDsSdk field keeps its reference.
        transactionState.threeDsSdk = null
        transactionState.sessionInfo = null
        transactionState.challengeTimeout = -1
        transactionState.channelSession = null
        transactionState.channelCrypto = null
    }

    override fun getAuthenticationRequestParameters(): StandaloneResult<AuthenticationRequestParameters, AuthenticationError> {
        return try {
            // Both reads hit the same lazy value, so the parameters are computed at most once per
            // successful call.
            EventLogger.log(requestParameters.value)
            StandaloneResult.Success(requestParameters.value)
        } catch (e: Exception) {
            EventLogger.log(
                Application.IdcilIvg(""), e.toAuthenticationError()
            )
            StandaloneResult.Failure(e.toAuthenticationError())
        }
    }

    /**
     * Checks in the background that the SDK is ready and logs its configuration.
     */
    fun startLogging(sdkSetup: ThreeDsSdk) {
        // Runs off the calling thread, so construction does not wait for the readiness check or
        // the configuration log.
        GlobalScope.launch(Dispatchers.IO) {
            checkIsSdkReady(sdkSetup)
            with(CheckoutEventLoggerExtensions) {
                log {
                    EventLogger.log(
                        source = LogSource.SDK,
                        logEvent = sdkSetup.configLog().toEvent(timeoutMilliseconds = -1L)
                    )
                }
            }
        }
    }

    override fun doChallenge(
        activity: Activity, challengeParameters: ChallengeParameters, callback: AuthenticationCallback
    ) {
        // Wraps the caller's callback so that failures below can be reported through it.
        val internalChallengeCallback = ChallengeCallback("", callback)
        // Mapping runs before the try, so an exception from the mapper reaches the caller instead
        // of the callback.
        val internalChallengeParameters = standaloneParametersMapper.map(challengeParameters)

        try {
            ensureReady()
            sessionInfo?.let {
                val intent = Checkout3DSActivity.createIntent(
                    activity, it, ChallengeListener(activity, internalChallengeCallback), internalChallengeParameters
                ).apply {
                    // NEW_TASK lets the activity start from a context that is not an activity
                    // task.
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                // Fades the challenge screen in; 0 means no exit animation.
                val activityOptionsCompat: ActivityOptionsCompat =
                    ActivityOptionsCompat.makeCustomAnimation(
                        activity, android.R.anim.fade_in, 0
                    )

                EventLogger.log(challengeParameters)
                activity.startActivity(intent, activityOptionsCompat.toBundle())
            }
        } catch (e: Exception) {
            EventLogger.log(
                Application.IdcilIvg(""), e.toAuthenticationError()
            )
            // The failure goes to the wrapped callback as an SdkException instead of being thrown
            // to the caller.
            internalChallengeCallback.onFailure(e.toSdkException())
        }
    }

}
