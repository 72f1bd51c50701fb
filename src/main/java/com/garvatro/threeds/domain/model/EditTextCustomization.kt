package com.garvatro.threeds.domain.model

import com.garvatro.threeds.R

/**
 * [EditTextCustomization] instance
 *
 * @property input EditText input text style
 * @property editTextBackground EditText background
 */
data class EditTextCustomization(
    val input: TextStyleCustomization,
    val editTextBackground: BackgroundCustomization
) {

    fun background(block: BackgroundCustomization.() -> Unit) = editTextBackground.block()

    fun input(block: TextStyleCustomization.() -> Unit) = input.block()

    companion object {

        /**
         * Default EditText customization
         */
        fun default(): EditTextCustomization =
            EditTextCustomization(
                input = TextStyleCustomization(),
                editTextBackground = BackgroundCustomization(
                    backgroundColorRes = R.color.cko_challenge_entry_box_background_color,
                    cornerRadiusRes = R.dimen.cko_challenge_entry_box_corner_radius,
                    borderColorRes = R.color.cko_challenge_entry_box_border_color,
                    borderWidthRes = R.dimen.cko_challenge_entry_box_border_width
                )
            )
    }
}
