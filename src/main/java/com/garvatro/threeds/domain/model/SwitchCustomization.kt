/*
 * Adds a nullable thumb colour to the inherited text colour and font.
 */
package com.garvatro.threeds.domain.model

data class SwitchCustomization(
    override var textColor: Int? = null,
    override var textFont: Int? = null,
    var thumbColor: Int? = null,
) : LabelCustomization()
