/*
 * Tests session behavior of Checkout3DSService against the StandIn server under Robolectric. It
 * covers which warnings the device and app checks report, how long the SDK App ID lasts and
 * frictionless completion. It also covers how errors end a session and how an app URL brings a
 * running challenge forward. service builds a new SDK service for each step, so what carries over
 * is what the SDK keeps beyond one instance, such as the stored SDK App ID and the running
 * session.
 */
package com.garvatro.threeds

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import com.garvatro.threeds.domain.model.AuthenticationCompleted
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import com.garvatro.threeds.domain.model.AuthenticationParameters
import com.garvatro.threeds.domain.model.Warning
import com.garvatro.threeds.sec.PackageUpdateBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {

    private val application = RuntimeEnvironment.getApplication()

    private fun service(appUrl: Uri? = null) = Checkout3DSService(application, Environment.SANDBOX, appUrl = appUrl)

    @Test
    fun `warnings report the device and app checks that hold`() {
        // An emulator fingerprint and the debuggable flag give EmulatorUsed and IntegrityTampered;
        // the merchant scheme with 311 characters gives AppUrlNotValid and AppUrlTooLong.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emulator64:14/UE1A/1:userdebug/test")
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val flagged = service(Uri.parse("merchant://" + "x".repeat(300))).getWarnings()
        assertTrue(flagged.containsAll(listOf(Warning.EmulatorUsed, Warning.IntegrityTampered, Warning.AppUrlTooLong, Warning.AppUrlNotValid)))

        // A release fingerprint and tags, a cleared debuggable flag and an https URL leave no
        // check holding, so the list is empty.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/UQ1A/1:user/release-keys")
        ShadowBuild.setTags("release-keys")
        application.applicationInfo.flags = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals(emptyList<Warning>(), service(Uri.parse("https://merchant.example/3ds")).getWarnings())
    }

    @Test
    fun `the SDK App ID stays the same until a package update clears it`() {
        // Calling start twice keeps one ID, and a second service reads the same ID back from
        // preferences.
        val first = service().core.apply { start(); start() }
        val appId = first.createChannelSession("s", "i", "v").channelParameters.sdkAppId
        val second = service().core.apply { start() }
        assertEquals(appId, second.createChannelSession("s", "i", "v").channelParameters.sdkAppId)

        // The package update receiver clears the stored ID, so the third service creates a new
        // one.
        PackageUpdateBroadcastReceiver().onReceive(application, Intent(Application.IdcilIvg("")))
        val third = service().core.apply { start() }
        assertNotEquals(appId, third.createChannelSession("s", "i", "v").channelParameters.sdkAppId)
    }

    @Test
    fun `a frictionless session completes with the server's status`() {
        val (parameters, _) = StandIn.session("none")
        val result = StandIn.Result()
        service().authenticate(parameters, result)
        StandIn.startedActivity()

        val completed = result.await() as AuthenticationCompleted
        assertEquals("Y", completed.transactionStatus)
        // A count of one shows that the callback gets exactly one result.
        assertEquals(1, result.calls)
    }

    @Test
    fun `errors end the session with one error of their type and a new session works after`() {
        val (parameters, _) = StandIn.session("none")
        val wrongSecret = StandIn.Result()
        service().authenticate(AuthenticationParameters(parameters.sessionId, "wrong", "visa"), wrongSecret)
        StandIn.startedActivity()
        assertEquals(AuthenticationErrorType.AuthenticationProcessError, (wrongSecret.await() as AuthenticationError).errorType)

        val first = StandIn.Result()
        val duplicate = StandIn.Result()
        // A second authenticate while the first session runs fails at once, before any activity
        // starts, and leaves the first session to complete.
        service().authenticate(parameters, first)
        service().authenticate(StandIn.session("none").first, duplicate)
        assertEquals(AuthenticationErrorType.AuthenticationProcessError, (duplicate.await() as AuthenticationError).errorType)
        StandIn.startedActivity()
        assertEquals("Y", (first.await() as AuthenticationCompleted).transactionStatus)

        // Binding port 0 picks a free port and use closes it again, so connecting there is refused
        // and the session ends in ConnectivityError.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = StandIn.Result()
        System.setProperty("threeds.sandbox.url", "http://localhost:$closedPort")
        try {
            service().authenticate(StandIn.session("none").first, unreachable)
            StandIn.startedActivity()
            assertEquals(AuthenticationErrorType.ConnectivityError, (unreachable.await() as AuthenticationError).errorType)
        } finally {
            // Restores the StandIn URL so later tests reach the server again.
            System.setProperty("threeds.sandbox.url", StandIn.server.baseUrl)
        }
    }

    @Test
    fun `an app URL brings the running challenge to the front`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no session running, there is nothing to bring forward.
        assertFalse(Checkout3DSService.handleAppUrl(activity, Uri.parse("https://merchant.example/3ds")))

        val result = StandIn.Result()
        service().authenticate(StandIn.session("none").first, result)
        // The challenge activity is requested but not yet started; handleAppUrl returns true and
        // starts an intent flagged FLAG_ACTIVITY_REORDER_TO_FRONT.
        val challenge = shadowOf(application).nextStartedActivity
        assertTrue(Checkout3DSService.handleAppUrl(activity, Uri.parse("https://merchant.example/3ds")))
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(activity).nextStartedActivity.flags)

        // Starting the activity lets the frictionless session finish; once its result arrives,
        // handleAppUrl returns false again.
        Robolectric.buildActivity(com.garvatro.threeds.ui.Checkout3DSActivity::class.java, challenge).setup()
        result.await()
        assertFalse(Checkout3DSService.handleAppUrl(activity, Uri.parse("https://merchant.example/3ds")))
    }
}
