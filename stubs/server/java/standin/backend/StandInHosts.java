// Stand-in backend: points the hosts the app names (backend.example, logs.example:3000,
// updates.example:9580, ...) at the stand-in for runs and tests, without changing the app's code.
package standin.backend;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;

public final class StandInHosts {

    private StandInHosts() {
    }

    /**
     * Plain-http requests to named hosts (XLogUploader's logs.example:3000, the SOAP check's updates.example:9580)
     * go through the JVM's standard proxy settings to the stand-in, which serves them by path; 127.0.0.1 and
     * localhost stay direct (the JVM's default http.nonProxyHosts).
     */
    public static void routePlainHttp(BackendServer server) {
        HttpUrl base = HttpUrl.get(server.url());
        System.setProperty("http.proxyHost", base.host());
        System.setProperty("http.proxyPort", String.valueOf(base.port()));
    }

    /**
     * For the app's OkHttp client (TheAppLike.httpClient, which the app reads at each call): requests to a host
     * under ".example" - the https platform lookup https://backend.example/api/platformInfo/{phone} - go to the
     * stand-in with the same path and query.
     */
    public static Interceptor interceptor(BackendServer server) {
        HttpUrl base = HttpUrl.get(server.url());
        return chain -> {
            HttpUrl url = chain.request().url();
            if (!url.host().endsWith(".example")) return chain.proceed(chain.request());
            HttpUrl to = url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            return chain.proceed(chain.request().newBuilder().url(to).build());
        };
    }
}
