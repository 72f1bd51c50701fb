/*
 * Keeps one authentication session active at a time and delivers its result once. The Manager
 * refuses a second start while a session id is set. The ChallengeCallback for a session ends it
 * just before passing the result to the merchant, so a new session may start from inside the
 * callback. ChallengeListener forwards the result the challenge screen sends back through a
 * ResultReceiver.
 */
package com.garvatro.threedsobfuscation

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.garvatro.threeds.Application
import com.garvatro.threeds.AuthenticationCallback
import com.garvatro.threeds.domain.error.AuthenticationProcessErrorCodes
import com.garvatro.threeds.domain.model.AuthenticationResult
import java.util.concurrent.atomic.AtomicBoolean

/** The one authentication session that may run at a time. */
object ThreeDsSessionState {

    private val manager = Manager()

    @JvmStatic
    fun getManager(): Manager = manager

    @JvmStatic
    fun getCurrentSessionId(): String? = manager.sessionId

    class Manager {
        @Volatile
        var sessionId: String? = null
            private set

        @Volatile
        var core: ThreeDsSdk? = null
            private set

        /**
         * Synchronized, so two racing starts cannot both see a null session id; the second throws
         * with the concurrent-request code.
         */
        @Synchronized
        fun start(core: ThreeDsSdk, sessionId: String) {
            if (this.sessionId != null) {
                throw SdkException(AuthenticationProcessErrorCodes.E1007_concurrent_authentication_request, Application.IdcilIvg(""))
            }
            this.core = core
            this.sessionId = sessionId
        }

        @Synchronized
        fun end(sessionId: String) {
            // Only the matching id clears the slot, so a late end from an older session leaves a
            // newer one running; core stays set after end.
            if (this.sessionId == sessionId) this.sessionId = null
        }
    }
}

/** Hands the merchant one result of a session and ends the session. */
class ChallengeCallback(private val sessionId: String, private val callback: AuthenticationCallback) {

    private val completed = AtomicBoolean()

    fun complete(result: AuthenticationResult) {
        // compareAndSet lets only the first call through, so a later result, such as a failure
        // after a success, is dropped.
        if (completed.compareAndSet(false, true)) {
            ThreeDsSessionState.getManager().end(sessionId)
            callback.onResult(result)
        }
    }

    fun onFailure(exception: SdkException) = complete(exception.toAuthenticationError())
}

/** Receives the challenge screen's result on the main thread. */
class ChallengeListener(
    context: Context,
    private val challengeCallback: ChallengeCallback,
) : ResultReceiver(Handler(context.mainLooper)) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // A missing bundle, or no result under that key, is ignored and the session stays open.
        resultData?.getParcelable<AuthenticationResult>(Application.IdcilIvg(""))?.let(challengeCallback::complete)
    }
}
