/*
 * Turns an Apache HTTP response into its body text. Codes below 300 return the entity decoded as a
 * string. For 301, 302, 303 and 307 the Location target is fetched afresh through
 * ValbetorHttpClient.rawTextFetch, which decodes through this handler again, so chained redirects
 * are followed one hop per call. Any other code of 300 or more throws.
 */
package com.valbetor.friendlib.http;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * ResponseHandler that decodes the body with the given charset.
 */
public class EncodingResponseHandler implements ResponseHandler<String> {
	/**
	 * The charset name handed to EntityUtils, used when the entity's Content-Type does not declare
	 * one.
	 */
	private String mCharSet;
	
	public EncodingResponseHandler(String charSet) {
		super();
		mCharSet = charSet;
	}

	@Override
	public String handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		StatusLine statusLine = response.getStatusLine();
		int statCode = statusLine.getStatusCode();
		
		if (statCode >= 300) {
            Log.d("@@@", "statCode: "+statCode);
            if (statCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statCode == HttpURLConnection.HTTP_SEE_OTHER
                    || statCode == 307) {
                // follow the redirect by hand

                // The Location header of the handled response names the target.
                Header location = response.getFirstHeader("location");
                String l = location == null ? null : location.getValue();
                Log.d("@@@", "redirected location: "+l);
                if (l == null) {
                    Log.d("@@@", "warning: location: null, returning empty string as body...");
                    return "";
                } else {
                    return ValbetorHttpClient.rawTextFetch(l);
                }
            } else {
                // For example, a 404 or 500 throws HttpResponseException carrying that code and
                // reason phrase, and so does a 300 or 304.
                throw new HttpResponseException(statusLine.getStatusCode(),
                        statusLine.getReasonPhrase());
            }

		}

        HttpEntity entity = response.getEntity();
		// A response with no entity gives null, not an empty string.
		return entity == null ? null : EntityUtils.toString(entity,
				mCharSet);
	}
}
