package com.duapps.ad.video.utils;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.video.internal.network.HttpRequest;
import com.duapps.ad.video.internal.network.RequestProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files (ad videos) over HTTP into a cache folder, one at a time, and finds files already
 * cached. A file's cache key is the MD5 of its URL; a file is cached once it is complete.
 */
public class DownloadHelper {

    /**
     * Told how a download went; called on the download thread.
     */
    public interface DownloadCallback {
        /**
         * @param originUrl  the URL asked for
         * @param cacheKey   the key getCachedFile takes
         * @param fileLength the file's length in bytes
         * @param fromCache  true when the file was cached already and nothing was downloaded
         */
        void onCompletion(String originUrl, String cacheKey, int fileLength, boolean fromCache);

        /**
         * @param error the exception, or what went wrong
         */
        void onError(Object error);

        /**
         * @param progress percent received, 0..100
         */
        void onProgress(String url, int progress);
    }

    private static final String TEMP_SUFFIX = ".tmp";
    private static final DownloadHelper INSTANCE = new DownloadHelper();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile File cacheDir;

    private DownloadHelper() {
    }

    public static DownloadHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param folder the cache folder, relative to the app's cache directory
     */
    public void init(Context context, String folder) {
        File dir = new File(context.getCacheDir(), folder);
        dir.mkdirs();
        cacheDir = dir;
    }

    /**
     * @return the key of the URL's cached file, or "" when it is not cached
     */
    public String getCacheKey(String url) {
        String key = keyOf(url);
        File file = getCachedFile(key);
        return file != null && file.isFile() ? key : "";
    }

    /**
     * @return the file for the key (it may not exist), or null for an empty key
     */
    public File getCachedFile(String cacheKey) {
        if (TextUtils.isEmpty(cacheKey) || cacheDir == null) {
            return null;
        }
        return new File(cacheDir, cacheKey);
    }

    /**
     * Queues a download of the URL into the cache; a file already cached completes at once with
     * fromCache true.
     */
    public void enqueueDownload(final String url, final DownloadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(url, callback);
            }
        });
    }

    private void download(final String url, final DownloadCallback callback) {
        String key = getCacheKey(url);
        if (!TextUtils.isEmpty(key)) {
            callback.onCompletion(url, key, (int) getCachedFile(key).length(), true);
            return;
        }
        key = keyOf(url);
        File target = getCachedFile(key);
        File temp = new File(cacheDir, key + TEMP_SUFFIX);
        OutputStream out = null;
        try {
            HttpRequest request = new HttpRequest(url, HttpRequest.RequestType.GET.name(), null);
            request.setProgressListener(new RequestProgressListener() {
                private int lastPercent = -1;

                @Override
                public void onRequestStart(String url, long contentLength, int responseCode, Map<String, List<String>> headers) {
                }

                @Override
                public void onRequestProgress(String url, long totalRead, long contentLength) {
                    if (contentLength > 0) {
                        int percent = (int) (totalRead * 100 / contentLength);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            callback.onProgress(url, percent);
                        }
                    }
                }
            });
            out = new FileOutputStream(temp);
            long length = request.makeStreamRequest(out);
            out.close();
            out = null;
            if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + request.getResponseCode() + " for " + url);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
            callback.onCompletion(url, key, (int) length, false);
        } catch (Exception e) {
            VideoSDKUtils.closeQuietly(out);
            temp.delete();
            callback.onError(e);
        }
    }

    private static String keyOf(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
