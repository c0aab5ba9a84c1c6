package com.duapps.ad.video;

/**
 * The outcome of a played ad, handed to MobulaVideoListener.onAdEnd.
 */
public class AdResult {
}
