package pay.bill.com.payment.bills

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import com.garvatro.threeds.StandIn
import okhttp3.Dns
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLPeerUnverifiedException

@RunWith(RobolectricTestRunner::class)
class Checkout3DSModuleTest {

    private class RecordingPromise : Promise {
        /**
         * Volatile because the module may settle the promise on another thread while await polls
         * on the test thread.
         */
        @Volatile
        var value: Any? = null
        var code: String? = null

        override fun resolve(value: Any?) {
            this.value = value
        }

        override fun reject(code: String, userInfo: WritableMap) {
            this.code = code
            this.value = userInfo
        }

        /**
         * Settled means a non-null value, so a promise resolved with null never counts as settled.
         */
        fun await(): Any? {
            StandIn.idleUntil { value != null }
            return value
        }
    }

    /** The module as React Native makes it from the app's package. */
    private fun module() = Checkout3DSPackage().createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        .single() as Checkout3DSModule

    private fun authenticate(module: Checkout3DSModule, id: String, secret: String): RecordingPromise {
        val promise = RecordingPromise()
        module.authenticate(Arguments.createMap().apply {
            putString("sessionID", id)
            putString("sessionSecret", secret)
            putString("scheme", "visa")
        }, promise)
        StandIn.startedActivity()
        promise.await()
        return promise
    }

    @Test
    fun `authenticate resolves a frictionless session's status and rejects a wrong secret`() {
        val module = module().apply { initialize("sandbox") }
        val (parameters, _) = StandIn.session("none")

        val resolved = authenticate(module, parameters.sessionId, parameters.sessionSecret).value as Map<*, *>
        assertEquals("Y", resolved["transactionStatus"])
        assertTrue((resolved["sdkTransactionID"] as String).isNotEmpty())

        val rejected = authenticate(module, StandIn.session("none").first.sessionId, "wrong")
        assertEquals("android_3ds_failed", rejected.code)
        assertEquals("AuthenticationProcessError", (rejected.value as Map<*, *>)["errorType"])
    }

    @Test
    fun `getWarnings resolves each warning's id, message and severity`() {
        // Set before initialize, so that the SDK's device checks report exactly one warning.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emulator64:14/UE1A/1:userdebug/test")
        val module = module().apply { initialize("sandbox") }
        val promise = RecordingPromise()
        // getWarnings settles before returning, so value is read without await.
        module.getWarnings(promise)
        val warning = (promise.value as List<*>).single() as Map<*, *>
        assertEquals(setOf("id", "message", "severity"), warning.keys)
        assertEquals("high", warning["severity"])
    }

    @Test
    fun `calls before initialize and without a session id throw`() {
        val module = module()
        // Calls before initialize throw instead of rejecting the promise.
        assertThrows { module.getWarnings(RecordingPromise()) }
        module.initialize("sandbox")
        assertThrows { module.authenticate(Arguments.createMap().apply { putString("sessionSecret", "s") }, RecordingPromise()) }
    }

    /**
     * Catches any Throwable, but the final AssertionError lies outside the try, so a call that
     * returns normally still fails.
     */
    private fun assertThrows(call: () -> Unit) {
        try {
            call()
        } catch (expected: Throwable) {
            return
        }
        throw AssertionError("expected a throw")
    }

    @Test
    fun `the app's network client refuses a billing service host whose certificate matches no pin`() {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("api.billing-service.example")
            .addSubjectAlternativeName("billing-service.example")
            .build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val server = com.sun.net.httpserver.HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = com.sun.net.httpserver.HttpsConfigurator(serverCertificates.sslContext())
            // A length of -1 sends the 204 with no body.
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        try {
            val trusting = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
            // With no factory set, the stub provider builds a client without pins. The test
            // therefore relies on the app's registered factory, whose certificate pinner
            // newBuilder keeps.
            val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
                .dns(object : Dns {
                    // Every host resolves to loopback, so both names reach the test server.
                    override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
                })
                .sslSocketFactory(trusting.sslSocketFactory(), trusting.trustManager)
                .build()
            val port = server.address.port
            fun call(host: String) = client.newCall(Request.Builder().url("https://$host:$port/").build()).execute().use { it.code }

            // The bare host has no pin, so the server's 204 comes back.
            assertEquals(204, call("billing-service.example"))
            val failure = runCatching { call("api.billing-service.example") }.exceptionOrNull()
            // OkHttp reports a pin mismatch as SSLPeerUnverifiedException with a message about
            // pinning.
            assertTrue(failure is SSLPeerUnverifiedException && failure.message!!.contains("pinning"))
        } finally {
            server.stop(0)
        }
    }
}
