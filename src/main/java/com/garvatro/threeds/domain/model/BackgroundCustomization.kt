/*
 * Holds optional, mutable background styling values: colour, corner radius, border colour, border
 * width and elevation.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class BackgroundCustomization(
    var backgroundColor: Int? = null,
    var cornerRadius: Int? = null,
    var borderColor: Int? = null,
    var borderWidth: Int? = null,
    var bgElevation: Int? = null
) {
    /**
     * Each field is nullable and goes in through a string template, so any unset field prints as
     * "null".
     */
    override fun toString() = "${Application.decryptString("")}$backgroundColor${Application.decryptString("")}$cornerRadius${Application.decryptString("")}$borderColor${Application.decryptString("")}$borderWidth${Application.decryptString("")}$bgElevation"
}
