/*
 * Pairs an optional selector colour with a label style that callers can edit in place.
 */
package com.garvatro.threeds.domain.model

data class SelectorCustomization(
    var selectorColor: Int? = null,
    val label: TextStyleCustomization = TextStyleCustomization(),
) {

    /**
     * Runs the block on the existing label instance, mutating it rather than replacing it.
     */
    fun label(block: (TextStyleCustomization.() -> Unit)) {
        label.block()
    }
}
