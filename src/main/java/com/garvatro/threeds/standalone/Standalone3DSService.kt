/*
 * Creates a standalone 3DS service from a configuration and allows one active session at a time
 * through a companion flag shared by every instance. initialize sets up EventLogger when a context
 * is given. It then either fails at once while a session is flagged or logs a new transaction in
 * the background, flags the session, and returns an initialized DefaultThreeDS2Service built
 * around a DefaultTransaction. deactivateCurrentSession must be called before a later initialize
 * can succeed.
 */
package com.garvatro.threeds.standalone

import android.content.pm.PackageManager

import com.garvatro.eventlogger.CheckoutEventLoggerExtensions
import com.garvatro.threeds.Application
import com.garvatro.threeds.Environment
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import com.garvatro.threeds.standalone.api.DefaultThreeDS2Service
import com.garvatro.threeds.standalone.api.DefaultTransaction
import com.garvatro.threeds.standalone.api.ThreeDS2Service
import com.garvatro.threeds.standalone.models.StandaloneResult
import com.garvatro.threeds.standalone.models.ThreeDS2ServiceConfiguration
import com.garvatro.threedsobfuscation.EventLogger
import com.garvatro.threedsobfuscation.TransactionFactory

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Standalone3DSService(
    @JvmField val environment: Environment = Environment.PRODUCTION
) {
    @Throws(PackageManager.NameNotFoundException::class)
    fun initialize(
        threeDS2ServiceConfiguration: ThreeDS2ServiceConfiguration
    ): StandaloneResult<ThreeDS2Service, AuthenticationError> {
        threeDS2ServiceConfiguration.context?.let {
            EventLogger.setup(it, environment, Application.IdcilIvg(""))
        }

        // A session is already active: report the error instead of starting another one
        if (sessionActive) {
            val error = AuthenticationError(
                AuthenticationErrorType.AuthenticationProcessError,
                Application.IdcilIvg(""),
                Application.IdcilIvg("")
            )
            // Logging runs on the IO dispatcher in GlobalScope, so the failure is returned without
            // waiting for it and the coroutine is not tied to any caller lifecycle.
            GlobalScope.launch(Dispatchers.IO) {
                with(CheckoutEventLoggerExtensions) {
                    log {
                        EventLogger.logError(
                            threeDS2ServiceConfiguration, error
                        )
                    }
                }
            }
            return StandaloneResult.Failure(error)
        }

        GlobalScope.launch(Dispatchers.IO) {
            with(CheckoutEventLoggerExtensions) {
                log {
                    EventLogger.logTransaction(
                        threeDS2ServiceConfiguration,
                        UUID.randomUUID()
                    )
                }
            }
        }
        // Only a configuration with a context sets the flag, so calls without a context are never
        // rejected as duplicates.
        if (threeDS2ServiceConfiguration.context != null) {
            sessionActive = true
        }
        val transaction = DefaultTransaction(
            threeDS2ServiceConfiguration,
            environment,
            TransactionFactory()
        )
        val service = DefaultThreeDS2Service(transaction)
        service.initialize(threeDS2ServiceConfiguration)
        return StandaloneResult.Success(service)
    }

    companion object {

        @JvmField
        var sessionActive: Boolean = false

        /**
         * Clears the flag so the next initialize can build a service again.
         */
        fun deactivateCurrentSession() {
            sessionActive = false
        }
    }
}
