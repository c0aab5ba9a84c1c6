/*
 * An immutable request parameter; URLEncodedUtils.format encodes both sides, but toString joins
 * them raw, so a null value prints as "name=null".
 */
package com.duapps.ad.video.internal.network;

/**
 * One request parameter: a name and its value.
 */
public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
