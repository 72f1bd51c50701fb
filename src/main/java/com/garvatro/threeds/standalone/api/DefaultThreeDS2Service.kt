/*
 * Implements ThreeDS2Service by storing a configuration in initialize, returning one fixed
 * Transaction and tearing down the session in cleanup. initialize must run before cleanup, because
 * cleanup reads the lateinit configuration and throws ThreeDS2Exception when its context is null.
 * cleanup deactivates the current standalone session, logs a cleanup event on an IO coroutine,
 * then nulls the context, so a second cleanup throws. warnings fetches the SDK's collected
 * warnings, logs them and falls back to an empty list.
 */
package com.garvatro.threeds.standalone.api

import com.garvatro.eventlogger.CheckoutEventLoggerExtensions
import com.garvatro.eventlogger.domain.model.MonitoringLevel
import com.garvatro.threeds.Application
import com.garvatro.threeds.domain.model.Warning
import com.garvatro.threeds.standalone.Standalone3DSService
import com.garvatro.threeds.standalone.models.ThreeDS2ServiceConfiguration
import com.garvatro.threedsobfuscation.EventLogger
import com.garvatro.threedsobfuscation.LogCategory
import com.garvatro.threedsobfuscation.LogEvent
import com.garvatro.threedsobfuscation.WarningsResult
import com.garvatro.threedsobfuscation.LogSource
import com.garvatro.threedsobfuscation.ThreeDS2Exception
import com.garvatro.threedsobfuscation.TransactionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DefaultThreeDS2Service(
    private val transaction: Transaction
) : ThreeDS2Service {

    /**
     * Set only by initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var threeDS2ServiceConfiguration: ThreeDS2ServiceConfiguration

    override fun initialize(threeDS2ServiceConfiguration: ThreeDS2ServiceConfiguration): ThreeDS2Service {
        this.threeDS2ServiceConfiguration = threeDS2ServiceConfiguration
        return this
    }

    @Throws(ThreeDS2Exception::class)
    override fun cleanup() {
        val context = threeDS2ServiceConfiguration.context
        context ?: throw ThreeDS2Exception(Application.IdcilIvg(""), Application.IdcilIvg(""))

        // The logging coroutine below may still be running after cleanup returns.
        Standalone3DSService.deactivateCurrentSession()

        // Logs the cleanup event off the calling thread.
        GlobalScope.launch(Dispatchers.IO) {
            with(CheckoutEventLoggerExtensions) {
                this@launch.log(CleanupLogAction)
            }
        }

        threeDS2ServiceConfiguration.context = null
    }

    /**
     * Every call returns the same instance passed to the constructor.
     */
    override fun createTransaction(): Transaction {
        return transaction
    }

    override val warnings: List<Warning>
        // Waits up to 2000 ms for the collected warnings.
        get() = with(CheckoutEventLoggerExtensions) {
            // A null anywhere in this chain, such as no SDK, no source or no result, falls through
            // to the empty list.
            TransactionState.threeDsSdk?.warningsSource()?.fetchWarnings(2000L)?.log(WarningLogAction)?.warnings
        } ?: emptyList()

    /**
     * Enables local processing at INFO level, logs a CLEANUP event, then clears the processor's
     * metadata.
     */
    private object CleanupLogAction : (CoroutineScope) -> Unit {

        override fun invoke(coroutineScope: CoroutineScope) {
            with(EventLogger.processor) {
                enableLocalProcessor(MonitoringLevel.INFO)
                EventLogger.logEvent(LogEvent(MonitoringLevel.INFO, LogCategory.CLEANUP))
                clearMetadata()
            }
        }
    }

    /**
     * Records the fetched result under the WARNINGS source before the warnings getter unwraps it.
     */
    private object WarningLogAction : (WarningsResult) -> Unit {

        override fun invoke(result: WarningsResult) {
            EventLogger.logResult(LogSource.WARNINGS, result)
        }
    }
}
