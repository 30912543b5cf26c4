/*
 * Small OkHttp helpers: synchronous GETs that return the body or one string field of a JSON body,
 * and a synchronous multipart POST built from a JSON description. The description has a "params"
 * object whose entries become form fields. It also has a "files" array of objects with key,
 * filename, path and type, which attachFile appends to. Each GET builds its own client, while the
 * POST uses the client the caller passes. Every call blocks on the network.
 */
package com.valbetor.friendlib.http;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OkUtils {
    public static final String KEY_PARAMS = "params";
    public static final String KEY_FILES = "files";

    private static final String KEY_FILE_KEY = "key";
    private static final String KEY_FILE_FILENAME = "filename";
    private static final String KEY_FILE_PATH = "path";
    private static final String KEY_FILE_TYPE = "type";

    private static final String KEY_REFERER = "Referer";
    public static final String KEY_CSRF_DJANGO = "csrfmiddlewaretoken";

    /**
     * Falls back to an empty string whenever the token cannot be fetched or read, so callers never
     * get null.
     */
    public static String getDjangoCsrf(String urlGet) {
        String s = getJsonValueOf(urlGet, KEY_CSRF_DJANGO);
        return s==null ? "" : s;
    }

    /**
     * Any failure, whether a network error, a non-2xx status, a non-JSON body or a missing key, is
     * logged and turned into null.
     */
    public static String getJsonValueOf(String url, String key) {
        try {
            JSONObject jo = new JSONObject(httpGet(url));
            return jo.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String httpGet(String url) throws Exception {
        // string() reads the whole body and closes the response.
        return httpGetResponse(url).body().string();
    }

    /**
     * A fresh client is built on every call. The caller owns the returned response and must close
     * it.
     */
    public static Response httpGetResponse(String url) throws Exception {
        OkHttpClient client;
        if (Build.VERSION.SDK_INT <= 19)
            client = new OkHttpClient.Builder().protocols(Arrays.asList(Protocol.HTTP_1_1)).build();
        else
            client = new OkHttpClient.Builder().build();

        Request request = new Request.Builder().url(url).build();
        Response resp = client.newCall(request).execute();
        // Non-2xx responses are closed and throw, so callers only see successful responses.
        if (!resp.isSuccessful()) {
            resp.close();
            throw new IOException("Unexpected code " + resp);
        }
        Log.d("@@@", "protocol: "+resp.protocol());
        return resp;
    }

    public static String httpPostMultipart(OkHttpClient client, String url, JSONObject jsonData) throws Exception {
        // With a null or empty description no part is added. OkHttp's
        // MultipartBody.Builder.build() then throws IllegalStateException, because a multipart
        // body needs at least one part.
        if (jsonData == null) jsonData = new JSONObject();

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (jsonData.has(KEY_PARAMS)) {
            JSONObject paramObj = jsonData.getJSONObject(KEY_PARAMS);
            Iterator<String> i = paramObj.keys();
            while (i.hasNext()) {
                String key = i.next();
                builder.addFormDataPart(key, paramObj.getString(key));
            }
        }

        if (jsonData.has(KEY_FILES)) {
            JSONArray filesArr = jsonData.getJSONArray(KEY_FILES);
            for (int i = 0; i < filesArr.length(); i++) {
                JSONObject fileObj = filesArr.getJSONObject(i);
                File file = new File(fileObj.getString(KEY_FILE_PATH));
                // Entries whose path does not exist are skipped silently, so the request can go
                // out with fewer files than described.
                if (file.exists()) {
                    MediaType mediaType = MediaType.parse(fileObj.getString(KEY_FILE_TYPE));
                    builder.addFormDataPart(fileObj.getString(KEY_FILE_KEY), fileObj.getString(KEY_FILE_FILENAME), RequestBody.create(mediaType, file));
                }
            }
        }

        RequestBody requestBody = builder.build();

        // The Referer header is set to the target URL itself.
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader(KEY_REFERER, url)
                .build();

        Log.d("@@@", "before execute(): hello");
        Response response = client.newCall(request).execute();
        Log.d("@@@", "after execute(): hello");

        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("@@@ Unexpected code " + response);
        }

        // the body can be read only once
        String body = response.body().string();
        Log.d("@@@", body);

        return body;
    }

    /**
     * Builds one file descriptor in the shape httpPostMultipart reads and appends it to filesArr.
     * If a put fails, the partly filled object is still appended.
     */
    public static void attachFile(JSONArray filesArr, String key, String filename, String path, String type) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(KEY_FILE_KEY, key);
            jo.put(KEY_FILE_FILENAME, filename);
            jo.put(KEY_FILE_PATH, path);
            jo.put(KEY_FILE_TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        filesArr.put(jo);
    }
}
