/*
 * Only the colour and font overrides, both null by default; SelectorCustomization uses it for
 * labels.
 */
package com.garvatro.threeds.domain.model

data class TextStyleCustomization(
    override var textColor: Int? = null,
    override var textFont: Int? = null,
) : LabelCustomization()
