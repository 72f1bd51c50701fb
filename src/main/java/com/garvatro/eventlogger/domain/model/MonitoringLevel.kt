/*
 * Ties each monitoring level to the matching android.util.Log priority constant.
 */
package com.garvatro.eventlogger.domain.model

import android.util.Log

enum class MonitoringLevel(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR)
}
