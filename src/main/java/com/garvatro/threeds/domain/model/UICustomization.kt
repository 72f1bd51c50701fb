/*
 * Holds one mutable style object per part of the 3DS frictionless and challenge screens and gives
 * a builder-style function for each. Every per-part function runs its block with that part's
 * object as receiver, so changes happen in place on instances created by the constructor defaults
 * or passed in. Because data class copy() keeps the same nested references, a copy and its source
 * share these objects, and editing one edits both. all() fans shared text colour, font and tint
 * values out to many parts at once.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application
import com.garvatro.threeds.R

/**
 * Styling customization of the frictionless and challenge steps of 3DS Authentication flow.
 *
 * @property navigationBarCustomization Customize the provided navigation bar.
 * @property informationHeaderStyleCustomization Customize the header information.
 * @property informationTextStyleCustomization Customize the challenge information.
 * @property entryLabelStyleCustomization Customize the challenge entry label.
 * @property whitelistLabelStyleCustomization Customize the whitelist selection switch label.
 * @property actionButtonStyleCustomization Customize challenge primary button.
 * @property alternativeButtonStyleCustomization Customize challenge secondary button.
 * @property entryBoxStyleCustomization Customize the challenge data entry text field.
 * @property entrySelectorStyleCustomization Customize the select dropdown.
 * @property footerCustomization Customize the challenge footer.
 */
data class UICustomization(
    val navigationBarCustomization: NavigationBarCustomization = NavigationBarCustomization(),
    val informationHeaderStyleCustomization: TextStyleCustomization = TextStyleCustomization(),
    val informationTextStyleCustomization: TextStyleCustomization = TextStyleCustomization(),
    val entryLabelStyleCustomization: TextStyleCustomization = TextStyleCustomization(),
    val whitelistLabelStyleCustomization: SwitchCustomization = SwitchCustomization(),
    val actionButtonStyleCustomization: ButtonCustomization = ButtonCustomization.actionButton(),
    val alternativeButtonStyleCustomization: ButtonCustomization = ButtonCustomization.alternateButton(),
    val entryBoxStyleCustomization: EditTextCustomization = EditTextCustomization.default(),
    val entrySelectorStyleCustomization: SelectorCustomization = SelectorCustomization(),
    val footerCustomization: FooterCustomization = FooterCustomization()
) {
    /**
     * Each function like this one runs apply on the existing object, so it returns nothing and
     * later calls change the same fields again. Calling navigationBar twice with different colours
     * keeps the second value.
     */
    fun navigationBar(block: NavigationBarCustomization.() -> Unit) {
        navigationBarCustomization.apply(block)
    }

    fun informationHeader(block: TextStyleCustomization.() -> Unit) {
        informationHeaderStyleCustomization.apply(block)
    }

    fun informationText(block: TextStyleCustomization.() -> Unit) {
        informationTextStyleCustomization.apply(block)
    }

    fun entryLabel(block: TextStyleCustomization.() -> Unit) {
        entryLabelStyleCustomization.apply(block)
    }

    fun whitelistLabel(block: SwitchCustomization.() -> Unit) {
        whitelistLabelStyleCustomization.apply(block)
    }

    fun actionButton(block: ButtonCustomization.() -> Unit) {
        actionButtonStyleCustomization.apply(block)
    }

    fun alternativeButton(block: ButtonCustomization.() -> Unit) {
        alternativeButtonStyleCustomization.apply(block)
    }

    fun entryBox(block: EditTextCustomization.() -> Unit) {
        entryBoxStyleCustomization.apply(block)
    }

    fun entrySelector(block: SelectorCustomization.() -> Unit) {
        entrySelectorStyleCustomization.apply(block)
    }

    fun footer(block: FooterCustomization.() -> Unit) {
        footerCustomization.apply(block)
    }

    /**
     * Builds a fresh AllStyleCustomization on each call and lets the block fill it. Only the
     * non-null values are then copied into the parts, so a field the block leaves null does not
     * change any existing setting. The values are copied at call time, so later per-part calls
     * such as entryLabel { } still override them.
     */
    fun all(block: AllStyleCustomization.() -> Unit) {
        AllStyleCustomization().let { allStyleCustomization ->
            block(allStyleCustomization)

            // The colour goes to header, information text, entry label, entry box input, selector
            // label, both footer text styles and the switch label. Neither button label is set
            // here: tint sets the alternative label below, and the action label keeps its own
            // colour.
            allStyleCustomization.textColor?.let { textColor ->
                informationHeaderStyleCustomization.textColor = textColor
                informationTextStyleCustomization.textColor = textColor
                entryLabelStyleCustomization.textColor = textColor
                entryBoxStyleCustomization.input.textColor = textColor
                entrySelectorStyleCustomization.label.textColor = textColor
                footerCustomization.labelStyleCustomization.textColor = textColor
                footerCustomization.textStyleCustomization.textColor = textColor
                whitelistLabelStyleCustomization.textColor = textColor
            }

            // The font reaches more parts than the colour does, because both button labels also
            // take it.
            allStyleCustomization.textFont?.let { textFont ->
                informationHeaderStyleCustomization.textFont = textFont
                informationTextStyleCustomization.textFont = textFont
                entryLabelStyleCustomization.textFont = textFont
                entryBoxStyleCustomization.input.textFont = textFont
                entrySelectorStyleCustomization.label.textFont = textFont
                footerCustomization.labelStyleCustomization.textFont = textFont
                footerCustomization.textStyleCustomization.textFont = textFont
                whitelistLabelStyleCustomization.textFont = textFont

                // The labels of both buttons get the shared font even though their colours are
                // handled apart.
                actionButtonStyleCustomization.label.textFont = textFont
                alternativeButtonStyleCustomization.label.textFont = textFont
            }

            // A tint is an accent colour spread over controls rather than text. For example, all {
            // tint = c } makes c the switch thumb, selector, footer expand indicator and action
            // button background colour.
            allStyleCustomization.tint?.let { tint ->
                whitelistLabelStyleCustomization.thumbColor = tint
                entrySelectorStyleCustomization.selectorColor = tint
                footerCustomization.expandIndicatorColor = tint

                // The alternative button is not filled here; tint only reaches its label and
                // border below.
                actionButtonStyleCustomization.buttonBackground.backgroundColor = tint

                // This runs after the textColor block, but that block never touches this label, so
                // the order of the two blocks does not matter for it.
                alternativeButtonStyleCustomization.label.textColor = tint
                alternativeButtonStyleCustomization.buttonBackground.borderColor = tint
                // Setting a tint also forces the border width, which is given as a dimension
                // resource id, so an outline appears in the tint colour even if no width was set
                // before.
                alternativeButtonStyleCustomization.buttonBackground.borderWidth =
                    R.dimen.cko_challenge_alternative_button_border_width

                // The entry box gets the same outlined treatment, with its own dimension resource
                // for the width.
                entryBoxStyleCustomization.editTextBackground.borderColor = tint
                entryBoxStyleCustomization.editTextBackground.borderWidth =
                    R.dimen.cko_challenge_entry_box_border_width
            }
        }
    }

    /**
     * Joins the string form of every part in constructor order, putting an
     * Application.decodeString result before each one. It replaces the text a data class would
     * otherwise generate.
     */
    override fun toString(): String {
        return Application.decodeString("") +
            navigationBarCustomization +
            Application.decodeString("") +
            informationHeaderStyleCustomization +
            Application.decodeString("") +
            informationTextStyleCustomization +
            Application.decodeString("") +
            entryLabelStyleCustomization +
            Application.decodeString("") +
            whitelistLabelStyleCustomization +
            Application.decodeString("") +
            actionButtonStyleCustomization +
            Application.decodeString("") +
            alternativeButtonStyleCustomization +
            Application.decodeString("") +
            entryBoxStyleCustomization +
            Application.decodeString("") +
            entrySelectorStyleCustomization +
            Application.decodeString("") +
            footerCustomization + ""
    }
}
