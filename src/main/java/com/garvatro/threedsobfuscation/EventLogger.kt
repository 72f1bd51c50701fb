/*
 * Writes SDK events to Logcat under one tag, each line followed by the current metadata map. setup
 * fills that map with the package name, environment and SDK version. Every later line carries
 * those values until clearMetadata empties the map. All log methods funnel into write, which drops
 * messages whose level priority is below the processor's level, INFO by default.
 */
package com.garvatro.threedsobfuscation

import android.content.Context
import android.util.Log
import com.garvatro.eventlogger.domain.model.MonitoringLevel
import com.garvatro.threeds.Environment
import java.util.concurrent.ConcurrentHashMap

enum class LogSource { INITIALIZATION, GET_WARNINGS, WARNINGS, SDK }

enum class LogCategory { CLEANUP, MONITORING, CONFIGURATION }

data class LogEvent(val level: MonitoringLevel, val category: LogCategory, val detail: Any? = null)

/**
 * The SDK's event log, written to Logcat.
 */
object EventLogger {

    private const val TAG = "ThreeDS"

    /**
     * Shared by every caller; write reads its level and metadata on each call.
     */
    val processor = Processor()

    @JvmStatic
    fun getInstance(): EventLogger = this

    fun setup(context: Context, environment: Environment, sdkVersion: String) {
        processor.metadata["package"] = context.packageName
        processor.metadata["environment"] = environment
        processor.metadata["sdkVersion"] = sdkVersion
    }

    fun log(context: Context, environment: Environment, sdkVersion: String) =
        setup(context, environment, sdkVersion)

    fun log(message: Any?) = write(MonitoringLevel.INFO, message)

    fun log(source: Any?, logEvent: Any?) = write(MonitoringLevel.INFO, "$source: $logEvent")

    /**
     * A LogEvent supplies its own level; anything else is logged at INFO.
     */
    fun logEvent(event: Any?) = write((event as? LogEvent)?.level ?: MonitoringLevel.INFO, event)

    fun logError(source: Any?, error: Any?) = write(MonitoringLevel.ERROR, "$source: $error")

    fun logTransaction(source: Any?, transactionId: Any?) = write(MonitoringLevel.INFO, "$source: $transactionId")

    fun logResult(source: LogSource, result: Any?) = log(source, result)

    private fun write(level: MonitoringLevel, message: Any?) {
        // Compares numeric priorities, so raising the level through enableLocalProcessor silences
        // every lower one.
        if (level.priority >= processor.level.priority) {
            Log.println(level.priority, TAG, "$message ${processor.metadata}")
        }
    }

    class Processor {
        /**
         * A concurrent map lets setup, clearMetadata and write use it from different threads
         * without locking.
         */
        internal val metadata = ConcurrentHashMap<String, Any>()
        internal var level = MonitoringLevel.INFO

        fun enableLocalProcessor(level: MonitoringLevel) {
            this.level = level
        }

        fun clearMetadata() = metadata.clear()
    }
}
