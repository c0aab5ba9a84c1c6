package com.duapps.ad.video.internal.network;

import java.util.List;
import java.util.Map;

/**
 * Told when a response starts and as its body is read; contentLength is -1 when unknown.
 */
public interface RequestProgressListener {

    void onRequestStart(String url, long contentLength, int responseCode, Map<String, List<String>> responseHeaders);

    void onRequestProgress(String url, long totalRead, long contentLength);
}
