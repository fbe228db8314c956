/*
 * Builds and hands out two shared HTTP clients for server calls. getClient creates one client on
 * first use and returns the same object afterwards. That client checks HTTPS certificates against
 * a key store loaded from a bundled raw resource, limits parallel connections, retries on socket
 * timeouts, sends a user agent describing the app and device, and keeps cookies on the device.
 * getDefaultClient builds a separate client with the library's default connection setup and the
 * same retry limits. Every request made through either client gets a fresh HTTP context layered
 * over the client's own.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.ResponseHandlerInterface;
import com.taltalia.everyday.coach.jiaheng.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class ApiClient extends AsyncHttpClient {
    /**
     * Set by the first getClient call and returned unchanged afterwards, whatever context later
     * calls pass.
     */
    private static ApiClient client;

    /**
     * Kept apart from client: it has no bundled trust store, no cookie store and no custom user
     * agent.
     */
    private static ApiClient defaultClient;

    /**
     * Only getClient assigns this, so clearCookies and hasNoCookies need getClient to have run
     * first.
     */
    private static PersistentCookieStore cookieStore;

    /**
     * Public and mutable; request URLs elsewhere are built by appending a path to it, so changing
     * it redirects every call built afterwards.
     */
    public static String baseUrl = "https://server.example";

    private ApiClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    private ApiClient() {
        super();
    }

    static public ApiClient getClient(Context context) {
        if (client == null) {
            KeyStore trustStore = null;
            try {
                trustStore = KeyStore.getInstance("BKS");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            Resources resource = context.getResources();
            InputStream stream = resource.openRawResource(R.raw.mytruststore); //从本地读取证书
            try {
                // The key store is read in the BKS format with the password given here, and the
                // HTTPS socket factory below uses it as the set of certificates that servers must
                // chain to.
                trustStore.load(stream, "TRUSTSTORE_PASSWORD".toCharArray());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }

            // Plain HTTP keeps port 80 with an ordinary socket; only the https scheme uses the
            // factory built from the bundled store.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Register the "http" protocol
            schemeRegistry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sf = null;
            try {
                sf = new SSLSocketFactory(trustStore);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            // Register the "https" protocol
            schemeRegistry.register(new Scheme("https", sf,
                    443));

            client = new ApiClient(schemeRegistry);

            client.setMaxConnections(3);
            // Because this is a static call, it marks socket timeouts as retryable at the class
            // level rather than for this one instance.
            allowRetryExceptionClass(SocketTimeoutException.class);

            // Allows up to 3 retries per request, with 300 ms between attempts.
            client.setMaxRetriesAndTimeout(3, 300);

            // Construct and set the UA.

            String packageName = "";
            String versionString = "";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionString = info.versionName;
                packageName = context.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // With placeholder values this yields something like "pkg 1.0 gid1 {maker, model, 28,
            // android 9}": package, version, a fixed tag, then device maker, model, SDK level and
            // release.
            client.setUserAgent(String.format("%s %s gid1 {%s, %s, %s, android %s}",
                    packageName, versionString, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, Build.VERSION.RELEASE));

            // Cookies are stored on the device, so a session lasts across app restarts until
            // clearCookies runs.
            cookieStore = new PersistentCookieStore(context);
            client.setCookieStore(cookieStore);
        }
        return client;
    }

    static public ApiClient getDefaultClient(Context context) {
        if (defaultClient == null) {
            defaultClient = new ApiClient();
            defaultClient.setMaxConnections(3);
            allowRetryExceptionClass(SocketTimeoutException.class);
            defaultClient.setMaxRetriesAndTimeout(3, 300);
        }
        return defaultClient;
    }

    @Override
    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
        // Each request gets its own context over the shared one (cookies): the library keeps the leased connection in the context, and a shared one hands it to other requests.
        return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
    }

    public void clearCookies() {
        cookieStore.clear();
    }

    /**
     * Returns true only when the store that getClient installed holds no cookies at all.
     */
    public boolean hasNoCookies(Context context) {
        return cookieStore.getCookies().size() == 0;
    }
}
