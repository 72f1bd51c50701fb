/*
 * Builds and drives the native and HTML challenge screen. observeFlow starts a flow that
 * ChallengeObserver collects. For a challenge status, ChallengeObserver binds ChallengeViews to
 * the activity's root and calls render, which shows either the web view or the native content; on
 * completion it finishes the activity with the result. The native path fills the texts, entry,
 * select lists, buttons and footer, wires clicks to ChallengeViewModel, then applies the
 * UICustomization. The binding classes look up child views, and the extensions below set colors,
 * fonts and backgrounds only where the customization supplies them.
 */
package com.garvatro.threedsobfuscation

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.widget.CompoundButtonCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.garvatro.threeds.R
import com.garvatro.threeds.domain.model.BackgroundCustomization
import com.garvatro.threeds.domain.model.ButtonCustomization
import com.garvatro.threeds.domain.model.ChallengeImageUrls
import com.garvatro.threeds.domain.model.LabelCustomization
import com.garvatro.threeds.domain.model.TextCustomization
import com.garvatro.threeds.domain.model.TextStyleCustomization
import com.garvatro.threeds.domain.model.UICustomization
import com.garvatro.threeds.domain.model.UiChallenge
import com.garvatro.threeds.domain.model.UiChallenge.NativeUiChallenge
import com.garvatro.threeds.ui.Checkout3DSActivity
import com.garvatro.threeds.ui.widgets.BrandingView
import com.garvatro.threeds.ui.widgets.ExpandableInfoView
import com.garvatro.threeds.ui.widgets.Footer
import com.garvatro.threeds.ui.widgets.MultiSelectView
import com.garvatro.threeds.ui.widgets.NavigationBar
import com.garvatro.threeds.ui.widgets.ProcessingView
import com.garvatro.threeds.ui.widgets.SingleSelectView
import com.garvatro.threeds.ui.widgets.ThreeDSWebView
import com.garvatro.threeds.ui.widgets.WhitelistSwitch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** The views of the challenge screen, over its layout. */
class ChallengeViews(val root: View) {
    /**
     * Each lookup runs once at construction, so root must already hold the challenge layout; a
     * null lookup fails the non-null property check.
     */
    val navigationBar: NavigationBar = root.findViewById(R.id.navigationBar)
    val processingContainer: View = root.findViewById(R.id.processingContainer)
    internal val processingView: ProcessingView = root.findViewById(R.id.processingView)
    internal val content: View = root.findViewById(R.id.challengeContent)
    internal val branding: BrandingView = root.findViewById(R.id.brandingView)
    val header: TextView = root.findViewById(R.id.challengeInfoHeader)
    val infoText: TextView = root.findViewById(R.id.challengeInfoText)
    val label: TextView = root.findViewById(R.id.challengeInfoLabel)
    val entry: EditText = root.findViewById(R.id.challengeEntry)
    internal val singleSelect: SingleSelectView = root.findViewById(R.id.singleSelect)
    internal val multiSelect: MultiSelectView = root.findViewById(R.id.multiSelect)
    val additionalInfo: TextView = root.findViewById(R.id.challengeAdditionalInfo)
    internal val whitelistSwitch: WhitelistSwitch = root.findViewById(R.id.whitelistSwitch)
    val actionButton: Button = root.findViewById(R.id.actionButton)
    val resendButton: Button = root.findViewById(R.id.resendButton)
    val footer: Footer = root.findViewById(R.id.footer)
    internal val webView: ThreeDSWebView = root.findViewById(R.id.webView)

    /** Shows [challenge] and sends the cardholder's answer to [viewModel]. */
    fun render(challenge: UiChallenge, viewModel: ChallengeViewModel) {
        // Exactly one of the two containers is visible, since a challenge is either native or
        // HTML.
        content.isVisible = challenge is NativeUiChallenge
        webView.isVisible = challenge is UiChallenge.HtmlUiChallenge
        when (challenge) {
            is UiChallenge.HtmlUiChallenge -> {
                // Every URL the form navigates to goes to the view model instead of being loaded.
                webView.setFixedWebViewClient(HtmlFormClient(viewModel))
                // The markup comes from the challenge itself rather than from a fetched page.
                webView.loadDataWithBaseURL(null, challenge.challengeHTML, "text/html", "UTF-8", null)
            }
            is NativeUiChallenge -> renderNative(challenge, viewModel)
        }
    }

    private fun renderNative(challenge: NativeUiChallenge, viewModel: ChallengeViewModel) {
        // BrandingImage uses the density to pick an image size.
        val density = root.resources.displayMetrics.density
        branding.updateBranding(BrandingImages(
            challenge.issuerImage?.let { BrandingImage(it, density) },
            challenge.paymentSystemImage?.let { BrandingImage(it, density) },
        ))
        // show hides each text view whose text is null or empty.
        header.show(challenge.challengeInfoHeader)
        infoText.show(challenge.challengeInfoText)
        label.show(challenge.challengeInfoLabel)
        entry.isVisible = challenge is NativeUiChallenge.TextChallenge
        // Clears text left from an earlier challenge, because the views under the activity root
        // persist between renders.
        entry.text?.clear()
        val select = challenge as? NativeUiChallenge.SelectChallenge
        // Each option becomes a SelectOption with its name as key and its value as display text; a
        // non-select challenge gives an empty list.
        val options = select?.challengeSelectInformation?.map { SelectOption(it.name, it.value) }.orEmpty()
        singleSelect.isVisible = select != null && !select.multiSelectChallenge
        // The hidden list is emptied, so stale options never remain in the view not in use.
        singleSelect.values = if (singleSelect.isVisible) options else emptyList()
        multiSelect.isVisible = select?.multiSelectChallenge == true
        multiSelect.values = if (multiSelect.isVisible) options else emptyList()
        additionalInfo.show((challenge as? NativeUiChallenge.OutOfBoundChallenge)?.challengeAdditionalInfo)
        whitelistSwitch.isVisible = challenge.whitelistingInfoText != null
        whitelistSwitch.text = challenge.whitelistingInfoText
        // Evaluated at click time; it gives null while the switch is hidden, so whitelisting is
        // sent only when the challenge offers it.
        val whitelisting = { whitelistSwitch.isChecked.takeIf { whitelistSwitch.isVisible } }
        actionButton.text = when (challenge) {
            is NativeUiChallenge.TextChallenge -> challenge.submitAuthenticationLabel
            is NativeUiChallenge.SelectChallenge -> challenge.submitAuthenticationLabel
            is NativeUiChallenge.OutOfBoundChallenge -> challenge.oobContinueLabel
        }
        actionButton.setOnClickListener {
            // A multi-select answer joins the selected keys with commas, so keys 01 and 03 give
            // "01,03"; a single select with nothing chosen sends null.
            when (challenge) {
                is NativeUiChallenge.TextChallenge -> viewModel.submitData(entry.text.toString(), whitelisting())
                is NativeUiChallenge.SelectChallenge -> viewModel.submitData(
                    if (challenge.multiSelectChallenge) multiSelect.selectedValues.joinToString(",") { it.key }
                    else singleSelect.selectedValue?.key,
                    whitelisting(),
                )
                is NativeUiChallenge.OutOfBoundChallenge -> viewModel.continueOob(whitelisting())
            }
        }
        // Only text challenges offer a resend button; for the other kinds show gets null and hides
        // it.
        val resendLabel = (challenge as? NativeUiChallenge.TextChallenge)?.resendInformationLabel
        resendButton.show(resendLabel)
        resendButton.setOnClickListener { viewModel.resend() }
        footer.isVisible = true
        // The why-section fills the footer's first info view and the expand-section the second.
        footer.setChallengeData(ChallengeConfig.ChallengeSection(
            challenge.whyInfoLabel, challenge.whyInfoText, challenge.expandInfoLabel, challenge.expandInfoText,
        ))
        // Customization runs last so it styles views whose content is already set; a null
        // customization falls back to UICustomization defaults.
        applyCustomization(viewModel.uiCustomization ?: UICustomization())
    }

    private fun applyCustomization(customization: UICustomization) = with(customization) {
        header.setTextStyleCustomization(informationHeaderStyleCustomization)
        infoText.setTextStyleCustomization(informationTextStyleCustomization)
        additionalInfo.setTextStyleCustomization(informationTextStyleCustomization)
        label.setTextStyleCustomization(entryLabelStyleCustomization)
        whitelistSwitch.applyLabel(whitelistLabelStyleCustomization)
        // The thumb color is a color resource resolved against the switch's context.
        whitelistLabelStyleCustomization.thumbColor?.let { whitelistSwitch.applyThumbColor(ColorResolver.resolveColor(whitelistSwitch, it)) }
        actionButton.applyButton(actionButtonStyleCustomization)
        resendButton.applyButton(alternativeButtonStyleCustomization)
        entry.setTextStyleCustomization(entryBoxStyleCustomization.input)
        entry.applyBackground(entryBoxStyleCustomization.editTextBackground)
        (singleSelect.children + multiSelect.children).filterIsInstance<CompoundButton>().forEach { button ->
            button.setTextStyleCustomization(entrySelectorStyleCustomization.label)
            // Only the compound-button children present in both select views at this moment are
            // styled, and the tint is set only when a selector color is given.
            button.resolveColor(entrySelectorStyleCustomization.selectorColor)?.let {
                CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(it))
            }
        }
        footer.binding.firstInfoView.applyCustomization(footerCustomization)
        footer.binding.secondInfoView.applyCustomization(footerCustomization)
    }

    companion object {
        /**
         * Inflated without a parent, so the XML layout params of the root apply only once it is
         * attached.
         */
        fun inflate(layoutInflater: LayoutInflater) =
            ChallengeViews(layoutInflater.inflate(R.layout.cko_challenge_activity, null))
    }
}

/** Hands the HTML form's submission, the query of its URL, to the view model. */
private class HtmlFormClient(private val viewModel: ChallengeViewModel) : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Only the encoded query is sent: a URL ending in ?a=1&b=2 gives "a=1&b=2", and a URL
        // without a query sends an empty string.
        viewModel.submitHtml(Uri.parse(url).encodedQuery.orEmpty())
        // Returning true keeps the web view from loading the URL.
        return true
    }
}

class NavigationBarBinding(root: View) {
    val heading: TextView = root.findViewById(R.id.heading)
    val cancelButton: Button = root.findViewById(R.id.cancelButton)

    companion object {
        // With attach true the inflater returns parent itself, so lookups search the whole parent
        // subtree.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup) =
            NavigationBarBinding(inflater.inflate(R.layout.cko_navigation_bar, parent, true))
    }
}

class ProcessingBinding(root: View) {
    val container: View = root.findViewById(R.id.container)
    val schemeLogo: ImageView = root.findViewById(R.id.schemeLogo)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup) =
            ProcessingBinding(inflater.inflate(R.layout.cko_processing, parent, true))
    }
}

class BrandingViewBinding(root: View) {
    val primaryImage: ImageView = root.findViewById(R.id.primaryImage)
    val secondaryImage: ImageView = root.findViewById(R.id.secondaryImage)

    companion object {
        // When attach is false the view passed on is the inflated layout root rather than parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            BrandingViewBinding(inflater.inflate(R.layout.cko_branding_view, parent, attach))
    }
}

class FooterBinding(root: View) {
    val firstInfoView: ExpandableInfoView = root.findViewById(R.id.firstInfoView)
    val secondInfoView: ExpandableInfoView = root.findViewById(R.id.secondInfoView)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            FooterBinding(inflater.inflate(R.layout.cko_footer, parent, attach))
    }
}

class ExpandableInfoViewBinding(root: View) {
    val label: CheckedTextView = root.findViewById(R.id.label)
    val content: TextView = root.findViewById(R.id.content)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ExpandableInfoViewBinding(inflater.inflate(R.layout.cko_expandable_info_view, parent, attach))
    }
}

/** An image of the ACS in the size that suits the screen's [density]. */
class BrandingImage(private val urls: ChallengeImageUrls, private val density: Float) {
    /**
     * Prefers the size matching density and falls back to the others: density 2.75 takes high,
     * then extraHigh, then medium, and gives null when all three are null.
     */
    fun url(): String? = when {
        density >= 3f -> urls.extraHigh ?: urls.high ?: urls.medium
        density >= 2f -> urls.high ?: urls.extraHigh ?: urls.medium
        else -> urls.medium ?: urls.high ?: urls.extraHigh
    }
}

class BrandingImages(val primary: BrandingImage?, val secondary: BrandingImage?)

object ChallengeConfig {
    /** The footer's two sections: why the challenge is shown, and more information. */
    class ChallengeSection(
        private val whyLabel: String?,
        private val whyText: String?,
        private val expandLabel: String?,
        private val expandText: String?,
    ) {
        fun firstLabel() = whyLabel
        fun firstInfo() = whyText
        fun secondLabel() = expandLabel
        fun secondInfo() = expandText
    }
}

class StateObserver(private val activity: Checkout3DSActivity) : FlowCollector<ChallengeEvent> {
    override suspend fun emit(value: ChallengeEvent) {
        // Runs inside the Checkout3DSActivity companion so its members are in scope for the call.
        with(Checkout3DSActivity) { activity.handleState(value) }
    }
}

/** Renders the status: the challenge on the screen, or the result that finishes it. */
class ChallengeObserver(private val activity: Checkout3DSActivity) : FlowCollector<ProcessingStatus> {
    /**
     * Statuses other than Challenge and Completed are ignored.
     */
    override suspend fun emit(value: ProcessingStatus) {
        when (value) {
            is ProcessingStatus.Challenge ->
                ChallengeViews(activity.findViewById(R.id.cko_challenge_root)).render(value.challenge, activity.viewModel)
            is ProcessingStatus.Completed -> with(Checkout3DSActivity) { activity.finishWithResult(value.result) }
            else -> Unit
        }
    }
}

fun <T> LifecycleOwner.observeFlow(flow: Flow<T>, collector: FlowCollector<T>) {
    // Collects within lifecycleScope, so collection stops when the owner is destroyed; each call
    // starts a separate collector.
    lifecycleScope.launch { flow.collect(collector) }
}

/** Back works as the navigation bar's cancel. */
class BackPressedCallback(private val activity: Checkout3DSActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Clicking the cancel button reuses whatever handling that button has.
        activity.findViewById<View>(R.id.cancelButton).performClick()
    }
}

/** Runs once the processing screen is hidden: the screen waits for the next event. */
class CancelAction(private val activity: Checkout3DSActivity) : () -> Unit {
    override fun invoke() {
        // Setting Idle lets the screen react to the next event.
        activity.viewModel.events.value = ChallengeEvent.Idle
    }
}

/** Runs once the processing screen is hidden: the screen finishes with the error. */
class ErrorAction(private val activity: Checkout3DSActivity, private val event: ChallengeEvent.Error) : () -> Unit {
    override fun invoke() {
        with(Checkout3DSActivity) { activity.finishWithResult(event.error) }
    }
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * A null resource id gives null, so callers skip that styling step.
 */
fun View.resolveColor(colorRes: Int?): Int? = colorRes?.let { ColorResolver.resolveColor(this, it) }

fun TextView.applyStyle(customization: TextCustomization) {
    applyLabel(customization)
    // Text from the customization replaces the current text; a null text leaves it.
    customization.text?.let { setText(it) }
}

fun TextView.setTextStyleCustomization(customization: TextStyleCustomization) = applyLabel(customization)

/**
 * Color and font are each applied only when given, so unset fields keep the layout's styles.
 */
private fun TextView.applyLabel(customization: LabelCustomization) {
    resolveColor(customization.textColor)?.let { setTextColor(it) }
    customization.textFont?.let { typeface = ResourcesCompat.getFont(context, it) }
}

private fun TextView.show(text: String?) {
    // Null and empty text both hide the view, and the text is assigned either way.
    isVisible = !text.isNullOrEmpty()
    this.text = text
}

private fun View.applyBackground(background: BackgroundCustomization) {
    val resources = context.resources
    // Each call replaces the background with a new drawable; fields left null keep that drawable's
    // defaults.
    this.background = GradientDrawable().apply {
        resolveColor(background.backgroundColor)?.let { setColor(it) }
        // Corner radius and border width are dimension resources converted to pixels.
        background.cornerRadius?.let { cornerRadius = resources.getDimension(it) }
        val borderColor = resolveColor(background.borderColor)
        val borderWidth = background.borderWidth?.let { resources.getDimensionPixelSize(it) }
        // A stroke needs both a color and a width; either one alone draws no border.
        if (borderColor != null && borderWidth != null) setStroke(borderWidth, borderColor)
    }
    // Elevation is set on the view itself, not on the drawable.
    background.bgElevation?.let { elevation = resources.getDimension(it) }
}

private fun Button.applyButton(customization: ButtonCustomization) {
    applyBackground(customization.buttonBackground)
    setTextStyleCustomization(customization.label)
}
