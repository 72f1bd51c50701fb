/*
 * Builds a navigation bar from an inflated binding, makes screen readers visit the cancel button
 * before the heading, and forwards cancel clicks to a function the caller supplies.
 */
package com.garvatro.threeds.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.garvatro.threedsobfuscation.NavigationBarBinding

class NavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    internal val binding: NavigationBarBinding =
        NavigationBarBinding.inflate(LayoutInflater.from(context), this)

    init {
        ViewCompat.setAccessibilityDelegate(binding.cancelButton, object : AccessibilityDelegateCompat() {
            // Runs each time the accessibility node for the cancel button is built. A null info is
            // skipped.
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat?) {
                // Indicate to the Cancel button that should be talk back before the Title
                info?.setTraversalBefore(binding.heading)
                super.onInitializeAccessibilityNodeInfo(host, info)
            }
        })
    }

    /**
     * Each call replaces the previous click listener on the cancel button, so only the latest
     * function is invoked.
     */
    internal fun setOnCancelClickListener(onCancelClickListener: () -> Unit) {
        binding.cancelButton.setOnClickListener {
            onCancelClickListener()
        }
    }
}
