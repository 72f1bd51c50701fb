/*
 * An abstract base for styling a label, with a text color and a text font that may both be null.
 */
package com.garvatro.threeds.domain.model

abstract class LabelCustomization {
    abstract var textColor: Int?
    abstract var textFont: Int?
}
