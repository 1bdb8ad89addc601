/*
 * Opens URL connections, with special handling for the https scheme. openConnection checks the
 * scheme with isHttps. For https it builds a fresh socket factory from the platform's default
 * trust and key managers, installs a hostname verifier that logs and then delegates to the default
 * verifier, and adds the app's Authorization header. Plain http connections get none of this,
 * including no Authorization header.
 */
package app.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import core.AppContainer;

public abstract class HttpsUtils {
   private static final String TAG = "HttpsUtils";

    /**
     * 获取使用系统默认证书验证的SSLSocketFactory实例
     */
    public static SSLSocketFactory createDefaultSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Use the platform's default trust managers
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers and null trust managers make the context use the platform defaults. A
        // new context is built on every call, so no state is kept between connections.
        sslContext.init(null, null, new SecureRandom());

        return sslContext.getSocketFactory() ;
    }

    /**
     * 判断当前url是否是https协议
     */
    public static boolean isHttps(String url) {
        return url != null && url.toLowerCase().startsWith("https:");
    }

    /**
     * 打开URL链接，https链接会使用系统默认证书验证并配置AuthHeader
     */
    public static HttpURLConnection openConnection(String url) throws IOException
            , KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection urlConn = null ;
        if(isHttps(url)) {
            SSLSocketFactory socketFactory = createDefaultSocketFactory();

            URL urlN = new URL(url);
            // The cast holds because the scheme was just checked to be https.
            urlConn = (HttpsURLConnection)urlN.openConnection();
            ((HttpsURLConnection) urlConn).setHostnameVerifier(new LoggingHostnameVerifier());
            ((HttpsURLConnection) urlConn).setSSLSocketFactory(socketFactory);

            // 配置AuthHeader
            urlConn.setRequestProperty("Authorization", AppContainer.getAuthorizationHeader());

            Log.i(TAG, "\u3010HTTPS\u3011HttpsURLConnection \u521d\u59cb\u8bbe\u7f6e\u5b8c\u6210 (url= "+url+")");
        }
        else {
            URL urlN = new URL(url);
            urlConn = (HttpURLConnection)urlN.openConnection();
        }

        return urlConn ;
    }

    public static class LoggingHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i(TAG, "\u3010HTTPS\u3011Approving certificate for " + hostname);
            // Logging is the only extra step. The accept or reject decision is entirely the
            // default verifier's.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
