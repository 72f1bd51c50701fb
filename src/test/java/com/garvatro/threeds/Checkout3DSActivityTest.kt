/*
 * Checks that authenticate leads to a Checkout3DSActivity showing its navigation bar, and that its
 * cancel button both finishes the activity and sends an AuthenticationProcessError to the
 * callback.
 */
package com.garvatro.threeds

import android.view.View
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationErrorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Checkout3DSActivityTest {

    @Test
    fun `the challenge activity starts with its session and result receiver, and cancel ends it`() {
        val (parameters, _) = StandIn.session("text")
        val service = Checkout3DSService(RuntimeEnvironment.getApplication(), Environment.SANDBOX)
        val result = StandIn.Result()
        service.authenticate(parameters, result)

        // Built from the intent the SDK started, so the activity receives the session and the
        // result receiver that authenticate set up.
        val activity = StandIn.startedActivity().get()
        assertTrue(activity.findViewById<View>(R.id.navigationBar).isShown)

        activity.findViewById<View>(R.id.cancelButton).performClick()
        val error = result.await() as AuthenticationError
        assertEquals(AuthenticationErrorType.AuthenticationProcessError, error.errorType)
        assertTrue(activity.isFinishing)
    }
}
