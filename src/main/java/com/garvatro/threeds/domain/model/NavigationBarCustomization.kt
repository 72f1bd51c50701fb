/*
 * Holds nullable navigation bar colour and elevation with two nested text styles that callers
 * change in place through receiver lambdas.
 */
package com.garvatro.threeds.domain.model

import com.garvatro.threeds.Application

data class NavigationBarCustomization(
  var backgroundColor: Int? = null,
  var panelElevation: Int? = null,
  val headingStyleCustomization: TextCustomization = TextCustomization(),
  val buttonStyleCustomization: TextCustomization = TextCustomization()
) {

  fun button(block: TextCustomization.() -> Unit) {
    // Mutates the existing nested instance, so copies made with copy() that share it also see the
    // change.
    buttonStyleCustomization.block()
  }

  fun heading(block: TextCustomization.() -> Unit) {
    headingStyleCustomization.block()
  }

  override fun toString(): String {
    // Null fields are concatenated as the text null.
    return Application.IdcilIvg("") +
      backgroundColor +
      Application.IdcilIvg("") +
      panelElevation +
      Application.IdcilIvg("") +
      headingStyleCustomization +
      Application.IdcilIvg("") +
      buttonStyleCustomization + ""
  }
}
