package com.duapps.ad.video.internal.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds a form-encoded query string from request parameters.
 */
public class URLEncodedUtils {

    private static final String ENCODING = "UTF-8";

    /**
     * "name=value" pairs joined with '&', each part URL-encoded in UTF-8; a null value gives
     * "name=".
     */
    public static String format(List<NameValuePair> parameters) {
        StringBuilder result = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(encode(parameter.getName())).append('=').append(encode(parameter.getValue()));
        }
        return result.toString();
    }

    private static String encode(String content) {
        if (content == null) {
            return "";
        }
        try {
            return URLEncoder.encode(content, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
