/*
 * Holds one SDK instance: ThreeDsSdk keeps the settings, a Gson set up with the ACS message
 * adapters and a lazily built ChannelDataBuilder over DataSource, and hands out channel sessions
 * and crypto. start must run before createChannelSession, because checkReady throws until start
 * has stored the SDK App ID. loadSdkAppId reads that ID from preferences or creates and saves one.
 * start also makes WarningsSource launch its device and app checks on an IO coroutine.
 * fetchWarnings, which ConfigLog calls, blocks its caller on their shared CompletableDeferred for
 * up to a given time.
 */
package com.garvatro.threedsobfuscation

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Debug
import com.garvatro.eventlogger.domain.model.MonitoringLevel
import com.garvatro.threeds.Application
import com.garvatro.threeds.Environment
import com.garvatro.threeds.data.acs.AcsChallengeSelectInfoJsonAdapter
import com.garvatro.threeds.data.acs.AcsMessageJsonAdapter
import com.garvatro.threeds.dexprotector.DexProtectorProtocol
import com.garvatro.threeds.dexprotector.awaitDexProtector
import com.garvatro.threeds.domain.error.AuthenticationProcessErrorCodes
import com.garvatro.threeds.domain.model.AuthenticationChannelParameters
import com.garvatro.threeds.domain.model.ChallengeSelectInfo
import com.garvatro.threeds.domain.model.ChannelDataBuilder
import com.garvatro.threeds.domain.model.UICustomization
import com.garvatro.threeds.domain.model.Warning
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * One SDK instance: its settings, the security checks, the SDK App ID and the factories of the
 * channel to the 3DS server and the ACS.
 */
class ThreeDsSdk(
    context: Context,
    val environment: Environment,
    val locale: Locale,
    val uiCustomization: UICustomization?,
    val appUrl: Uri?,
) {
    /**
     * Keeps the application context rather than the one passed in, so an instance that outlives a
     * screen holds no activity alive.
     */
    val context: Context = context.applicationContext

    /**
     * A var so it can be replaced; the tests assign a new SdkConfig before authenticating, and
     * createChannelSession reads its reference number and timeout at call time.
     */
    var sdkConfig = SdkConfig()

    /**
     * Reads AcsMessage and ChallengeSelectInfo through their own adapters; ProtocolRulesTest
     * builds the same Gson to check how ACS messages are read.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(AcsMessage::class.java, AcsMessageJsonAdapter())
        .registerTypeAdapter(ChallengeSelectInfo::class.java, AcsChallengeSelectInfoJsonAdapter())
        .create()

    /**
     * Built on first access, so neither ChannelDataBuilder nor DataSource exists until something
     * first reads it.
     */
    internal val channelDataBuilder: Lazy<ChannelDataBuilder> = lazy { ChannelDataBuilder(DataSource(this.context), gson) }

    private val warnings = WarningsSource(this.context, appUrl, sdkConfig)

    /**
     * Null until start has run; volatile so that checkReady, which isn't synchronized, sees the
     * value start wrote on another thread.
     */
    @Volatile
    private var sdkAppId: UUID? = null

    /** Runs the security checks and loads the SDK App ID, once however often it is called. */
    @Synchronized
    fun start() {
        // Makes every call after the first a no-op, so the warnings checks launch once per
        // instance; SessionFlowTest calls start twice in a row.
        if (sdkAppId != null) return
        warnings.start()
        sdkAppId = loadSdkAppId()
    }

    /**
     * Throws SdkException with E1011 until start has set the SDK App ID; createChannelSession
     * calls it first.
     */
    fun checkReady() {
        if (sdkAppId == null) {
            throw SdkException(AuthenticationProcessErrorCodes.E1011_sdk_not_initialised, Application.IdcilIvg(""))
        }
    }

    fun uuidProvider(): UuidProvider = UuidProvider

    fun warningsSource(): WarningsSource = warnings

    /**
     * Each call gets a fresh UUID from UuidProvider as its first channel parameter, while the SDK
     * App ID stays the instance's own; the non-null assertion below holds because checkReady
     * passed.
     */
    fun createChannelSession(sessionSecret: String, sessionId: String, sdkVersion: String): ChannelSession {
        checkReady()
        val parameters = AuthenticationChannelParameters(
            uuidProvider().generate(),
            sdkAppId!!,
            sdkConfig.sdkReferenceNumber,
            sdkConfig.maxTimeoutMinutes,
            SdkInterfaceType.BOTH,
            SdkUiElement.values().toList(),
        )
        return ChannelSession(sessionSecret, sessionId, sdkVersion, parameters)
    }

    fun createChannelCrypto(session: ChannelSession) = ChannelCrypto(session)

    fun configLog() = ConfigLog(this)

    /**
     * Returns the stored ID when there is one, else a random one that it saves; apply writes in
     * the background, and a stored string that isn't a UUID makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private fun loadSdkAppId(): UUID {
        val preferences = PreferencesStore.getInstance(context, Application.IdcilIvg("")).preferences
        val key = Application.IdcilIvg("")
        preferences.getString(key, null)?.let { return UUID.fromString(it) }
        return UUID.randomUUID().also { preferences.edit().putString(key, it.toString()).apply() }
    }

    object UuidProvider {
        fun generate(): UUID = UUID.randomUUID()
    }

    class ConfigLog(private val sdk: ThreeDsSdk) {
        /**
         * Waits up to timeoutMilliseconds for the warnings through fetchWarnings and logs them at
         * INFO with the environment and locale; if the checks haven't ended in time, the list is
         * empty.
         */
        fun toEvent(timeoutMilliseconds: Long) = LogEvent(
            MonitoringLevel.INFO, LogCategory.CONFIGURATION,
            listOf(sdk.environment, sdk.locale, sdk.warnings.fetchWarnings(timeoutMilliseconds).warnings)
        )
    }
}

/** The session of one authentication: its secret and id and the parameters of its channel. */
data class ChannelSession(
    val sessionSecret: String,
    val sessionId: String,
    val sdkVersion: String,
    val channelParameters: AuthenticationChannelParameters,
)

/**
 * Each getInstance call wraps the named SharedPreferences file in private mode; Android returns
 * the same SharedPreferences object for the same name within a process.
 */
class PreferencesStore private constructor(val preferences: SharedPreferences) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context, name: String) = PreferencesStore(context.getSharedPreferences(name, Context.MODE_PRIVATE))
    }
}

/** The device data that goes, encrypted, to the directory server. */
class DataSource(private val context: Context) {
    /**
     * A getter, so every read builds a new map from the current build, locale and time zone; C004
     * takes the first locale of the configuration, and C002 joins maker and model with two bars.
     */
    val channelInfo: Map<String, Any>
        get() = mapOf(
            "DV" to "1.0",
            "DD" to mapOf(
                "C001" to "Android",
                "C002" to "${Build.MANUFACTURER}||${Build.MODEL}",
                "C003" to Build.VERSION.RELEASE,
                "C004" to context.resources.configuration.locales[0].toLanguageTag(),
                "C005" to TimeZone.getDefault().id,
            ),
            "DPNA" to emptyMap<String, String>(),
            "SW" to emptyList<String>(),
        )
}

class WarningsResult(val warnings: List<Warning>)

/** Checks the device and the app once, in the background, and hands out what it found. */
class WarningsSource internal constructor(
    private val context: Context,
    private val appUrl: Uri?,
    private val config: SdkConfig,
) {
    /**
     * The SupervisorJob keeps one failing child from cancelling the scope's other coroutines;
     * Dispatchers.IO suits the file lookups of isRooted.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Completed once, with the list the checks found; fetchWarnings reads it and never completes
     * it.
     */
    private val done = CompletableDeferred<List<Warning>>()

    /**
     * Called from ThreeDsSdk.start. The debuggable-flag check runs as its own async job, and
     * awaitDexProtector's answer on its holder decides IntegrityTampered; in SessionFlowTest a
     * debuggable app gets that warning.
     */
    internal fun start() {
        val integrity = DexProtectorProtocol.DeferredResultHolder(scope.async {
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        })
        scope.launch {
            val found = mutableListOf<Warning>()
            if (isRooted()) found += Warning.DeviceRooted
            if (awaitDexProtector(integrity)) found += Warning.IntegrityTampered
            if (isEmulator()) found += Warning.EmulatorUsed
            if (Debug.isDebuggerConnected()) found += Warning.DebuggerAttached
            if (Build.VERSION.SDK_INT < config.minSdkVersion) found += Warning.OsVersionNotSupported
            // A 311-character app URL, as in SessionFlowTest, exceeds the default maxAppUrlLength.
            // A URL whose scheme isn't https, or that has no host, is also not valid, so one URL
            // can get both warnings.
            if (appUrl != null && appUrl.toString().length > config.maxAppUrlLength) found += Warning.AppUrlTooLong
            if (appUrl != null && (appUrl.scheme != "https" || appUrl.host.isNullOrEmpty())) found += Warning.AppUrlNotValid
            done.complete(found)
        }
    }

    /** The warnings found within [timeoutMillis] milliseconds; a negative value waits until the checks end. */
    fun fetchWarnings(timeoutMillis: Long): WarningsResult = runBlocking {
        // runBlocking holds the calling thread. withTimeoutOrNull returns null at once for zero,
        // so fetchWarnings(0) gives an empty list even after the checks have ended. A negative
        // value returns only after start has launched the checks and they have completed.
        WarningsResult(
            if (timeoutMillis < 0) done.await() else withTimeoutOrNull(timeoutMillis) { done.await() } ?: emptyList()
        )
    }

    /**
     * True when the build tags contain test-keys or a file named su exists in any of SU_PATHS.
     */
    private fun isRooted() = Build.TAGS?.contains("test-keys") == true ||
        SU_PATHS.any { File(it, "su").exists() }

    /**
     * True if any fingerprint, model or hardware pattern matches; the fingerprint SessionFlowTest
     * sets starts with generic, so there it returns true.
     */
    private fun isEmulator() = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
        Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"

    private companion object {
        val SU_PATHS = listOf("/system/bin", "/system/xbin", "/sbin", "/system/sd/xbin", "/data/local/xbin", "/data/local/bin")
    }
}
