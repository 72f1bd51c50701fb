/*
 * Hosts an authentication challenge screen. onCreate reads session info, a result receiver and
 * optional challenge parameters from the intent built by createIntent, then picks a view model
 * factory from them. It then applies the view model's locale and UI customisation and starts
 * observing the view model's event and status flows. handleState turns challenge events into
 * fading a processing overlay in or out, and on hide or error it runs CancelAction or ErrorAction
 * once the overlay's exit animation ends. The cancel button either logs or cancels the transaction
 * and posts an error event. finishWithResult resets that state, closes the activity and hands the
 * result to the receiver. Everything here depends on views, viewModel and resultReceiver, so
 * onCreate must have set them first.
 */
package com.garvatro.threeds.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.annotation.AnimRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.bumptech.glide.Glide
import com.garvatro.threeds.Application
import com.garvatro.threeds.R
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import com.garvatro.threeds.domain.model.AuthenticationResult
import com.garvatro.threeds.domain.model.ResultType
import com.garvatro.threeds.standalone.dochallenge.models.InternalChallengeParameters
import com.garvatro.threedsobfuscation.BackPressedCallback
import com.garvatro.threedsobfuscation.CancelAction
import com.garvatro.threedsobfuscation.ChallengeEvent
import com.garvatro.threedsobfuscation.ChallengeObserver
import com.garvatro.threedsobfuscation.ChallengeViewModel
import com.garvatro.threedsobfuscation.ChallengeViews
import com.garvatro.threedsobfuscation.ConfigFactory
import com.garvatro.threedsobfuscation.ErrorAction
import com.garvatro.threedsobfuscation.EventLogger
import com.garvatro.threedsobfuscation.InvalidInputException
import com.garvatro.threedsobfuscation.ProcessingStatus
import com.garvatro.threedsobfuscation.SessionInfo
import com.garvatro.threedsobfuscation.StateObserver
import com.garvatro.threedsobfuscation.TransactionState
import com.garvatro.threedsobfuscation.applyStyle
import com.garvatro.threedsobfuscation.observeFlow
import com.garvatro.threedsobfuscation.resolveColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

@Suppress("Detekt.TooManyFunctions")
class Checkout3DSActivity : AppCompatActivity() {

    /**
     * Set only by the inflate call in onCreate; setupListeners, handleState, hideProcessing and
     * onCancelClick all read it and would throw if run earlier.
     */
    private lateinit var views: ChallengeViews

    lateinit var viewModel: ChallengeViewModel
    private lateinit var resultReceiver: ResultReceiver

    /**
     * Only one of configFactory and parametersFactory is ever assigned, chosen by
     * hasChallengeParameters, so the other must stay unread.
     */
    private lateinit var configFactory: ConfigFactory
    private lateinit var parametersFactory: TransactionState
    private var hasChallengeParameters = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the challenge window out of screenshots and the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        onBackPressedDispatcher.addCallback(
            this,
            BackPressedCallback(this@Checkout3DSActivity)
        )

        // The three extra keys are built the same way as in createIntent, so the two places must
        // stay in step or the lookups return null.
        val sessionInfo = intent.extras?.getParcelable<SessionInfo>(Application.IdcilIvg("") + SessionInfo::class.java.simpleName)
        val internalChallengeParameters = intent.extras?.getParcelable<InternalChallengeParameters>(Application.IdcilIvg("") + InternalChallengeParameters::class.java.simpleName)
        val resultReceiver = intent.extras?.getParcelable<ResultReceiver>(Application.IdcilIvg("") + ResultReceiver::class.java.simpleName)

        // A missing session or receiver ends onCreate with an exception; only the challenge
        // parameters may be absent.
        if (sessionInfo == null) {
            throw InvalidInputException(Application.IdcilIvg(""), Application.IdcilIvg(""))
        }
        if (resultReceiver == null) {
            throw InvalidInputException(Application.IdcilIvg(""), Application.IdcilIvg(""))
        }

        hasChallengeParameters = internalChallengeParameters != null
        if (hasChallengeParameters) {
            // TransactionState is referenced as a single shared instance, so the parameters stored
            // on it outlive this activity.
            parametersFactory = TransactionState
            parametersFactory.challengeParameters = internalChallengeParameters
        } else {
            configFactory = ConfigFactory(sessionInfo)
        }

        this.resultReceiver = resultReceiver

        // ViewModelProvider reuses an existing ChallengeViewModel for this activity across
        // configuration changes, so the chosen factory is only used on first creation.
        viewModel = if (hasChallengeParameters) {
            ViewModelProvider(this, parametersFactory).get(ChallengeViewModel::class.java)
        } else {
            ViewModelProvider(this, configFactory).get(ChallengeViewModel::class.java)
        }

        // The locale is applied before inflating the layout so its strings and resources resolve
        // in the view model's language.
        val locale = viewModel.locale
        val config = Configuration()
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)

        views = ChallengeViews.inflate(layoutInflater)
        setContentView(views.root)

        setupListeners()

        observeFlow(viewModel.events, StateObserver(this))
        observeFlow(viewModel.status, ChallengeObserver(this))

        // A null uiCustomization, or a null navigationBarCustomization, leaves the navigation bar
        // with its default look.
        viewModel.uiCustomization?.apply {
            val navigationBarView = views.navigationBar
            navigationBarCustomization?.let { customization ->
                navigationBarView.resolveColor(customization.backgroundColor)?.let {
                    navigationBarView.setBackgroundColor(it)
                }
                customization.panelElevation?.let {
                    navigationBarView.elevation = navigationBarView.resources.getDimension(it)
                }
                navigationBarView.binding.heading.applyStyle(customization.headingStyleCustomization)
                navigationBarView.binding.cancelButton.applyStyle(customization.buttonStyleCustomization)
            }
        }
    }

    private fun setupListeners() {
        views.navigationBar.setOnCancelClickListener {
            onCancelClick()
        }
        // Returning true consumes every touch on the processing overlay, so views underneath
        // cannot be tapped while it is shown.
        views.processingContainer.setOnTouchListener { _, _ ->
            true
        }
    }

    /**
     * Animates the processing screen out before running [nextAction], or runs it at once when the screen is not shown
     */
    private fun hideProcessing(nextAction: () -> Unit) {
        // Two animations run together: nextAction is tied to the end of the inner view's shrink,
        // and the container is only set gone after its own fade ends.
        if (views.processingContainer.isVisible) {
            startAnimation(
                views.processingView,
                R.anim.cko_exit_animation_shrink_fade_out_center,
                onEnd = nextAction
            )
            startAnimation(
                views.processingContainer,
                R.anim.cko_exit_animation_fade_out,
                onEnd = { views.processingContainer.isGone = true }
            )
        } else {
            nextAction()
        }
    }

    companion object {

        fun createIntent(
            context: Context,
            sessionInfo: SessionInfo,
            resultReceiver: ResultReceiver,
            internalChallengeParameters: InternalChallengeParameters?
        ): Intent = Intent(context, Checkout3DSActivity::class.java).apply {
            // A null internalChallengeParameters is still stored, so onCreate reads it back as
            // null and takes the ConfigFactory path.
            putExtra(Application.IdcilIvg("") + SessionInfo::class.java.simpleName, sessionInfo)
            putExtra(Application.IdcilIvg("") + ResultReceiver::class.java.simpleName, resultReceiver)
            putExtra(Application.IdcilIvg("") + InternalChallengeParameters::class.java.simpleName, internalChallengeParameters)
        }

        /**
         * Shows or hides the processing screen for the given event
         */
        @JvmStatic
        fun Checkout3DSActivity.handleState(event: ChallengeEvent) = when (event) {
            is ChallengeEvent.ShowProcessing -> {
                // An event that arrives while the overlay is already visible is ignored, so its
                // entry animations do not restart.
                if (!views.processingContainer.isVisible) {
                    views.processingView.showScheme(event.scheme)
                    views.processingView.setBackgroundVisible(event.backgroundVisible)
                    // backgroundVisible true selects the initial-screen colour, and false selects
                    // the challenge-screen colour.
                    val colorResourceId = when {
                        event.backgroundVisible -> R.color.cko_initial_processing_screen_background
                        else -> R.color.cko_challenge_processing_screen_background
                    }

                    views.processingContainer.setBackgroundColor(
                        ResourcesCompat.getColor(resources, colorResourceId, theme)
                    )

                    // The container is made visible before the animations start so they play on a
                    // shown view.
                    views.processingContainer.isVisible = true
                    startAnimation(views.processingView, R.anim.cko_entry_animation_grow_fade_in_center)
                    startAnimation(views.processingContainer, R.anim.cko_entry_animation_fade_in)
                } else Unit
            }
            is ChallengeEvent.Hide -> hideProcessing(CancelAction(this))
            is ChallengeEvent.Error -> hideProcessing(ErrorAction(this, event))
            is ChallengeEvent.Idle -> Unit
        }

        /**
         * Logs the click when the status is already [ProcessingStatus.Idle], otherwise cancels the transaction and reports an error
         */
        private fun Checkout3DSActivity.onCancelClick() {
            val status = viewModel.status.value

            // With the status already Idle, the click is only logged and nothing is cancelled.
            if (status == ProcessingStatus.Idle) {
                EventLogger.log(Application.IdcilIvg("") + status)
            } else {
                viewModel.reset()
                // NonCancellable keeps the cancel call running even if viewModelScope is cancelled
                // when the view model is cleared.
                viewModel.viewModelScope.launch(Dispatchers.IO + NonCancellable) {
                    viewModel.cancelTransaction()
                }
                val authenticationError = AuthenticationError(
                    AuthenticationErrorType.AuthenticationProcessError,
                    Application.IdcilIvg("")
                )
                // The status is reset to Idle and an Error event is posted; handleState maps that
                // event to hideProcessing with an ErrorAction.
                viewModel.status.value = ProcessingStatus.Idle
                viewModel.events.value = ChallengeEvent.Error(authenticationError)
            }
        }

        @JvmStatic
        fun Checkout3DSActivity.finishWithResult(authenticationResult: AuthenticationResult) {
            // Both flows are set to Idle first, so any observer sees no pending processing or
            // error while the activity closes.
            viewModel.events.value = ChallengeEvent.Idle
            viewModel.status.value = ProcessingStatus.Idle

            // Only ResultType.Completed gives RESULT_OK, and every other result type gives
            // RESULT_CANCELED.
            val resultCode = if (authenticationResult.resultType == ResultType.Completed) Activity.RESULT_OK else Activity.RESULT_CANCELED
            val resultData = bundleOf(Application.IdcilIvg("") to authenticationResult)

            Glide.get(this).clearMemory()
            // setResult carries only the code; the AuthenticationResult itself travels in the
            // bundle sent through resultReceiver.
            setResult(resultCode)

            // finish only schedules the close, so the lines after it still run. Passing zeros to
            // overridePendingTransition suppresses the exit animation.
            finish()
            overridePendingTransition(0, 0)
            resultReceiver.send(resultCode, resultData)
        }
    }

    /**
     * Animation listener that runs [onEnd] when the animation ends
     */
    class AnimationEndListener(private val onEnd: (() -> Unit)? = null) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) = Unit
        override fun onAnimationRepeat(animation: Animation) = Unit
        /**
         * A null onEnd makes the end callback do nothing.
         */
        override fun onAnimationEnd(animation: Animation) = onEnd?.invoke() ?: Unit
    }

    /**
     * Starts view animation
     *
     * @param view needs to be animated
     * @param entryAnimation animation int id
     * @param onEnd handles view state at the end of the animation
     */
    private fun startAnimation(view: View, @AnimRes entryAnimation: Int, onEnd: (() -> Unit)? = null) {
        // The listener is attached before the animation starts, so onEnd is sure to be wired when
        // the end is reported.
        val animation = AnimationUtils.loadAnimation(view.context, entryAnimation)
        val animationEndListener = AnimationEndListener(onEnd)
        animation.setAnimationListener(animationEndListener)
        view.startAnimation(animation)
    }
}
