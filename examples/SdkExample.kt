// Example, not a test: a merchant app's part of a 3-D Secure session, run under Robolectric
// against the stand-in server. The challenge kind comes from -Dchallenge (default text).
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import androidx.core.view.children
import com.garvatro.threeds.Checkout3DSService
import com.garvatro.threeds.Environment
import com.garvatro.threeds.R
import com.garvatro.threeds.StandIn
import com.garvatro.threeds.domain.model.AuthenticationCompleted
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threedsobfuscation.ProcessingStatus
import com.garvatro.threedsobfuscation.SelectOption
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        // The property picks both the challenge the session asks for and the branch below that
        // answers it.
        val challenge = System.getProperty("challenge", "text")
        // otp is the answer to give. For the select kinds it is a comma-separated list of option
        // keys.
        val (parameters, otp) = StandIn.session(challenge)
        val result = StandIn.Result()
        Checkout3DSService(RuntimeEnvironment.getApplication(), Environment.SANDBOX).authenticate(parameters, result)

        val activity = StandIn.startedActivity().get()
        // Waits for whichever comes first: a challenge screen, or a result reached without one,
        // frictionless or failed.
        StandIn.idleUntil { activity.viewModel.status.value is ProcessingStatus.Challenge || result.value != null }
        // Null when the flow finished without a challenge; the answering step is then skipped and
        // the result printed.
        val screen = activity.viewModel.status.value as? ProcessingStatus.Challenge
        if (screen != null) {
            println("The challenge screen shows: ${screen.challenge::class.simpleName}; the code is $otp")
            // Answers as a cardholder would. HTML loads the form's submit URL with the code in the
            // WebView, out-of-band approves through the server, select clicks the options whose
            // keys are in otp, and the rest types the code.
            when (challenge) {
                "html" -> activity.findViewById<WebView>(R.id.webView).loadUrl("https://acs.html.challenge/submit?code=$otp")
                "oob" -> StandIn.post("/acs/${screen.challenge.acsTransactionId}/approve")
                "single_select", "multi_select" -> (activity.findViewById<ViewGroup>(R.id.singleSelect).children +
                    activity.findViewById<ViewGroup>(R.id.multiSelect).children).filterIsInstance<CompoundButton>()
                    .filter { (it.tag as SelectOption).key in otp.split(",") }.forEach { it.performClick() }
                else -> activity.findViewById<EditText>(R.id.challengeEntry).setText(otp)
            }
            // The HTML form submits itself through the WebView, so only the other kinds need the
            // action button.
            if (challenge != "html") activity.findViewById<View>(R.id.actionButton).performClick()
        }
        // await blocks until the callback delivers the result; only a few fields of each result
        // type are printed.
        println(when (val done = result.await()) {
            is AuthenticationCompleted -> "AuthenticationCompleted(sdkTransactionId=${done.sdkTransactionId}, transactionStatus=${done.transactionStatus})"
            is AuthenticationError -> "AuthenticationError(errorType=${done.errorType}, errorCode=${done.errorCode})"
            else -> done.toString()
        })
    }
}
