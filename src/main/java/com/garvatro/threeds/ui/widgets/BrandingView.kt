/*
 * Shows up to two branding images, a primary and a secondary, in slots of an inflated layout.
 * updateBranding sets the whole view's visibility from which images are present, then passes each
 * slot to loadImage, which either loads the image URL through Glide with a fade-in or clears the
 * slot.
 */
package com.garvatro.threeds.ui.widgets

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garvatro.threeds.R
import com.garvatro.threedsobfuscation.BrandingImage
import com.garvatro.threedsobfuscation.BrandingImages
import com.garvatro.threedsobfuscation.BrandingViewBinding

internal class BrandingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val binding = BrandingViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun updateBranding(images: BrandingImages?) {
        // Visible when at least one image object exists; if its url() is null the slot is still
        // cleared, so the view can appear with empty slots.
        val hasBranding = images?.primary != null || images?.secondary != null
        visibility = if (hasBranding) VISIBLE else GONE

        loadImage(binding.primaryImage, images?.primary)
        loadImage(binding.secondaryImage, images?.secondary)
    }

    private fun loadImage(imageView: ImageView, image: BrandingImage?) {
        image?.url()?.let { Uri.parse(it) }?.let { uri ->
            Glide.with(this)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transition(GenericTransitionOptions.with(R.anim.cko_entry_animation_fade_in))
                .into(imageView)
        } ?: imageView.setImageResource(0)
    }
}
