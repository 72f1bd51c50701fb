/*
 * Applies the block to a new UICustomization; Java calls it through UiCustomizationExtension.
 */
@file:JvmName("UiCustomizationExtension")

package com.garvatro.threeds.domain.model

fun uiCustomization(block: UICustomization.() -> Unit) : UICustomization {
    return UICustomization().apply(block)
}
