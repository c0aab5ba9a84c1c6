/*
 * Performs one HTTP exchange over HttpURLConnection and copies the response body into a stream the
 * caller supplies. makeStreamRequest opens the connection through getHttpUrlConnectionWithHeaders
 * and writes a POST body when needed. It then records the response code, content length and
 * headers in fields before streaming the body, so the getters for those values hold results only
 * after that call. makeRequest runs the same path and collects the body into an HttpResponse. An
 * optional ConnectionDebugger and RequestProgressListener are called at fixed points of the
 * exchange, and cancel stops the copy loop at its next check.
 */
package com.duapps.ad.video.internal.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
	private ConnectionDebugger connectionDebugger;
	private byte[] mBody;
	private int mConnectTimeout;
	private int mReadTimeout;
	private URL mUrl;
	private String mRequestType = RequestType.GET.name();
	private Map<String, List<String>> mHeaders;
	private Map<String, List<String>> mResponseHeaders;
	/**
	 * Stays -1 until makeStreamRequest has read the status. mContentLength behaves the same way,
	 * and also stays -1 when the server sends no length.
	 */
	private int mResponseCode = -1;
	private long mContentLength = -1;
	/**
	 * Read only before each read in the copy loop, so setting it does not interrupt a read already
	 * in progress.
	 */
	private boolean mCanceled = false;
	private boolean autoRedirect = true;
	private RequestProgressListener mProgressListener;

	public HttpRequest(String url, String requestType, Map<String, List<String>> headers) throws MalformedURLException {
		// Uses 30000 ms for both the connect timeout and the read timeout.
		this(url, requestType, headers, 30000, 30000);
	}

	public HttpRequest(String url, String requestType, Map<String, List<String>> headers, int connectTimeout, int readTimeout) throws MalformedURLException {
		this.mUrl = new URL(url);
		this.mRequestType = requestType;
		this.mHeaders = headers;
		this.mConnectTimeout = connectTimeout;
		this.mReadTimeout = readTimeout;
	}

	private HttpURLConnection getHttpUrlConnectionWithHeaders() throws IOException {

		HttpURLConnection connection;
		// The https branch only adds a cast; in both branches the connection object comes from
		// URL.openConnection.
		if (getUrl().toString().startsWith("https://")) {
			connection = (HttpsURLConnection) getUrl().openConnection();
		} else {
			connection = (HttpURLConnection) getUrl().openConnection();
		}
		// Redirect handling, timeouts, method and headers must all be set before the connection is
		// opened, which happens later when a stream or the response code is first requested.
		connection.setInstanceFollowRedirects(autoRedirect);
		connection.setConnectTimeout(mConnectTimeout);
		connection.setReadTimeout(mReadTimeout);
		connection.setRequestMethod(mRequestType);
		Map<String, List<String>> headers = getHeaders();
		if (headers != null && headers.size() > 0) {
			// setRequestProperty replaces an earlier value for the same key, so when a key maps to
			// several values only the last one in its list is sent.
			for (final String key : headers.keySet()) {
				for (final String value : headers.get(key)) {
					connection.setRequestProperty(key, value);
				}
			}
		}
		return connection;
	}

	public void cancel() {
		this.mCanceled = true;
	}

	public byte[] getBody() {
		return this.mBody;
	}

	public int getConnectTimeout() {
		return this.mConnectTimeout;
	}

	public long getContentLength() {
		return this.mContentLength;
	}

	public Map<String, List<String>> getHeaders() {
		return this.mHeaders;
	}

	public String getQuery() {
		return mUrl != null ? this.mUrl.getQuery() : null;
	}

	public int getReadTimeout() {
		return this.mReadTimeout;
	}

	public String getRequestType() {
		return this.mRequestType;
	}

	public int getResponseCode() {
		return this.mResponseCode;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return this.mResponseHeaders;
	}

	public URL getUrl() {
		return this.mUrl;
	}

	public boolean isAutoRedirect() {
		return this.autoRedirect;
	}

	public boolean isCanceled() {
		return this.mCanceled;
	}

	public HttpResponse makeRequest() throws IOException {
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The whole body is buffered in memory first; the code and headers are then read back from
		// the fields set during the exchange.
		makeStreamRequest(outputStream);
		return new HttpResponse(getResponseCode(), outputStream.toByteArray(), getResponseHeaders());
	}

	public long makeStreamRequest(OutputStream outputStream) throws IOException {
		PrintWriter out = null;
		byte[] body = null;

		HttpURLConnection connection = getHttpUrlConnectionWithHeaders();
		connection.setDoInput(true);

		// Only POST sends a body: the byte array from setBody when one is set, otherwise the URL's
		// query string written as UTF-8 text.
		if (getRequestType().equals(RequestType.POST.name())) {
			connection.setDoOutput(true);
			try {
				OutputStream connectionOut = connection.getOutputStream();
				body = getBody();
				if (body == null) {
					out = new PrintWriter(new OutputStreamWriter(connectionOut, "UTF-8"), true);
					out.print(getQuery());
					out.flush();
				} else {
					connectionOut.write(body);
					connectionOut.flush();
				}
			} finally {
				// Closing the writer also closes the connection's output stream; the raw-bytes
				// branch leaves that stream open after flushing it.
				if (out != null) {
					out.close();
				}
			}
		}

		// preConnect runs after any body is written but before the status and response body are
		// read.
		if (connectionDebugger != null) {
			connectionDebugger.preConnect(connection, body);
		}

		mResponseCode = connection.getResponseCode();

		InputStream response;
		mContentLength = connection.getContentLength();

		if (connection.getHeaderFields() != null) {
			mResponseHeaders = connection.getHeaderFields();
		}
		// A Content-Encoding containing gzip wraps the body in a GZIPInputStream; any other
		// encoding is read as is.
		try {
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.contains("gzip")) {
				InputStream inputStream = connection.getInputStream();
				if (connectionDebugger != null) {
					inputStream = connectionDebugger.interpretResponseStream(connection.getInputStream());
				}

				response = new GZIPInputStream(inputStream);
			} else {
				response = connection.getInputStream();
			}
		} catch (IOException e) {
			if (connectionDebugger != null) {
				connectionDebugger.httpExchangeFailed(e);
			}
			// fall back to the error stream; fail if there is none
			response = connection.getErrorStream();
			if (response == null) {
				throw new RuntimeException("Can't open error stream: " + e.getMessage());
			}
		}

		if (mProgressListener != null) {
			mProgressListener.onRequestStart(getUrl().toString(), mContentLength, mResponseCode, mResponseHeaders);
		}

		BufferedInputStream in = new BufferedInputStream(response);

		int bytesRead = 0;
		long totalRead = 0;
		final byte[] bufferBytes = new byte[4096];
		// Copies in 4096-byte chunks until end of stream or cancel. totalRead counts bytes after
		// decompression, so for gzip it can exceed mContentLength: 1000 compressed bytes that
		// expand to 4000 report 4000 read against a length of 1000.
		while (true) {
			if (isCanceled()) {
				break;
			}
			bytesRead = in.read(bufferBytes);
			if (bytesRead == -1) {
				break;
			}
			if (bytesRead > 0) {
				outputStream.write(bufferBytes, 0, bytesRead);
				totalRead += bytesRead;
				if (mProgressListener != null) {
					mProgressListener.onRequestProgress(getUrl().toString(), totalRead, mContentLength);
				}
			}
		}

		if (connectionDebugger != null) {
			connectionDebugger.postConnect(connection);
		}

		connection.disconnect();
		outputStream.flush();

		// The count matches the bytes written to outputStream, which after a cancel is only the
		// part copied so far.
		return totalRead;
	}

	public void setAutoRedirect(boolean autoRedirect) {
		this.autoRedirect = autoRedirect;
	}

	public void setBody(final byte[] body) {
		this.mBody = body;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.mConnectTimeout = connectTimeout;
	}

	public void setConnectionDebugger(final ConnectionDebugger connectionDebugger) {
		this.connectionDebugger = connectionDebugger;
	}

	public void setProgressListener(final RequestProgressListener progressListener) {
		this.mProgressListener = progressListener;
	}

	public void setReadTimeout(int readTimeout) {
		this.mReadTimeout = readTimeout;
	}

	public static enum RequestType {
		POST, GET, HEAD;
	}

}
