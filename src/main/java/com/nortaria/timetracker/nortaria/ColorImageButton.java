/*
 * Shows a filled circle in a chosen color and lets the user change it. A tap opens a
 * ColorPickerDialog, whose selection comes back through setColor, which stores the color and
 * redraws. getBtnColor reads the current choice, which starts as the theme's primary color.
 */
package com.nortaria.timetracker.nortaria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nortaria.timetracker.R;

public class ColorImageButton extends ImageView implements View.OnClickListener {
    private Context context;
    /**
     * Field initialisers run after the super constructor, so getContext() already returns the
     * context here.
     */
    private int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);

    public ColorImageButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(this);
    }

    public ColorImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(this);
    }

    public ColorImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOnClickListener(this);
    }

    public int getBtnColor() {
        return color;
    }

    @Override
    public void onClick(View v) {
        final ColorPickerDialog colorDialog = new ColorPickerDialog(context);
        colorDialog.setColorListener(new ColorSelectListener() {
            @Override
            public void onColorSelected(View clrButton, int pickedColor) {
                setColor(pickedColor);
            }
        });
        colorDialog.show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        float centerX = getWidth() / 2 + 0.7f;
        float centerY = getHeight() / 2 + 0.7f;
        // The radius comes from the width alone with 2 pixels of margin; a 100-pixel width gives
        // radius 48 centred at 50.7.
        float radius = getWidth() / 2 - 2;
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    public void setColor(int color) {
        this.color = color;
        // invalidate schedules onDraw, which reads the new color.
        invalidate();
    }
}
