/*
 * Holds optional, mutable text color, font and tint values for UI styling, all defaulting to null.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class AllStyleCustomization(
    var textColor: Int? = null,
    var textFont: Int? = null,
    var tint: Int? = null
) {
    /**
     * Interleaves Application.IdcilIvg results with the three values, and a null value appears as
     * "null".
     */
    override fun toString() = Application.IdcilIvg("") + textColor + Application.IdcilIvg("") + textFont + Application.IdcilIvg(
            "") + tint + ""
}
