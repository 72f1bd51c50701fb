/*
 * Adds a nullable Int text value beside the inherited colour and font.
 */
package com.garvatro.threeds.domain.model

data class TextCustomization(
    override var textColor: Int? = null,
    override var textFont: Int? = null,
    var text: Int? = null,
) : LabelCustomization()
