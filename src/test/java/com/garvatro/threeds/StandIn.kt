/*
 * Provides the shared test plumbing: the in-process StandInServer, started on first use, and plain
 * JSON calls to it through OkHttp. session creates a session on the server and returns what
 * authenticate needs along with the otp. startedActivity builds the activity the SDK asked the
 * application to start. idleUntil and Result.await pump the Robolectric main looper until a
 * condition or a callback result holds, failing after 30 seconds.
 */
package com.garvatro.threeds

import android.os.Looper
import com.garvatro.threeds.domain.model.AuthenticationParameters
import com.garvatro.threeds.domain.model.AuthenticationResult
import com.garvatro.threeds.ui.Checkout3DSActivity
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer
import java.time.Duration

/** The stand-in server, started once in-process, and the steps the tests share. */
object StandIn {

    /**
     * Setting both the sandbox and production URL properties at start points the SDK at this
     * server in either Environment; tests that change the property restore baseUrl.
     */
    val server: StandInServer by lazy {
        StandInServer().start().also {
            System.setProperty("threeds.sandbox.url", it.baseUrl)
            System.setProperty("threeds.production.url", it.baseUrl)
        }
    }

    private val client = OkHttpClient()
    private val gson = Gson()

    fun post(path: String, body: Any = emptyMap<String, String>()) =
        call(Request.Builder().url(server.baseUrl + path).post(gson.toJson(body).toRequestBody("application/json".toMediaType())))

    fun get(path: String) = call(Request.Builder().url(server.baseUrl + path))

    @Suppress("UNCHECKED_CAST")
    private fun call(request: Request.Builder): Map<String, Any?> {
        return client.newCall(request.build()).execute().use { response ->
            check(response.isSuccessful) { response.code }
            gson.fromJson(response.body!!.string().ifEmpty { "{}" }, Map::class.java) as Map<String, Any?>
        }
    }

    /** A session made on the stand-in: its authentication parameters and the otp. */
    fun session(challenge: String, scheme: String = "visa"): Pair<AuthenticationParameters, String> {
        val session = post("/sessions", mapOf("scheme" to scheme, "challenge" to challenge))
        return AuthenticationParameters(session["id"] as String, session["secret"] as String, scheme) to session["otp"] as String
    }

    /** Starts the activity that the SDK asked for. */
    fun startedActivity(): ActivityController<Checkout3DSActivity> =
        Robolectric.buildActivity(Checkout3DSActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()

    /** Runs the main looper until [condition] holds. */
    fun idleUntil(condition: () -> Boolean) {
        // Each pass advances Robolectric's main looper by 100 ms of its clock and sleeps 10 ms of
        // real time so background threads such as network calls can progress; after 30 real
        // seconds it fails.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Waits for the result that a callback records. */
    class Result : AuthenticationCallback {
        /**
         * Volatile because onResult may run on a different thread from await; calls counts
         * deliveries, which SessionFlowTest expects to be one.
         */
        @Volatile
        var value: AuthenticationResult? = null
        var calls = 0

        override fun onResult(authenticationResult: AuthenticationResult) {
            calls++
            value = authenticationResult
        }

        fun await(): AuthenticationResult {
            idleUntil { value != null }
            return value!!
        }
    }
}
