/*
 * Shows the footer of a 3DS challenge screen, holding two expandable info sections. Inflating the
 * layout attaches both section views, then the constructor reads label and text appearances from
 * the footer style and applies them to both. Later, setChallengeData fills or hides each section,
 * and hideAll hides the footer with both sections. The binding must be declared before the init
 * block, because property initializers and init blocks run in source order and the styling step
 * writes to its views.
 */
package com.garvatro.threeds.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.garvatro.threeds.R
import com.garvatro.threedsobfuscation.ChallengeConfig
import com.garvatro.threedsobfuscation.FooterBinding
import com.garvatro.threedsobfuscation.hide

/**
 * Footer widget for 3DS challenge screens.
 *
 * Inflates [FooterBinding] and shows up to two [ExpandableInfoView] sections, applying the
 * label and expand text appearances from the footer style to both of them.
 */
class Footer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.Cko_Widget_ThreeDS_Challenge_FooterStyle,
) : FrameLayout(context, attrs) {

    /**
     * Inflated with attachToRoot true, so the footer layout becomes this frame's child.
     */
    val binding: FooterBinding =
        FooterBinding.inflate(LayoutInflater.from(context), this, true)

    /** TextAppearance for the label of both [ExpandableInfoView] sub-views. */
    private var labelAppearance: Int = 0

    /** TextAppearance for the expandable text of both [ExpandableInfoView] sub-views. */
    private var expandAppearance: Int = 0

    init {
        loadStyledAttributes(attrs, defStyleAttr, defStyleRes)
    }

    internal fun setChallengeData(section: ChallengeConfig.ChallengeSection) {
        val label1 = section.firstLabel()
        val info1 = section.firstInfo()
        // A section shows only when both its label and its info are non-null and non-blank. For
        // example, label "Help" with blank info hides the first view. Setting VISIBLE undoes an
        // earlier hide when the footer is reused.
        if (!label1.isNullOrBlank() && !info1.isNullOrBlank()) {
            binding.firstInfoView.apply {
                visibility = View.VISIBLE
                labelText = label1
                infoText = info1
            }
        } else {
            binding.firstInfoView.hide()
        }

        val label2 = section.secondLabel()
        val info2 = section.secondInfo()
        // The same check applies to the second pair on its own, so the second section can show
        // while the first is hidden.
        if (!label2.isNullOrBlank() && !info2.isNullOrBlank()) {
            binding.secondInfoView.apply {
                visibility = View.VISIBLE
                labelText = label2
                infoText = info2
            }
        } else {
            binding.secondInfoView.hide()
        }
    }

    fun hideAll() {
        // The footer itself is hidden too, and setChallengeData only changes the visibility of the
        // two sections, not of the footer.
        arrayOf(this, binding.firstInfoView, binding.secondInfoView).forEach { it.hide() }
    }

    private fun loadStyledAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.Cko_Widget_ThreeDS_Challenge_FooterStyle, defStyleAttr, defStyleRes,
        )

        // Falls back to the library's footer label appearance when the XML attributes, the theme
        // attribute and the default style give none.
        labelAppearance = a.getResourceId(
            R.styleable.Cko_Widget_ThreeDS_Challenge_FooterStyle_cko_labelTextAppearance,
            R.style.Cko_TextAppearance_ThreeDS_Challenge_FooterLabel,
        )
        expandAppearance = a.getResourceId(
            R.styleable.Cko_Widget_ThreeDS_Challenge_FooterStyle_cko_expandTextAppearance,
            R.style.Cko_TextAppearance_ThreeDS_Challenge_FooterText,
        )

        // Done only after both IDs are read, since the typed array must not be used once recycled.
        a.recycle()

        applyExpandViewOverrides()
    }

    private fun applyExpandViewOverrides() {
        // Resource ID 0 means no appearance was resolved, so the sections keep their own styling.
        if (labelAppearance != 0) {
            binding.firstInfoView.setLabelAppearance(labelAppearance)
            binding.secondInfoView.setLabelAppearance(labelAppearance)
        }
        if (expandAppearance != 0) {
            binding.firstInfoView.setExpandAppearance(expandAppearance)
            binding.secondInfoView.setExpandAppearance(expandAppearance)
        }
    }
}
