// Stand-in for android.net.http.AndroidHttpClient: the platform class removed in API 23, here over Apache HttpClient 4.5 (not served by any registry)
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP client with the given user agent that does not follow redirects and does not unzip
 * bodies by itself; getUngzippedContent does that on request.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    /**
     * No connect or read timeouts are set here, unlike the platform class, which sets 60-second
     * socket timeouts.
     */
    private final DefaultHttpClient mClient = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(mClient.getParams(), userAgent);
        HttpClientParams.setRedirecting(mClient.getParams(), false);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return mClient.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /** Shuts the connection manager down; the client can't be used afterwards. */
    public void close() {
        mClient.getConnectionManager().shutdown();
    }

    /** The entity's content, unzipped when its Content-Encoding is gzip. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        final InputStream in = entity.getContent();
        final Header encoding = entity.getContentEncoding();
        if (in != null && encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
            return new GZIPInputStream(in);
        }
        return in;
    }
}
