package com.duapps.ad.video.internal.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Watches one HttpRequest exchange: before and after the connection, a failed exchange, and the
 * (compressed) response stream, which it may wrap.
 */
public interface ConnectionDebugger {

    void preConnect(HttpURLConnection connection, byte[] body);

    InputStream interpretResponseStream(InputStream responseStream) throws IOException;

    void httpExchangeFailed(IOException e);

    void postConnect(HttpURLConnection connection);
}
