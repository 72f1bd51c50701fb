/*
 * Lets logging be chained onto any value: the block sees the value, the value is returned
 * unchanged, and an Exception thrown while logging is written to the Android log instead of
 * reaching the caller.
 */
package com.garvatro.eventlogger

import android.util.Log

object CheckoutEventLoggerExtensions {

    /**
     * Runs the logging [block] on the receiver and returns the receiver; a failure of the logging
     * never reaches the caller.
     */
    fun <T> T.log(block: (T) -> Unit): T {
        try {
            block(this)
        } catch (exception: Exception) {
            // Only Exception is caught, so an Error such as OutOfMemoryError still propagates.
            Log.w("EventLogger", exception)
        }
        return this
    }
}
