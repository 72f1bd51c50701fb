/*
 * Wraps ThreeDsSdk as the app-facing entry point for 3-D Secure authentication. Constructing it
 * logs, builds an SDK on the application context and starts that SDK on a background IO coroutine,
 * which also logs its warnings. authenticate registers the session with ThreeDsSessionState's
 * manager, starts the SDK and opens Checkout3DSActivity, whose ChallengeListener reports to the
 * caller's AuthenticationCallback. An exception on that path completes the callback instead.
 * handleAppUrl reads the same shared session state to decide whether there is a challenge screen
 * to bring back.
 */
package com.garvatro.threeds

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityOptionsCompat
import com.garvatro.eventlogger.CheckoutEventLoggerExtensions.log
import com.garvatro.threeds.domain.model.AuthenticationParameters
import com.garvatro.threeds.domain.model.UICustomization
import com.garvatro.threeds.domain.model.Warning
import com.garvatro.threeds.ui.Checkout3DSActivity
import com.garvatro.threedsobfuscation.ChallengeCallback
import com.garvatro.threedsobfuscation.ChallengeListener
import com.garvatro.threedsobfuscation.ColorResolver
import com.garvatro.threedsobfuscation.EventLogger
import com.garvatro.threedsobfuscation.LogSource
import com.garvatro.threedsobfuscation.SessionInfo
import com.garvatro.threedsobfuscation.ThreeDsSdk
import com.garvatro.threedsobfuscation.ThreeDsSessionState
import com.garvatro.threedsobfuscation.WarningsResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class Checkout3DSService @JvmOverloads @Throws(PackageManager.NameNotFoundException::class) constructor(
    context: Context,
    environment: Environment = Environment.PRODUCTION,
    locale: Locale = Locale.getDefault(),
    uiCustomization: UICustomization? = null,
    appUrl: Uri? = null,
) {

    /**
     * Exposed as a plain Java field so Java callers can reach the SDK directly.
     */
    @JvmField
    val core: ThreeDsSdk

    companion object {

        @JvmStatic
        fun handleAppUrl(activity: Activity, appUrl: Uri): Boolean {
            // Reads the current session id while holding the manager's lock, so the read does not
            // interleave with other code that locks the manager.
            val currentSessionId = synchronized(ThreeDsSessionState.getManager()) {
                ThreeDsSessionState.getCurrentSessionId()
            }

            if (currentSessionId != null) {
                val intent = Intent(activity, Checkout3DSActivity::class.java)
                // REORDER_TO_FRONT brings an existing Checkout3DSActivity forward instead of
                // stacking a new one on top of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                activity.startActivity(intent)
            }

            // True only when a session was active and the activity was started; with no session
            // the URL is left for the caller to handle.
            return currentSessionId != null
        }
    }

    init {
        EventLogger.getInstance().log(
            context,
            environment,
            Application.IdcilIvg(""),
        )
        // The SDK keeps the application context, so it does not hold on to a short-lived Activity.
        val applicationContext = context.applicationContext
        val core = ThreeDsSdk(applicationContext, environment, locale, uiCustomization, appUrl)
        // initialize receives core as a parameter, so it does not depend on this.core, which is
        // assigned on the next line.
        initialize(core)
        this.core = core
    }

    public fun authenticate(
        authenticationParameters: AuthenticationParameters,
        callback: AuthenticationCallback,
    ) {
        // Each call generates a fresh UUID for this SessionInfo.
        val sessionInfo = SessionInfo(
            authenticationParameters.sessionSecret,
            authenticationParameters.sessionId,
            authenticationParameters.scheme,
            core.uuidProvider().generate().toString()
        )
        log {
            EventLogger.getInstance().log(sessionInfo)
        }

        val challengeCallback = ChallengeCallback(authenticationParameters.sessionId, callback)

        try {
            // The session is registered before the SDK starts, so handleAppUrl can find it as soon
            // as the activity is up.
            ThreeDsSessionState.getManager().start(core, authenticationParameters.sessionId)
            core.start()

            val challengeListener = ChallengeListener(
                core.context,
                challengeCallback
            )

            val intent =
                Checkout3DSActivity.createIntent(
                    core.context,
                    sessionInfo,
                    challengeListener,
                    null
                )
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Fades the challenge screen in, with no exit animation.
            val animationBundle = ActivityOptionsCompat.makeCustomAnimation(
                core.context,
                android.R.anim.fade_in,
                0
            ).toBundle()
            core.context.startActivity(intent, animationBundle)
        } catch (exception: Exception) {
            EventLogger.getInstance().log(Application.IdcilIvg(""), exception)
            // Any failure in the steps above still reaches the caller, through the result that
            // ColorResolver.resolve derives from the exception.
            challengeCallback.complete(ColorResolver.resolve(exception))
        }
    }

    /**
     * Returns a [List] of [Warning] collected within at most 2000 milliseconds.
     */
    public fun getWarnings(): List<Warning> =
        core.warningsSource().fetchWarnings(2000L).log { warningsResult: WarningsResult ->
            EventLogger.getInstance().log(
                LogSource.GET_WARNINGS,
                warningsResult
            )
        }.warnings

    // Starts the SDK in the background and logs the warnings it reports.
    fun initialize(core: ThreeDsSdk) {
        GlobalScope.launch(Dispatchers.IO) {
            log {
                EventLogger.getInstance().log(
                    core
                )
            }
            try {
                // A failed start is logged and swallowed, so the warnings below are still fetched
                // and logged.
                core.start()
            } catch (exception: Exception) {
                EventLogger.getInstance().log(Application.IdcilIvg(""), exception)
            }
            log {
                EventLogger.getInstance().log(
                    LogSource.INITIALIZATION,
                    core.warningsSource().fetchWarnings(-1)
                )
            }
        }
    }
}
