/*
 * Fetches a URL's body as text with a short-lived AndroidHttpClient. rawTextFetch issues a GET. It
 * then either unzips a gzip-encoded body and joins its lines, or hands the response to
 * EncodingResponseHandler, which decodes it as UTF-8 and follows redirects by calling rawTextFetch
 * again.
 */
package com.valbetor.friendlib.http;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class ValbetorHttpClient {
    public static String rawTextFetch(String u) throws IOException
	{
		// Carriage returns and line feeds are stripped from anywhere in the URL before the request
		// is built.
		u = u.replace("\r", "");
		u = u.replace("\n", "");

		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        // Both connecting and waiting for data time out after 15 seconds (15 * 1000 ms).
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15 * 1000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 15 * 1000);

		String rm_src_text = null;

		try {
            Log.d("@@@", "u: " + u);
            HttpResponse response = client.execute(new HttpGet(u));

            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                Log.d("@@@", "handling gzip content encoding...");
                InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
                rm_src_text = fromStream(in, "UTF-8");
                in.close();
            } else {
                rm_src_text = new EncodingResponseHandler("UTF-8").handleResponse(response);
            }
		} catch (IOException e) {
			throw e;
		} finally {
			// The client is closed on every path, including when execute or decoding throws.
			client.close();
		}

		return rm_src_text;
	}

    /** Reads the whole stream into a string, dropping line breaks. **/
    private static String fromStream(InputStream in, String encoding) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
        StringBuilder out = new StringBuilder();
        String newLine = null;
        // readLine splits on \n, \r or \r\n, so "a\r\nb\n" becomes "ab".
        while ((newLine = reader.readLine()) != null) {
            out.append(newLine);
        }
        return out.toString();
    }
}
