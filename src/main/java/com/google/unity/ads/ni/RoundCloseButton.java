/*
 * Close button whose label is the countdown's remaining seconds and, when the countdown ends, a
 * single symbol built from a fixed code point.
 */
package com.google.unity.ads.ni;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class RoundCloseButton extends Button implements CloseButton {
    public RoundCloseButton(Context context) {
        super(context);
    }

    public RoundCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCloseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onTick(int timeLeftSeconds) {
        setText(String.valueOf(timeLeftSeconds));
    }

    @Override
    public void onFinish() {
        setText(String.valueOf(Character.toChars(0x2573)));
    }

    @Override
    public void onStart(int timeLeftSeconds) {
        setVisibility(View.VISIBLE);
        // The button is made visible first, then shows the starting count, for example 5 shows
        // "5".
        onTick(timeLeftSeconds);
    }
}
