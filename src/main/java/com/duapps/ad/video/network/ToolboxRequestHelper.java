/*
 * Sends GET requests for JSON documents and passes the outcome to a RestCallBack. get builds an
 * If-Modified-Since header from a timestamp, and requestProject runs the request through
 * executeGetRequest and HttpRequest. On HTTP 200, requestProject parses the body into a
 * JsonResponse whose status field replaces the HTTP code. get then reports 200 or 304 as success
 * and any other code as failure, and turns thrown exceptions into onException, which RestCallBack
 * maps to onFail with a stack trace string. The date helpers format and parse the HTTP header date
 * form in GMT.
 */
package com.duapps.ad.video.network;

import com.duapps.ad.video.internal.network.HttpRequest;
import com.duapps.ad.video.internal.network.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToolboxRequestHelper {

  /**
   * requestProject throws when given a depth above 2; get starts it at depth 1.
   */
  private static final int MAX_RECURSIVE_DEPTH = 2;

  /**
   * onException is routed to onFail with ERR_EXCEPTION, so subclasses only need to supply
   * onSuccess and onFail; progress and submit events are ignored.
   */
  public abstract static class RestCallBack implements CMSFrontRestCallBack<JsonResponse> {

    public static final int ERR_OK = 200;
    public static final int ERR_EXCEPTION = -1;
    public static final int ERR_NO_NETWORK = -2;
    public static final int ERR_NO_DATA = -3;
    public static final int ERR_NETWORK_ERROR = -4;

    @Override
    public void onException(Exception e, JsonResponse response) {
      onFail(ERR_EXCEPTION, formatStackTraceToString(e));
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onSubmit(Future<?> future) {
    }
  }

  public static class JsonResponse {

    public JSONObject responseHeader;
    public JSONObject response;
    public long lastModified;

    public String getHeaderMsg() {
      // Returns MSG_NETWORK_ERROR when no JSON header was parsed, which is the case for every HTTP
      // status other than 200. Returns an empty string when the header has no msg key.
      return responseHeader == null ? MSG_NETWORK_ERROR : responseHeader.optString("msg");
    }
  }

  interface CMSFrontRestCallBack<T> {

    void onSuccess(int code, T response);

    void onFail(int errCode, String errMsg);

    void onException(Exception e, T response);

    void onProgress(double progress);

    void onSubmit(Future<?> future);
  }

  static abstract class PriorityTask implements Comparable<PriorityTask>, Runnable {

    public static final int IMAGE_PRIORITY = 0;
    public static final int API_PRIORITY = 1;

    public int priority = API_PRIORITY;

    public PriorityTask() {
      this(API_PRIORITY);
    }

    public PriorityTask(int priority) {
      this.priority = priority;
    }

    @Override
    public int compareTo(PriorityTask another) {
      // Lower priority values order first, so an image task (0) compares before an API task (1);
      // subtraction is exact for these small values.
      return this.priority - another.priority;
    }
  }

  static final String LOG_TAG = ToolboxRequestHelper.class.getSimpleName();
  public static final String MSG_NETWORK_ERROR = "NETWORK_FAIL";
  public static final String UA =
      "Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 (lucid) Firefox/3.6.18";

  private static ToolboxRequestHelper sInstance = new ToolboxRequestHelper();

  private ToolboxRequestHelper() {
  }

  public static HttpResponse executeGetRequest(URL url, Map<String, List<String>> headers,
      boolean gZipResult) throws IOException {
    String requestType = HttpRequest.RequestType.GET.name();
    String requestURL = url.toString();
    // A null map is replaced; otherwise the caller's map is changed in place. It gains User-Agent
    // and, when gZipResult is true, Accept-Encoding gzip, replacing any earlier values for those
    // keys.
    if (headers == null) {
      headers = new HashMap<String, List<String>>();
    }
    if (gZipResult) {
      headers.put("Accept-Encoding", Collections.singletonList("gzip"));
    }
    headers.put("User-Agent", Collections.singletonList(UA));
    HttpRequest request = new HttpRequest(requestURL, requestType, headers);

    // Uses the 30-second default timeouts of the three-argument HttpRequest constructor.
    return request.makeRequest();
  }

  public static String formatDateToGMT(Date date) {
    // Produces the HTTP header date form, with English day and month names from Locale.US and the
    // time in GMT whatever the default zone. A new formatter is built on each call because
    // SimpleDateFormat keeps mutable state.
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

    return sdf.format(date);
  }

  public static String formatStackTraceToString(Throwable e) {
    StackTraceElement[] stackTraceArray = e.getStackTrace();

    StringBuilder stack = new StringBuilder("");
    // Starts with the message, which reads null for exceptions without one. Each frame then adds
    // its text and a newline, followed by the class name and line number joined with no separator.
    stack.append(e.getMessage()).append('\n');
    for (StackTraceElement stackTraceElement : stackTraceArray) {
      stack.append(stackTraceElement.toString()).append('\n');
      stack.append(stackTraceElement.getClassName()).append(stackTraceElement.getLineNumber());
    }
    return stack.toString();
  }

  public static void get(URL url, final RestCallBack cb, long last_modified) {
    try {
      JsonResponse resp = new JsonResponse();
      HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
      // Every call sends this header, even when last_modified is 0.
      headers.put("If-Modified-Since",
          Collections.singletonList(formatDateToGMT(new Date(last_modified))));
      int code = requestProject(url, headers, resp, 1);

      // A 304 reaches onSuccess with a JsonResponse whose fields are all unset. For 200, the code
      // is the JSON status that requestProject returned in place of the HTTP code.
      if (HttpURLConnection.HTTP_OK == code || HttpURLConnection.HTTP_NOT_MODIFIED == code) {
        cb.onSuccess(code, resp);
      } else {
        cb.onFail(code, resp.getHeaderMsg());
      }
    } catch (Exception e) {
      // Any exception, including JSON and date parse errors, reaches onException with a null
      // response.
      cb.onException(e, null);
    }
  }

  public static ToolboxRequestHelper getInstance() {
    return sInstance;
  }

  private static long getLastModified(Map<String, List<String>> map) throws ParseException {
    long lastModified = 0;
    // Looks the header up by this exact key. Returns 0 when the header is absent or empty, and
    // throws ParseException when its value is not in the GMT form.
    List<String> headerField = map.get("Last-Modified");
    if (null != headerField && headerField.size() > 0) {
      String gmt = headerField.get(0);
      Date date = parseDateInGMT(gmt);
      lastModified = date.getTime();
    }
    return lastModified;
  }

  public static Date parseDateInGMT(String dateString) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.parse(dateString);
  }

  private static int requestProject(URL url, Map<String, List<String>> headers, JsonResponse resp,
      int recursiveDepth)
      throws IOException, ParseException, JSONException {
    // With MAX_RECURSIVE_DEPTH at 2, depths 1 and 2 proceed and depth 3 throws.
    if (recursiveDepth > MAX_RECURSIVE_DEPTH) {
      throw new IOException("Too much recursion:" + MAX_RECURSIVE_DEPTH);
    }
    HttpResponse resp_http = executeGetRequest(url, headers, true);
    int code = resp_http.getResponseCode();
    // only a full response carries a body to parse; 304 is returned as is
    if (HttpURLConnection.HTTP_OK == code) {
      // From here, code is the JSON status rather than the HTTP status: an HTTP 200 whose
      // responseHeader has status 500 makes get call onFail(500, msg). A missing responseHeader or
      // status throws JSONException.
      JSONObject json = new JSONObject(new String(resp_http.getResponseBody(), "UTF-8"));
      resp.responseHeader = json.getJSONObject("responseHeader");
      code = resp.responseHeader.getInt("status");
      // response and lastModified are filled only for status 200; for any other status only
      // responseHeader is set.
      if (HttpURLConnection.HTTP_OK == code) {
        resp.response = json.getJSONObject("response");
        resp.lastModified = getLastModified(resp_http.getResponseHeaders());
      }
    }
    return code;
  }
}
