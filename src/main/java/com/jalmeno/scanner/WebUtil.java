package com.jalmeno.scanner;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WebUtil
{

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Fetches url asynchronously; callback is answered on OkHttp's worker thread.
     */
    public static void getWebSource(String url, Callback callback)
    {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }
}
