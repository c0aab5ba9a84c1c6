/*
 * Stand-in for the ad network's error type (com.duapps.ad, a separate SDK that is not rebuilt here):
 * an error code and a message.
 */
package com.duapps.ad;

public class AdError {

    /**
     * The network has no ad for the request.
     */
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "AdError(" + errorCode + ", " + errorMessage + ")";
    }
}
