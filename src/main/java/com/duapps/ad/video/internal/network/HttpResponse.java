/*
 * Holds one finished request's status code, body and header map, set once by the constructor and
 * never changed. The getters hand back the same array and map objects that were passed in, so a
 * change made through one caller's reference is seen by every other caller.
 */
package com.duapps.ad.video.internal.network;

import java.util.List;
import java.util.Map;

/**
 * A finished request's status code, whole body and headers.
 */
public class HttpResponse {
    private final int responseCode;
    private final byte[] responseBody;
    private final Map<String, List<String>> responseHeaders;

    public HttpResponse(int responseCode, byte[] responseBody, Map<String, List<String>> responseHeaders) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.responseHeaders = responseHeaders;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
}
