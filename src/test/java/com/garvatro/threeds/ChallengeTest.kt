/*
 * Drives challenge screens end to end under Robolectric against the StandIn server. start makes a
 * session of a given challenge kind and calls authenticate on a new Checkout3DSService. It then
 * starts the activity the SDK asked for and waits for its first screen. The returned Run answers
 * through the real views, and awaitScreen waits for each next screen. StandIn.Result gives the
 * final transaction status or error type, and endSession ends any session left open so the next
 * test can begin one.
 */
package com.garvatro.threeds

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.webkit.WebView
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.garvatro.threeds.domain.model.AuthenticationCompleted
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import com.garvatro.threeds.domain.model.UICustomization
import com.garvatro.threeds.domain.model.UiChallenge
import com.garvatro.threeds.ui.Checkout3DSActivity
import com.garvatro.threedsobfuscation.ChallengeEvent
import com.garvatro.threedsobfuscation.ProcessingStatus
import com.garvatro.threedsobfuscation.SdkConfig
import com.garvatro.threedsobfuscation.SelectOption
import com.garvatro.threedsobfuscation.ThreeDsSessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChallengeTest {

    /**
     * Bundles one challenge's activity controller, the session's otp and its callback; screen
     * holds the last screen awaitScreen returned.
     */
    private class Run(val controller: ActivityController<Checkout3DSActivity>, val otp: String, val result: StandIn.Result) {
        val activity: Checkout3DSActivity get() = controller.get()
        var screen: UiChallenge? = null

        /** Waits until the next challenge screen is shown and idle. */
        fun awaitScreen(): UiChallenge {
            // Identity rather than equality tells a new screen from the previous one, so a repeat
            // with the same content still counts as new. The wait also requires the view model's
            // events to be back at Idle before the views are used.
            val previous = screen
            StandIn.idleUntil {
                val status = activity.viewModel.status.value
                status is ProcessingStatus.Challenge && status.challenge !== previous && activity.viewModel.events.value == ChallengeEvent.Idle
            }
            return (activity.viewModel.status.value as ProcessingStatus.Challenge).challenge.also { screen = it }
        }

        fun <T : View> view(id: Int): T = activity.findViewById(id)

        fun submit(code: String) {
            view<EditText>(R.id.challengeEntry).setText(code)
            view<View>(R.id.actionButton).performClick()
        }

        /**
         * Clicks each CompoundButton in the select group whose SelectOption tag has a key in keys;
         * in a multi-select session the otp holds the keys joined by commas.
         */
        fun pick(selectId: Int, keys: List<String>) = view<View>(selectId).let { it as android.view.ViewGroup }.children
            .filterIsInstance<CompoundButton>().filter { (it.tag as SelectOption).key in keys }.forEach { it.performClick() }
    }

    /**
     * The config is set on service.core before authenticate so the session reads it, and the Run
     * returns only once the first challenge screen is showing.
     */
    private fun start(kind: String, customization: UICustomization? = null, config: SdkConfig = SdkConfig()): Run {
        val (parameters, otp) = StandIn.session(kind)
        val result = StandIn.Result()
        val service = Checkout3DSService(RuntimeEnvironment.getApplication(), Environment.SANDBOX, uiCustomization = customization)
        service.core.sdkConfig = config
        service.authenticate(parameters, result)
        return Run(StandIn.startedActivity(), otp, result).apply { awaitScreen() }
    }

    /**
     * Ends a session a test left open; in SessionFlowTest a second authenticate while one session
     * runs fails with AuthenticationProcessError.
     */
    @After
    fun endSession() {
        ThreeDsSessionState.getManager().sessionId?.let { ThreeDsSessionState.getManager().end(it) }
    }

    private fun StandIn.Result.status() = (await() as AuthenticationCompleted).transactionStatus

    private fun StandIn.Result.errorType() = (await() as AuthenticationError).errorType

    @Test
    fun `a text challenge shows the ACS's texts, takes a wrong code, a resend and then the right code`() {
        val run = start("text")
        assertEquals("Confirm your payment", run.view<TextView>(R.id.challengeInfoHeader).text.toString())
        assertEquals("Code", run.view<TextView>(R.id.challengeInfoLabel).text.toString())
        assertEquals(View.VISIBLE, run.view<View>(R.id.resendButton).visibility)

        // Sends a code that surely differs from the otp, 111111 when the otp is 000000 and 000000
        // otherwise, so the ACS answers with a screen saying the code is not right.
        run.submit(if (run.otp == "000000") "111111" else "000000")
        run.awaitScreen()
        assertTrue(run.view<TextView>(R.id.challengeInfoText).text.contains("not right"))

        run.view<View>(R.id.resendButton).performClick()
        assertEquals(2, run.awaitScreen().acsCounterAtoS)
        run.submit(run.otp)
        assertEquals("Y", run.result.status())
    }

    @Test
    fun `select challenges send the options picked`() {
        val single = start("single_select")
        // A select challenge hides the text entry; a single select takes one key, the otp itself.
        assertEquals(View.GONE, single.view<View>(R.id.challengeEntry).visibility)
        single.pick(R.id.singleSelect, listOf(single.otp))
        single.view<View>(R.id.actionButton).performClick()
        assertEquals("Y", single.result.status())

        val multi = start("multi_select")
        multi.pick(R.id.multiSelect, multi.otp.split(","))
        multi.view<View>(R.id.actionButton).performClick()
        assertEquals("Y", multi.result.status())
    }

    @Test
    fun `an out-of-band challenge completes once the bank app approved it`() {
        val run = start("oob")
        assertTrue(run.view<TextView>(R.id.challengeAdditionalInfo).isShown)
        // A click before the bank app has approved only yields another out-of-band screen; after
        // the post to approve, the same click completes the challenge.
        run.view<View>(R.id.actionButton).performClick()
        val again = run.awaitScreen()
        assertTrue(again is UiChallenge.NativeUiChallenge.OutOfBoundChallenge)

        StandIn.post("/acs/${again.acsTransactionId}/approve")
        run.view<View>(R.id.actionButton).performClick()
        assertEquals("Y", run.result.status())
    }

    @Test
    fun `an HTML challenge sends the form's data from its submit URL`() {
        val run = start("html")
        val webView = run.view<WebView>(R.id.webView)
        assertTrue(webView.isShown)
        // Loading the submit URL with the otp as its code query takes the place of posting the
        // form; the SDK reads the data from that URL.
        webView.loadUrl("https://acs.html.challenge/submit?code=${run.otp}")
        assertEquals("Y", run.result.status())
    }

    @Test
    fun `back cancels the challenge and an unanswered challenge times out`() {
        val cancelled = start("text")
        cancelled.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(AuthenticationErrorType.AuthenticationProcessError, cancelled.result.errorType())

        val (parameters, _) = StandIn.session("text")
        val result = StandIn.Result()
        Checkout3DSService(RuntimeEnvironment.getApplication(), Environment.SANDBOX).apply {
            // A maxTimeoutMinutes of 0 leaves no time to answer, so starting the activity is
            // enough for the result to become an AuthenticationProcessError.
            core.sdkConfig = SdkConfig(maxTimeoutMinutes = 0)
        }.authenticate(parameters, result)
        StandIn.startedActivity()
        assertEquals(AuthenticationErrorType.AuthenticationProcessError, result.errorType())
    }

    @Test
    fun `a CRes that can't be decrypted is reported and ends in a protocol error`() {
        val run = start("text")
        // Makes the StandIn server garble the next CRes of this ACS transaction, so the answer to
        // the otp can't be decrypted.
        StandIn.post("/acs/${run.screen!!.acsTransactionId}/garble")
        run.submit(run.otp)
        assertEquals(AuthenticationErrorType.ProtocolError, run.result.errorType())
    }

    @Test
    fun `the UI customization styles the views it names`() {
        val blue = R.color.cko_challenge_action_button_background_color
        val grey = R.color.cko_challenge_entry_box_border_color
        // all sets the tint for every view, and the named parts override it. The resend button,
        // named nowhere, takes its text color from that tint, while the action button's background
        // turns grey.
        val customization = UICustomization().apply {
            all { tint = blue }
            navigationBar { backgroundColor = grey }
            entryLabel { textColor = blue }
            actionButton { background { backgroundColor = grey } }
        }
        val run = start("text", customization)
        val context = run.activity
        assertEquals(ContextCompat.getColor(context, grey), (run.view<View>(R.id.navigationBar).background as ColorDrawable).color)
        assertEquals(ContextCompat.getColor(context, blue), run.view<TextView>(R.id.challengeInfoLabel).currentTextColor)
        assertEquals(ContextCompat.getColor(context, grey), (run.view<View>(R.id.actionButton).background as GradientDrawable).color!!.defaultColor)
        assertEquals(ContextCompat.getColor(context, blue), (run.view<TextView>(R.id.resendButton)).currentTextColor)
        // Cancels and waits for the result so the session has ended before the next test.
        run.activity.findViewById<View>(R.id.cancelButton).performClick()
        run.result.await()
    }

    @Test
    fun `the selection and the footer's expanded state survive a configuration change`() {
        val run = start("single_select")
        run.pick(R.id.singleSelect, listOf(run.otp))
        run.view<View>(R.id.firstInfoView).performClick()
        // Recreates the activity; idling the main looper lets the new one restore its views before
        // they are read.
        run.controller.recreate()
        ShadowLooper.idleMainLooper()

        val checked = run.view<android.view.ViewGroup>(R.id.singleSelect).children.filterIsInstance<CompoundButton>().single { it.isChecked }
        assertEquals(run.otp, (checked.tag as SelectOption).key)
        val footer = run.view<View>(R.id.footer)
        // The label of the first info view, a CheckedTextView, shows whether that footer entry is
        // expanded.
        assertTrue(footer.findViewById<View>(R.id.firstInfoView).findViewById<CheckedTextView>(R.id.label).isChecked)
        run.view<View>(R.id.actionButton).performClick()
        assertEquals("Y", run.result.status())
    }
}
