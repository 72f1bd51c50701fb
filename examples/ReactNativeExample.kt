// Example, not a test: React Native's part, the host of the app's native module, run under
// Robolectric against the stand-in server: it builds the app's package modules and calls them as
// JavaScript would, printing what each promise settles with.
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.garvatro.threeds.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pay.bill.com.payment.bills.Checkout3DSModule
import pay.bill.com.payment.bills.Checkout3DSPackage

@RunWith(RobolectricTestRunner::class)
class ReactNativeExample {

    private class PrintingPromise(private val call: String) : Promise {
        @Volatile
        var settled = false

        override fun resolve(value: Any?) {
            println("$call resolved: $value")
            settled = true
        }

        override fun reject(code: String, userInfo: WritableMap) {
            println("$call rejected: $code $userInfo")
            settled = true
        }
    }

    @Test
    fun run() {
        // The package must create exactly one module: single() throws otherwise, and the cast
        // fails if that module is some other type.
        val module = Checkout3DSPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
            .single() as Checkout3DSModule
        module.initialize("sandbox")
        module.getWarnings(PrintingPromise("getWarnings()"))

        val (session, _) = StandIn.session("none")
        // The module settles this promise once the challenge flow ends, with either a resolve or a
        // reject.
        val promise = PrintingPromise("authenticate()")
        module.authenticate(Arguments.createMap().apply {
            putString("sessionID", session.sessionId)
            putString("sessionSecret", session.sessionSecret)
            putString("scheme", session.scheme)
        }, promise)
        StandIn.startedActivity()
        // Keeps the run alive until resolve or reject has run; without this wait, the test could
        // end before the promise settles.
        StandIn.idleUntil { promise.settled }
    }
}
