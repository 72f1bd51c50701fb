package com.garvatro.threeds.domain.model

/**
 * FooterCustomization instance
 *
 * @property labelStyleCustomization Footer label [TextStyleCustomization]
 * @property textStyleCustomization Footer text [TextStyleCustomization]
 * @property expandIndicatorColor color of indicator to expand/collapse additional information
 */
data class FooterCustomization(
    var expandIndicatorColor: Int? = null,
    val labelStyleCustomization: TextStyleCustomization = TextStyleCustomization(),
    val textStyleCustomization: TextStyleCustomization = TextStyleCustomization()
) {

    fun label(block: TextStyleCustomization.() -> Unit) = labelStyleCustomization.run { block() }

    fun text(block: TextStyleCustomization.() -> Unit) = textStyleCustomization.run { block() }
}
