package com.garvatro.threeds.standalone.models

import android.content.Context
import android.net.Uri

import com.garvatro.threeds.domain.model.UICustomization

import java.util.Locale

/**
 * Configuration model for the standalone 3DS service
 */
data class ThreeDS2ServiceConfiguration(

    // Android context
    var context: Context?,
    // Configuration parameters, see [ConfigParameters]
    val configParameters: ConfigParameters,
    // Locale, defaults to the device locale
    val locale: Locale = Locale.getDefault(),
    // UI customization, defaults to the standard one
    val uiCustomization: UICustomization = UICustomization(),
    // Optional app URI
    val appUri: Uri? = null,
    // Challenge timeout; values below the minimum are raised to it
    var challengeTimeout: Int = DEFAULT_CHALLENGE_TIMEOUT
) {

    init {
        if (challengeTimeout < MIN_CHALLENGE_TIMEOUT) {
            challengeTimeout = MIN_CHALLENGE_TIMEOUT
        }
    }

    private companion object {
        const val DEFAULT_CHALLENGE_TIMEOUT = 15
        const val MIN_CHALLENGE_TIMEOUT = 5
    }
}
