/*
 * Handles a broadcast whose action equals a value from Application.IdcilIvg by logging an event
 * and removing one key from a PreferencesStore instance's preferences.
 */
package com.garvatro.threeds.sec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garvatro.threeds.Application
import com.garvatro.threedsobfuscation.EventLogger
import com.garvatro.threedsobfuscation.PreferencesStore

class PackageUpdateBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any other action is ignored, and a null action also fails this match, so nothing is
        // logged or removed.
        if (Application.IdcilIvg("") == action) {
            EventLogger.logEvent(Application.IdcilIvg(""))
            PreferencesStore.getInstance(context, Application.IdcilIvg("")).preferences.edit()
                .remove(Application.IdcilIvg("")).apply()
        }
    }
}
