package com.garvatro.threeds.domain.model

import com.garvatro.threeds.R

/**
 * A class for customization properties of custom UI elements.
 */
data class ButtonCustomization(
    val buttonBackground: BackgroundCustomization,
    val label: TextStyleCustomization,
) {

    companion object {

        fun actionButton() =
            ButtonCustomization(
                buttonBackground = BackgroundCustomization(
                    backgroundColor = R.color.cko_challenge_action_button_background_color,
                    cornerRadius = R.dimen.cko_challenge_action_button_corner_radius,
                    borderColor = R.color.cko_challenge_action_button_border_color,
                    borderWidth = R.dimen.cko_challenge_action_button_border_width,
                ),
                label = TextStyleCustomization(),
            )

        fun alternateButton() =
            ButtonCustomization(
                buttonBackground = BackgroundCustomization(
                    backgroundColor = R.color.cko_challenge_alternative_button_background_color,
                    cornerRadius = R.dimen.cko_challenge_alternative_button_corner_radius,
                    borderColor = R.color.cko_challenge_alternative_button_border_color,
                    borderWidth = R.dimen.cko_challenge_alternative_button_border_width,
                ),
                label = TextStyleCustomization(),
            )
    }

    /**
     * Runs [block] once on the BackgroundCustomization instance, so that you can edit it.
     */
    fun background(block: BackgroundCustomization.() -> Unit) {
        buttonBackground.block()
    }

    /**
     * Runs [block] once on the TextStyleCustomization instance, so that you can edit it.
     */
    fun label(block: TextStyleCustomization.() -> Unit) {
        label.block()
    }
}
