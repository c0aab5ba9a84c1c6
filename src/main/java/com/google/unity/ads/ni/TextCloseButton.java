/*
 * Close button whose label is a close-in string resource followed by the seconds left, changing to
 * a skip string resource when the countdown finishes.
 */
package com.google.unity.ads.ni;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.google.unity.R;

public class TextCloseButton extends Button implements CloseButton {
    public TextCloseButton(Context context) {
        super(context);
    }

    public TextCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextCloseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onTick(int timeLeftSeconds) {
        String prefix = getContext().getResources().getString(R.string.ad_splash_close_in_seconds);
        // With 3 seconds left the label is the resource text, a space, then "3".
        setText(prefix + " " + timeLeftSeconds);
    }

    @Override
    public void onStart(int timeLeftSeconds) {
        setVisibility(View.VISIBLE);
        // Visibility is set before the first label, so the button appears already showing the
        // starting count.
        onTick(timeLeftSeconds);
    }

    @Override
    public void onFinish() {
        setText(getContext().getResources().getString(R.string.ad_splash_skip_now));
    }
}
