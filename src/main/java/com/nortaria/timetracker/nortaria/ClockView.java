/*
 * Draws a circular clock face whose single hand moves one step per second while the view is
 * attached. onAttachedToWindow starts a Timer that posts invalidate to the main thread every 1000
 * ms. onDraw paints the circle and the hand and then advances the angle. onDetachedFromWindow
 * cancels the timer.
 */
package com.nortaria.timetracker.nortaria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ClockView extends ImageView {
    private Timer timer;
    /**
     * Hand direction in degrees: 0 points right, and because canvas y grows downward, rising
     * values turn clockwise. It is reset to 260 on each attach.
     */
    private float angle;

    public ClockView(Context context) {
        super(context);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Created on the attaching UI thread, so the posted invalidate runs there rather than on
        // the Timer's own thread.
        final Handler handler = new Handler();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    handler.post(new Runnable() {
                        public void run() {
                            invalidate();
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        };

        angle = 260f;
        int delay = 0;
        int period = 1000;
        timer = new Timer();
        timer.schedule(timerTask, delay, period);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) timer.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);

        // getWidth() / 2 is integer division done before the float is added, so a 101-pixel width
        // gives 50.7.
        float centerX = getWidth() / 2 + 0.7f;
        float centerY = getHeight() / 2 + 0.7f;
        float radius = getWidth() / 2 - 2;
        canvas.drawCircle(centerX, centerY, radius, paint);

        try {
            paint.setStrokeWidth(6);
            float radians = (float) (Math.PI * angle / 180);
            // The hand stops 5 pixels short of the centre offset on each axis separately, so on a
            // non-square view its tip follows an ellipse.
            float x2 = (float) (centerX + (centerX - 5) * Math.cos(radians));
            float y2 = (float) (centerY + (centerY - 5) * Math.sin(radians));
            canvas.drawLine(centerX, centerY, x2, y2, paint);
            // Advance the hand by one tick per redraw
            angle = (angle + 6) % 360;
        } catch (Exception ignored) {
        }
    }
}
