/*
 * Exposes a 3-D Secure authentication service to React Native JavaScript as a native module named
 * Checkout3DSModule. JavaScript must call initialize first, which builds the service for sandbox
 * or production and stores it in checkout3DS. getWarnings and authenticate both throw an Error
 * while that field is still null. getWarnings turns the service's warnings into an array of
 * id/message/severity maps. authenticate sends the session ID, secret and scheme to the service
 * and settles the promise from its callback, either with a status map or with a rejection carrying
 * an error map.
 */
package pay.bill.com.payment.bills

import android.content.pm.PackageManager
import com.garvatro.threeds.Checkout3DSService
import com.garvatro.threeds.Environment
import com.garvatro.threeds.domain.model.AuthenticationCompleted
import com.garvatro.threeds.domain.model.AuthenticationError
import com.garvatro.threeds.domain.model.AuthenticationParameters
import com.garvatro.threeds.domain.model.ResultType
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

class Checkout3DSModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Shared by every React method here; it stays null until initialize runs, and each later
   * initialize call replaces it.
   */
  var checkout3DS: Checkout3DSService? = null;

  override fun getName(): String {
    return "Checkout3DSModule"
  }

  @ReactMethod
  @Throws(PackageManager.NameNotFoundException::class)
  fun initialize(env: String) {
    // Only the exact string "sandbox" selects the sandbox; any other value, such as "Sandbox",
    // selects production.
    val environment: Environment = if (env == "sandbox") Environment.SANDBOX;
    else Environment.PRODUCTION;

    this.checkout3DS = Checkout3DSService(reactApplicationContext, environment)
  }

  @ReactMethod
  fun getWarnings(promise: Promise) {
    if (this.checkout3DS == null) throw Error("android_3ds_sdk_uninitialized");

    // Get the Warnings from the SDK:
    val warnings = this.checkout3DS?.getWarnings()

    val warningsArray: WritableArray = Arguments.createArray();
    if (warnings == null) {
      promise.resolve(null);
    }
    println("Warnings")
    println(warnings?.size)
    for (warning in warnings!!) {
      // Process the warning
      val warningObj: WritableMap = Arguments.createMap();
      warningObj.putString("id", warning.id);
      warningObj.putString("message", warning.message);
      // Severity is sent as its text form in lowercase, so a value that prints as HIGH reaches
      // JavaScript as "high".
      warningObj.putString("severity", warning.severity.toString().lowercase());
      warningsArray.pushMap(warningObj);
    }

    promise.resolve(warningsArray);
  }

  @ReactMethod
  @Throws(Exception::class)
  fun authenticate(params: ReadableMap, promise: Promise) {
    if (this.checkout3DS == null) throw Error("android_3ds_sdk_uninitialized");

    // Each key is checked before it is read; a missing key throws an Exception naming that key
    // before the service is called.
    if (!params.hasKey("sessionID")) throw Exception("Invalid parameter: sessionID is missing");
    val sessionId = params.getString("sessionID");
    if (!params.hasKey("sessionSecret")) throw Exception("Invalid parameter: sessionSecret is missing");
    val sessionSecret = params.getString("sessionSecret");
    if (!params.hasKey("scheme")) throw Exception("Invalid parameter: scheme is missing");
    val scheme = params.getString("scheme");

    // The promise is settled later from the service callback, not when this method returns; the
    // result is cast to the concrete type that matches its resultType.
    this.checkout3DS!!.authenticate(
      AuthenticationParameters(sessionId!!, sessionSecret!!, scheme!!)
    ) { authenticationResult ->
      if (authenticationResult.resultType == ResultType.Completed) {
        // Handle the success scenario
        val success: AuthenticationCompleted = authenticationResult as AuthenticationCompleted;

        val responseEvent: WritableMap = Arguments.createMap();
        responseEvent.putString("transactionStatus", success.transactionStatus);
        // JavaScript reads this value under the key sdkTransactionID, with a capital ID.
        responseEvent.putString("sdkTransactionID", success.sdkTransactionId)

        promise.resolve(responseEvent);
      } else if (authenticationResult.resultType == ResultType.Error) {
        // Handle the error scenario
        val error: AuthenticationError = authenticationResult as AuthenticationError;

        val errorEvent: WritableMap = Arguments.createMap();
        errorEvent.putString("errorCode", error.errorCode);
        errorEvent.putString("errorType", error.errorType.toString());

        // Rejects with the code android_3ds_failed and passes the errorCode/errorType map as the
        // rejection's user info.
        promise.reject("android_3ds_failed", errorEvent);
      }
    }
  }
}
