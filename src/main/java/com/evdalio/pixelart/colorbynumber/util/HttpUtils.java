/*
 * Sends an asynchronous HTTP GET with OkHttp, using a new client on each call; the callback runs
 * on OkHttp's worker thread.
 */
package com.evdalio.pixelart.colorbynumber.util;

import okhttp3.Request;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

public class HttpUtils {

    public static void enqueueGet(String url, Callback callback) {
        // A malformed URL is caught and printed here, and the callback is then never called.
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                .url(url)
                .build();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
