/*
 * Registers the app's native module with React Native: each createNativeModules call builds one
 * new Checkout3DSModule for the given context.
 */
package pay.bill.com.payment.bills

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Hands React Native the app's native module. */
class Checkout3DSPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(Checkout3DSModule(reactContext))
}
