// Stand-in for React Native (not the real library): its bridge needs native libraries built only
// for Android devices, so this plain Java class lets the app's native side build and run on the JVM.
package com.facebook.react.modules.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Hands React Native's networking its OkHttp client, made by the app's factory when it set one. */
public class OkHttpClientProvider {
    private static OkHttpClientFactory factory;
    private static OkHttpClient client;

    public static synchronized void setOkHttpClientFactory(OkHttpClientFactory okHttpClientFactory) {
        factory = okHttpClientFactory;
        client = null;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = factory != null ? factory.createNewNetworkModuleClient() : createClientBuilder().build();
        }
        return client;
    }

    public static OkHttpClient.Builder createClientBuilder() {
        // Sets only no-limit timeouts, whereas React Native's builder also adds its cookie jar.
        return new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS);
    }
}
