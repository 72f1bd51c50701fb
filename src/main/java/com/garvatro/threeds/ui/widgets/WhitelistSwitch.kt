/*
 * A switch whose thumb and track tints are built from one colour for the checked state, a resource
 * colour for off and light grey when disabled. The constructor reads android:thumbTint, default
 * grey, and applies it straight away; callers can re-apply another colour later with
 * applyThumbColor.
 */
package com.garvatro.threeds.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils
import com.garvatro.threeds.R
import com.garvatro.threedsobfuscation.ColorResolver

internal class WhitelistSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : SwitchCompat(context, attrs) {

    /**
     * The style parameters serve only this attribute lookup and are not passed to the superclass.
     */
    private var thumbColor = OFF_STATE_COLOR

    init {
        readAttributes(attrs, defStyleAttr, defStyleRes)
    }

    internal fun applyThumbColor(@ColorInt color: Int) {
        // The off colour comes from a resource, not OFF_STATE_COLOR, which serves only as the
        // default for thumbTint.
        val offStateColor = ColorResolver.resolveColor(this, R.color.cko_challenge_whitelist_thumb_off_color)
        // A ColorStateList uses the first state set that matches, so order matters: a disabled
        // switch is grey even when checked, an enabled checked switch uses color, and any other
        // case gets the off colour.
        val colorStates = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf() // Fallback for everything else
        )
        val thumbColorStateList = ColorStateList(
            colorStates, intArrayOf(
                DISABLED_STATE_COLOR, color, offStateColor
            )
        )

        // The track repeats the thumb colours with alpha 80 out of 255, about 31 percent opacity.
        val trackColorStateList = ColorStateList(
            colorStates, intArrayOf(
                ColorUtils.setAlphaComponent(DISABLED_STATE_COLOR, 80),
                ColorUtils.setAlphaComponent(color, 80),
                ColorUtils.setAlphaComponent(offStateColor, 80)
            )
        )

        thumbTintList = thumbColorStateList
        trackTintList = trackColorStateList
    }

    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val array = context.theme.obtainStyledAttributes(attrs, thumbTintAttrs, defStyleAttr, defStyleRes)
        thumbColor = array.getColor(0, OFF_STATE_COLOR)
        applyThumbColor(thumbColor)
        array.recycle()
    }

    companion object {

        private const val OFF_STATE_COLOR = Color.GRAY

        private const val DISABLED_STATE_COLOR = Color.LTGRAY

        private val thumbTintAttrs = intArrayOf(
            android.R.attr.thumbTint)
    }
}
