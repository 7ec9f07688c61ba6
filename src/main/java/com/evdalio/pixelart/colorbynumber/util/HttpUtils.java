package com.evdalio.pixelart.colorbynumber.util;

import d.ab;
import d.f_2;
import d.y;

public class HttpUtils {

    /**
     * Any exception while building or enqueueing the request is printed and swallowed.
     */
    public static void enqueueGet(String url, f_2 callback) {
        try {
            y okHttpClient = new y();
            ab request = new ab.a_2()
                .a(url)
                .d();
            okHttpClient.a(request).a(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
