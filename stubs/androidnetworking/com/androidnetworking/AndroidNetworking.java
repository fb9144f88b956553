/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves.
 * Only what com.belverix.network.CustomHttpClient calls: GETs with query parameters, form and
 * multipart POSTs sent with HttpURLConnection off the main thread, the reply handed to the
 * listener on the main thread.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }
}
