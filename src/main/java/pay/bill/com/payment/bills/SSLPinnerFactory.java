/*
 * Builds the HTTP client used by React Native's network module, adding certificate pinning for one
 * wildcard host pattern on top of the default client settings.
 */
package pay.bill.com.payment.bills;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class SSLPinnerFactory implements OkHttpClientFactory {

    /**
     * The single-label wildcard matches hosts like api.billing-service.example, but not the bare
     * domain or deeper subdomains.
     */
    private static String prodHostname = "*.billing-service.example";

    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // A handshake passes if any certificate in the server's chain matches any listed pin;
        // otherwise OkHttp rejects the connection.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(prodHostname, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                .add(prodHostname, "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=")
                .add(prodHostname, "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=")
                .add(prodHostname, "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=")
                .add(prodHostname, "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=")
                .build();
        // Starts from the module's default builder so its existing settings stay in place, then
        // attaches the pinner.
        return OkHttpClientProvider.createClientBuilder().certificatePinner(certificatePinner).build();
    }
}
