/*
 * Styles a text entry field with one text style for typed input and one background style. The
 * default keeps the input style at its own defaults and takes the background colour, corner
 * radius, border colour and border width from resources. The two block methods run a lambda
 * against the stored style objects.
 */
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

    /**
     * The lambda's receiver is the held editTextBackground instance itself, not a copy.
     */
    fun background(block: BackgroundCustomization.() -> Unit) = editTextBackground.block()

    /**
     * Here input names the property, so the lambda runs on the stored text style.
     */
    fun input(block: TextStyleCustomization.() -> Unit) = input.block()

    /**
     * default() builds fresh style objects on every call, so two defaults never share an instance.
     */
    companion object {

        /**
         * Default EditText customization
         */
        fun default(): EditTextCustomization =
            EditTextCustomization(
                input = TextStyleCustomization(),
                editTextBackground = BackgroundCustomization(
                    backgroundColor = R.color.cko_challenge_entry_box_background_color,
                    cornerRadius = R.dimen.cko_challenge_entry_box_corner_radius,
                    borderColor = R.color.cko_challenge_entry_box_border_color,
                    borderWidth = R.dimen.cko_challenge_entry_box_border_width
                )
            )
    }
}
