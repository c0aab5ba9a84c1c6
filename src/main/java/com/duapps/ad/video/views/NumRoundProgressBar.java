/*
 * Draws a countdown badge: a translucent black disc two thirds of the way across the view, holding
 * a white arc for the remaining part and a centred number, or, in skip mode, a rounded pill
 * reading Skip. onMeasure derives every size from the view height and marks ovalRect for
 * rebuilding. onDraw picks the mode from mSkip, and setProgress and setSkip store their values and
 * request a redraw.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public class NumRoundProgressBar extends View {

    /**
     * Fill for the disc and the pill, translucent black through alpha 0x99.
     */
    private Paint cirPaint;
    private Paint progPaint;
    private Paint textPaint;
    private RectF ovalRect;
    private int progress;
    private int number;
    private int centerX;
    private int centerY;
    private int strokeWidth;
    private final Rect textBounds;
    private Paint.FontMetricsInt fontMetrics;
    private boolean remeasured;
    private boolean mSkip = false;
    private OnClickListener mSkipListener;

    public NumRoundProgressBar(Context context) {
        super(context);
        cirPaint = new Paint();
        cirPaint.setStrokeWidth(0);
        cirPaint.setColor(0x99000000);
        cirPaint.setAntiAlias(true);

        progPaint = new Paint();
        progPaint.setColor(Color.WHITE);
        progPaint.setAntiAlias(true);
        progPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textBounds = new Rect();

        // Message 0 asks for a redraw on the main thread; setProgress and setSkip call invalidate
        // directly, so they belong on the main thread.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        invalidate();
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
    }

    private final Handler handler;

    private void drawSkip(Canvas canvas) {
        // Builds a pill from two half circles of radius centerY - halfStroke and a rectangle
        // between their centres. Height 100 and width 150 give stroke 10, radius 45, centres at x
        // 45 and 105, and text centred at x 75, all spanning y 5 to 95.
        int halfStroke = strokeWidth / 2;
        int radius = centerY - halfStroke;
        int leftHalfOvalRight = radius;
        int rightHalfOvalLeft = getMeasuredWidth() - radius;
        int textX = (leftHalfOvalRight + rightHalfOvalLeft) / 2;
        int textY = getMeasuredHeight() - halfStroke;
        String skip = "Skip";
        textPaint.getTextBounds(skip, 0, skip.length(), textBounds);
        int baseline = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top - 1;//在文本框内居中对齐
        RectF leftHalfOval = new RectF(leftHalfOvalRight - radius, halfStroke, leftHalfOvalRight + radius, textY);
        RectF rightHalfOval = new RectF(rightHalfOvalLeft - radius, halfStroke, rightHalfOvalLeft + radius, textY);
        canvas.drawArc(leftHalfOval, -90, -180, true, cirPaint);
        canvas.drawArc(rightHalfOval, -90, 180, true, cirPaint);
        canvas.drawRect(leftHalfOvalRight, halfStroke, rightHalfOvalLeft, textY, cirPaint);
        canvas.drawText(skip, textX - textBounds.width() / 2 - 2, baseline, textPaint);
        // Overwrites the stored number, so leaving skip mode draws this value until setProgress
        // sets a new one.
        number = -30000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSkip) {
            drawSkip(canvas);
        } else {
            canvas.drawCircle(centerX, centerY, centerY, cirPaint);
            int height = getMeasuredHeight();
            // Relies on onMeasure having run first. ovalRect is rebuilt only after a measure and
            // is inset by half the stroke so the arc stays inside the view: height 100 gives x
            // from centerX-45 to centerX+45 and y from 5 to 95.
            if (remeasured) {
                int halfStroke = strokeWidth / 2;
                ovalRect = new RectF(centerX - centerY + halfStroke, halfStroke,
                        centerX + centerY - halfStroke, height - halfStroke);
                remeasured = false;
            }
            // progress is a percentage, and the sweep is the remaining part, drawn
            // counterclockwise from the top: progress 25 gives end 270, 0 gives a full ring and
            // 100 gives none.
            float end = 360 - progress / 100.0f * 360;
            canvas.drawArc(ovalRect, -90, -end, false, progPaint);  //根据进度画圆弧
            String numberText = String.valueOf(number);// 显示数字
            textPaint.getTextBounds(numberText, 0, numberText.length(), textBounds);
            int yPos = (height - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top - 1;//在文本框内居中对齐
            canvas.drawText(numberText, centerX - textBounds.width() / 2 - 2, yPos, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // All sizes follow the height. A height of 100 gives centerY 50, stroke 10 and text size
        // 50. The circle centre is two thirds across the measured width.
        centerY = getMeasuredHeight() / 2; //获取View的中心点
        centerX = (int) (getMeasuredWidth() / 3.0f * 2);
        strokeWidth = centerY / 5;
        progPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(centerY);
        fontMetrics = textPaint.getFontMetricsInt();
        remeasured = true;
    }

    /**
     * The arc expects progress from 0 to 100, and number is drawn as given.
     */
    public void setProgress(int progress, int number) {
        this.progress = progress;
        this.number = number;
        invalidate();
    }

    public void setSkip(boolean skip) {
        mSkip = skip;
        invalidate();
    }

}
