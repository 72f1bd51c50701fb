package com.garvatro.threeds

import android.app.Activity
import android.widget.EditText
import android.view.View
import com.garvatro.threeds.domain.model.AuthenticationCompleted
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import com.garvatro.threeds.domain.model.Warning
import com.garvatro.threeds.standalone.Standalone3DSService
import com.garvatro.threeds.standalone.api.ThreeDS2Service
import com.garvatro.threeds.standalone.dochallenge.models.ChallengeParameters
import com.garvatro.threeds.standalone.models.AuthenticationRequestParameters
import com.garvatro.threeds.standalone.models.ConfigParameters
import com.garvatro.threeds.standalone.models.DirectoryServerData
import com.garvatro.threeds.standalone.models.StandaloneResult
import com.garvatro.threeds.standalone.models.ThreeDS2ServiceConfiguration
import com.garvatro.threeds.ui.Checkout3DSActivity
import com.garvatro.threedsobfuscation.PreferencesStore
import com.garvatro.threedsobfuscation.ProcessingStatus
import com.garvatro.threedsobfuscation.ThreeDS2Exception
import com.garvatro.threedsobfuscation.TransactionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandaloneFlowTest {

    private val application = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun configuration(dsId: String? = null, dsKey: String? = null): ThreeDS2ServiceConfiguration {
        val ds = StandIn.get("/ds")
        val data = DirectoryServerData(dsId ?: ds["dsId"] as String, dsKey ?: ds["dsPublicKey"] as String, ds["dsRootCertificates"] as List<String>)
        return ThreeDS2ServiceConfiguration(application, ConfigParameters(data, ds["messageVersion"] as String, "visa"))
    }

    private fun initialize(configuration: ThreeDS2ServiceConfiguration) =
        (Standalone3DSService(Environment.SANDBOX).initialize(configuration) as StandaloneResult.Success<ThreeDS2Service>).value

    @After
    fun cleanup() = Standalone3DSService.deactivateCurrentSession()

    @Test
    fun `a second initialize fails while a session is active and works after cleanup`() {
        val service = initialize(configuration())
        val duplicate = Standalone3DSService(Environment.SANDBOX).initialize(configuration())
        // The refusal comes back as a Failure value, not as an exception.
        assertEquals(AuthenticationErrorType.AuthenticationProcessError, ((duplicate as StandaloneResult.Failure).error).errorType)

        service.cleanup()
        val again = initialize(configuration())
        again.cleanup()
        try {
            // Only ThreeDS2Exception is caught, so the AssertionError below escapes and fails the
            // test if this second cleanup returns normally.
            again.cleanup()
            throw AssertionError("cleanup without a context must throw")
        } catch (expected: ThreeDS2Exception) {
        }
    }

    @Test
    fun `request parameters carry the device data for the DS, and fail without a DS id or a readable key`() {
        val transaction = initialize(configuration()).createTransaction()
        val parameters = (transaction.getAuthenticationRequestParameters() as StandaloneResult.Success).value
        // The expected app id is read back through the same PreferencesStore and IdcilIvg calls,
        // so sdkAppId must equal the stored value.
        val storedAppId = PreferencesStore.getInstance(application, Application.IdcilIvg("")).preferences.getString(Application.IdcilIvg(""), null)
        assertEquals(storedAppId, parameters.sdkAppId)
        assertEquals("2.2.0", parameters.messageVersion)
        assertTrue(parameters.sdkEphemeralPublicKey.contains("\"crv\":\"P-256\""))
        assertEquals(5, parameters.deviceData.split('.').size)
        transaction.close()
        assertNull(TransactionState.channelCrypto)

        // Both broken configurations still get through initialize, because the helper's cast would
        // throw otherwise; the fault must surface as a Failure from
        // getAuthenticationRequestParameters.
        for (broken in listOf(configuration(dsId = ""), configuration(dsKey = "bm90IGEga2V5"))) {
            // The earlier service is never cleaned up and each pass initializes again, so the
            // active session is dropped first.
            Standalone3DSService.deactivateCurrentSession()
            val result = initialize(broken).createTransaction().getAuthenticationRequestParameters()
            assertTrue(result is StandaloneResult.Failure<AuthenticationError>)
        }
    }

    @Test
    fun `a transaction without a context or after cleanup fails instead of running`() {
        // A null context still initializes and creates a transaction; only building the request
        // parameters reports the Failure.
        val orphan = initialize(ThreeDS2ServiceConfiguration(null, configuration().configParameters)).createTransaction()
        assertTrue(orphan.getAuthenticationRequestParameters() is StandaloneResult.Failure<AuthenticationError>)

        val service = initialize(configuration())
        val transaction = service.createTransaction()
        service.cleanup()
        val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = StandIn.Result()
        transaction.doChallenge(merchant, ChallengeParameters("a", "b", "c", "d"), result)
        assertTrue(result.await() is AuthenticationError)
        // No intent was started from the merchant activity, so no challenge screen opened.
        assertNull(shadowOf(merchant).nextStartedActivity)
    }

    @Test
    fun `doChallenge runs the challenge that the DS answered for the request parameters`() {
        val service = initialize(configuration())
        val transaction = service.createTransaction()
        val parameters: AuthenticationRequestParameters = (transaction.getAuthenticationRequestParameters() as StandaloneResult.Success).value
        val authentication = StandIn.post("/ds/authentications", mapOf(
            "deviceData" to parameters.deviceData, "sdkTransactionId" to parameters.sdkTransactionId,
            "sdkAppId" to parameters.sdkAppId, "sdkReferenceNumber" to parameters.sdkReferenceNumber,
            "sdkEphemeralPublicKey" to parameters.sdkEphemeralPublicKey, "messageVersion" to parameters.messageVersion,
            "challenge" to "text",
        ))
        val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = StandIn.Result()
        transaction.doChallenge(merchant, ChallengeParameters(
            authentication["threeDSServerTransID"] as String, authentication["acsTransID"] as String,
            authentication["acsRefNumber"] as String, authentication["acsSignedContent"] as String,
        ), result)

        // Robolectric only records the started intent, so the test launches Checkout3DSActivity
        // from it.
        val activity = Robolectric.buildActivity(Checkout3DSActivity::class.java, shadowOf(merchant).nextStartedActivity).setup().get()
        StandIn.idleUntil { activity.viewModel.status.value is ProcessingStatus.Challenge }
        activity.findViewById<EditText>(R.id.challengeEntry).setText(authentication["otp"] as String)
        activity.findViewById<View>(R.id.actionButton).performClick()
        assertEquals("Y", (result.await() as AuthenticationCompleted).transactionStatus)
        assertEquals(parameters.sdkTransactionId, (result.value as AuthenticationCompleted).sdkTransactionId)
        // The module test sets an emulator fingerprint to get a warning; here the default device
        // gives none.
        assertEquals(emptyList<Warning>(), service.warnings)
        service.cleanup()
    }
}
