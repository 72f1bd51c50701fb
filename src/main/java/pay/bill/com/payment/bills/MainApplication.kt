/*
 * At start-up, before any request is made, sets SSLPinnerFactory as the factory of the OkHttp
 * clients that React Native's network module builds.
 */
package pay.bill.com.payment.bills

import android.app.Application
import com.facebook.react.modules.network.OkHttpClientProvider

/** The app's start: React Native's network client pins the billing service's keys. */
class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    OkHttpClientProvider.setOkHttpClientFactory(SSLPinnerFactory())
  }
}
