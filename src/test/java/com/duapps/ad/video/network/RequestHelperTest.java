package com.duapps.ad.video.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.duapps.ad.server.AdServerStub;
import com.duapps.ad.video.internal.network.HttpRequest;
import com.duapps.ad.video.internal.network.HttpResponse;
import com.duapps.ad.video.internal.network.RequestProgressListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * ToolboxRequestHelper.get and HttpRequest against servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    private HttpServer server;
    private String base;
    /**
     * Synchronized because handlers run on the server's thread while the test thread reads the
     * list.
     */
    private final List<String> seenHeaders = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HTTP 200 with a JSON envelope whose own status is also 200: the success case.
        server.createContext("/envelope", ex -> reply(ex, 200,
                "{\"responseHeader\": {\"status\": 200, \"msg\": \"ok\"}, \"response\": {\"n\": 1}}"));
        // HTTP 200 but the envelope says 403, so the JSON status, not the HTTP code, must decide
        // the outcome.
        server.createContext("/status", ex -> reply(ex, 200,
                "{\"responseHeader\": {\"status\": 403, \"msg\": \"denied\"}, \"response\": {}}"));
        // A server error whose body is not JSON at all.
        server.createContext("/broken", ex -> reply(ex, 500, "oops"));
        server.createContext("/same", ex -> {
            // A length of -1 sends 304 with no body at all.
            ex.sendResponseHeaders(304, -1);
            ex.close();
        });
        // Echoes the method and the raw request body, showing what the client actually sent.
        server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + ":"
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // 65536 NUL chars replaced by 'z': a large, highly compressible body for the gzip and
        // progress checks.
        server.createContext("/big", ex -> reply(ex, 200, new String(new char[65536]).replace('\0', 'z')));
        server.start();
        // Built from the bound port, which is only known after the server is created.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Gzips the body when the client accepts it, and notes the request's headers. */
    private void reply(HttpExchange ex, int status, String body) throws IOException {
        // A missing header is logged as null, so the entries also show headers the client did not
        // send.
        seenHeaders.add(ex.getRequestURI().getPath() + " ims=" + ex.getRequestHeaders().getFirst("If-Modified-Since")
                + " ae=" + ex.getRequestHeaders().getFirst("Accept-Encoding"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer; reading the bytes before the close would
            // give a truncated stream.
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(bytes);
            }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        // The length must be that of the bytes actually written, compressed or not, and be sent
        // before the body.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Holds the last callback's code and either success or the failure message, plus the parsed
     * envelope on success.
     */
    private static class Result extends ToolboxRequestHelper.RestCallBack {
        int code;
        String outcome;
        ToolboxRequestHelper.JsonResponse response;

        public void onSuccess(int code, ToolboxRequestHelper.JsonResponse response) {
            this.code = code;
            this.outcome = "success";
            this.response = response;
        }

        public void onFail(int errCode, String errMsg) {
            this.code = errCode;
            this.outcome = errMsg;
        }
    }

    /**
     * Passes lastModified straight through; 0 means no prior copy.
     */
    private static Result get(String url, long lastModified) throws IOException {
        Result result = new Result();
        ToolboxRequestHelper.get(new URL(url), result, lastModified);
        return result;
    }

    @Test
    public void getParsesTheEnvelopeAndLetsTheJsonStatusDecide() throws Exception {
        Result ok = get(base + "/envelope", 0);
        assertEquals(200, ok.code);
        assertEquals("success", ok.outcome);
        assertEquals(1, ok.response.response.getInt("n"));
        // With lastModified 0 the client still sends If-Modified-Since, as the epoch date, and
        // asks for gzip by default.
        assertEquals("/envelope ims=Thu, 01 Jan 1970 00:00:00 GMT ae=gzip", seenHeaders.get(0));

        Result denied = get(base + "/status", 0);
        // The envelope's status and msg reach onFail as its code and message.
        assertEquals(403, denied.code);
        assertEquals("denied", denied.outcome);

        Result broken = get(base + "/broken", 0);
        assertEquals(500, broken.code);
        // An HTTP error keeps its code but gets the generic network error message instead of the
        // body.
        assertEquals(ToolboxRequestHelper.MSG_NETWORK_ERROR, broken.outcome);

        Result same = get(base + "/same", 0);
        assertEquals(304, same.code);
        assertEquals("success", same.outcome);
        // 304 counts as success, with no parsed response object.
        assertNull(same.response.response);

        int closedPort;
        // Opens and closes a socket to get a port nothing listens on, so the request is refused
        // and reported as ERR_EXCEPTION.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Result refused = get("http://127.0.0.1:" + closedPort + "/x", 0);
        assertEquals(ToolboxRequestHelper.RestCallBack.ERR_EXCEPTION, refused.code);
    }

    @Test
    public void getReadsLastModifiedAndPassesNotModifiedAsSuccess() throws Exception {
        AdServerStub config = new AdServerStub().start();
        try {
            config.setConfigs("{\"91\": {\"download\": {\"force\": 1}}}");
            String url = config.getConfigUrl() + "sid=91";

            Result full = get(url, 0);
            assertEquals(200, full.code);
            // The stub's Last-Modified value is parsed into the response for reuse on the next
            // request.
            assertEquals(config.getLastModified(), full.response.lastModified);
            assertEquals(91, full.response.response.getJSONObject("datas").getJSONArray("list").getJSONObject(0).getInt("sid"));

            // Sending that value back makes the stub answer 304, which get reports as success.
            Result same = get(url, full.response.lastModified);
            assertEquals(304, same.code);
            assertEquals("success", same.outcome);
        } finally {
            config.stop();
        }
    }

    @Test
    public void httpRequestPostsGzipsReportsProgressAndCancels() throws Exception {
        // Null headers: only what HttpRequest adds itself is sent.
        HttpRequest post = new HttpRequest(base + "/echo?a=1&b=2", "POST", null);
        post.setBody("hello".getBytes(StandardCharsets.UTF_8));
        HttpResponse posted = post.makeRequest();
        assertEquals(200, posted.getResponseCode());
        assertEquals("POST:hello", new String(posted.getResponseBody(), StandardCharsets.UTF_8));
        // without a body the query is sent
        HttpResponse query = new HttpRequest(base + "/echo?a=1&b=2", "POST", null).makeRequest();
        assertEquals("POST:a=1&b=2", new String(query.getResponseBody(), StandardCharsets.UTF_8));

        Map<String, List<String>> headers = new HashMap<>();
        // Asking for gzip explicitly makes the server compress the big body.
        headers.put("Accept-Encoding", Collections.singletonList("gzip"));
        HttpRequest zipped = new HttpRequest(base + "/big", "GET", headers);
        final List<long[]> progress = new ArrayList<>();
        zipped.setProgressListener(new RequestProgressListener() {
            public void onRequestStart(String url, long contentLength, int code, Map<String, List<String>> h) {
                // The -1 marks the start entry; it records the content length and HTTP code.
                progress.add(new long[]{-1, contentLength, code});
            }

            public void onRequestProgress(String url, long totalRead, long contentLength) {
                progress.add(new long[]{totalRead, contentLength});
            }
        });
        HttpResponse big = zipped.makeRequest();
        // The body comes back decompressed to all 65536 bytes.
        assertEquals(65536, big.getResponseBody().length);
        assertEquals('z', big.getResponseBody()[65535]);
        assertEquals(200, progress.get(0)[2]);
        // The content length reported at start is that of the compressed transfer, well under 1000
        // bytes for 64 KB of one letter.
        assertTrue(progress.get(0)[1] < 1000);
        // Progress counts decompressed bytes, ending at the full 65536.
        assertEquals(65536, progress.get(progress.size() - 1)[0]);

        // cancelled from the first progress report: the transfer stops at the next read
        final HttpRequest cancelled = new HttpRequest(base + "/big", "GET", null);
        cancelled.setProgressListener(new RequestProgressListener() {
            public void onRequestStart(String url, long contentLength, int code, Map<String, List<String>> h) { }

            public void onRequestProgress(String url, long totalRead, long contentLength) {
                // Cancels from inside the first progress callback, on the thread doing the
                // transfer.
                cancelled.cancel();
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Streams into out and returns how many bytes were written before the cancel took effect.
        long read = cancelled.makeStreamRequest(out);
        // At most 4096 bytes arrive, so reads happen in chunks no larger than that and the cancel
        // stops the loop after the first.
        assertTrue(read > 0 && read <= 4096);
        assertEquals(read, out.size());
        // No gzip was requested, so the reported length is the full uncompressed 65536 even though
        // the transfer stopped early.
        assertEquals(65536, cancelled.getContentLength());
    }
}
