package com.garvatro.threeds.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import com.garvatro.threeds.R
import com.garvatro.threedsobfuscation.CardScheme
import com.garvatro.threedsobfuscation.ProcessingBinding

/**
 * Internal processing view to be notified during 3DS Challenge process.
 *
 * @param context Visual context
 * @param attrs Attributes for this view
 */
internal class ProcessingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayoutCompat(context, attrs) {

    private val binding: ProcessingBinding =
        ProcessingBinding.inflate(LayoutInflater.from(context), this)

    init {
        if (isInEditMode) {
            showScheme(CardScheme.MASTERCARD)
        }
    }

    /**
     * Shows the logo of the given scheme, or hides the logo when the scheme has none.
     */
    internal fun showScheme(scheme: CardScheme?) {
        val schemeLogoId = when (scheme) {
            CardScheme.MASTERCARD -> R.drawable.cko_scheme_logo_mastercard
            CardScheme.VISA -> R.drawable.cko_scheme_logo_visa
            CardScheme.DINERS -> R.drawable.cko_scheme_logo_diners
            CardScheme.JCB -> R.drawable.cko_scheme_logo_jcb
            CardScheme.AMEX -> R.drawable.cko_scheme_logo_amex
            else -> null
        }
        binding.schemeLogo.apply {
            isVisible = schemeLogoId != null
            setImageResource(schemeLogoId ?: 0)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Announce the container once it becomes visible
        if (visibility == VISIBLE) {
            binding.container.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    internal fun setBackgroundVisible(isVisible: Boolean) {
        if (isVisible) {
            binding.container.setBackgroundResource(R.drawable.cko_white_rounded_rectangle)
        } else {
            binding.container.background = null
        }
    }

}
