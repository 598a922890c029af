/*
 * A title-less dialog offering 24 color swatches; tapping one reports its color to the listener,
 * if one is set, and closes the dialog. onCreate inflates the layout and collects buttons b1 to
 * b24 in order. It pairs each button with the color at the same index, paints that color as a
 * round background and stores it as the button's tag, which the shared click listener reads back.
 * isLightColor is a separate static test for eight of those palette values.
 */
package com.nortaria.timetracker.nortaria;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.nortaria.timetracker.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog extends Dialog {
    /**
     * Filled in onCreate; its order must match colors, since the loop pairs them by index.
     */
    private List<ImageButton> colorButtons;
    private List<Integer> colors;
    private ColorSelectListener colorListener;
    /**
     * Shared by all 24 buttons; the tag set in onCreate is the Integer color, unboxed here. With
     * no listener set, a tap still dismisses the dialog without reporting anything.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (colorListener != null) {
                colorListener.onColorSelected(v, (int) v.getTag());
            }
            dismiss();
        }
    };

    public ColorPickerDialog(Context context) {
        super(context);
    }

    // True for the lighter shades of the palette
    public static boolean isLightColor(int color) {
        List<Integer> colorsList = new ArrayList<>();
        colorsList.add(Color.argb(255, 0x90, 0xCA, 0xF9));
        colorsList.add(Color.argb(255, 0x80, 0xDE, 0xEA));
        colorsList.add(Color.argb(255, 0x80, 0xCB, 0xC4));
        colorsList.add(Color.argb(255, 0x9A, 0xD6, 0xA7));
        colorsList.add(Color.argb(255, 0xFF, 0xF5, 0x9D));
        colorsList.add(Color.argb(255, 0xFF, 0xEB, 0x3B));
        colorsList.add(Color.argb(255, 0xFF, 0xCC, 0x80));
        colorsList.add(Color.argb(255, 0xB0, 0xBE, 0xC5));

        // Matches by exact ARGB value, alpha included, and the list is rebuilt on each call.
        // 0xFFEB3B is the second, stronger value of its pair, yet still counts as light here,
        // while a color outside the palette, such as pure white, returns false.
        return colorsList.contains(color);
    }

    /**
     * As a background the oval is stretched to the button's bounds, so the button's size decides
     * whether the swatch is a circle or an oval.
     */
    void applyButtonColor(ImageButton btn, int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setBounds(58, 58, 58, 58);
        circle.getPaint().setStyle(Paint.Style.FILL);
        circle.getPaint().setColor(color);

        // setBackground exists only from API 16 (Jelly Bean); older releases fall back to the
        // deprecated setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(circle);
        } else {
            //noinspection deprecation
            btn.setBackgroundDrawable(circle);
        }
    }

    /**
     * The listener is read at click time, so it can be set before or after show, as long as it is
     * set before the user taps a swatch.
     */
    public void setColorListener(ColorSelectListener colorListener) {
        this.colorListener = colorListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nortaria_color_dialog);

        colorButtons = new ArrayList<>();
        colorButtons.add((ImageButton) findViewById(R.id.b1));
        colorButtons.add((ImageButton) findViewById(R.id.b2));
        colorButtons.add((ImageButton) findViewById(R.id.b3));
        colorButtons.add((ImageButton) findViewById(R.id.b4));
        colorButtons.add((ImageButton) findViewById(R.id.b5));
        colorButtons.add((ImageButton) findViewById(R.id.b6));
        colorButtons.add((ImageButton) findViewById(R.id.b7));
        colorButtons.add((ImageButton) findViewById(R.id.b8));
        colorButtons.add((ImageButton) findViewById(R.id.b9));
        colorButtons.add((ImageButton) findViewById(R.id.b10));
        colorButtons.add((ImageButton) findViewById(R.id.b11));
        colorButtons.add((ImageButton) findViewById(R.id.b12));
        colorButtons.add((ImageButton) findViewById(R.id.b13));
        colorButtons.add((ImageButton) findViewById(R.id.b14));
        colorButtons.add((ImageButton) findViewById(R.id.b15));
        colorButtons.add((ImageButton) findViewById(R.id.b16));
        colorButtons.add((ImageButton) findViewById(R.id.b17));
        colorButtons.add((ImageButton) findViewById(R.id.b18));
        colorButtons.add((ImageButton) findViewById(R.id.b19));
        colorButtons.add((ImageButton) findViewById(R.id.b20));
        colorButtons.add((ImageButton) findViewById(R.id.b21));
        colorButtons.add((ImageButton) findViewById(R.id.b22));
        colorButtons.add((ImageButton) findViewById(R.id.b23));
        colorButtons.add((ImageButton) findViewById(R.id.b24));

        colors = new ArrayList<>();
        // Colors come in pairs, a lighter value followed by a stronger one; isLightColor accepts
        // eight of these exact values.
        colors.add(Color.argb(255, 0xEF, 0x9A, 0x9A));
        colors.add(Color.argb(255, 0xF4, 0x43, 0x36));
        colors.add(Color.argb(255, 0xF4, 0x8F, 0xB1));
        colors.add(Color.argb(255, 0xE9, 0x1E, 0x63));
        colors.add(Color.argb(255, 0xCE, 0x93, 0xD8));
        colors.add(Color.argb(255, 0x9C, 0x27, 0xB0));
        colors.add(Color.argb(255, 0x9F, 0xA8, 0xDA));
        colors.add(Color.argb(255, 0x3F, 0x51, 0xB5));
        colors.add(Color.argb(255, 0x90, 0xCA, 0xF9));
        colors.add(Color.argb(255, 0x21, 0x96, 0xF3));
        colors.add(Color.argb(255, 0x80, 0xDE, 0xEA));
        colors.add(Color.argb(255, 0x00, 0xBC, 0xD4));
        colors.add(Color.argb(255, 0x80, 0xCB, 0xC4));
        colors.add(Color.argb(255, 0x00, 0x96, 0x88));
        colors.add(Color.argb(255, 0x9A, 0xD6, 0xA7));
        colors.add(Color.argb(255, 0x4C, 0xAF, 0x50));
        colors.add(Color.argb(255, 0xFF, 0xF5, 0x9D));
        colors.add(Color.argb(255, 0xFF, 0xEB, 0x3B));
        colors.add(Color.argb(255, 0xFF, 0xCC, 0x80));
        colors.add(Color.argb(255, 0xFF, 0x98, 0x00));
        colors.add(Color.argb(255, 0xBC, 0xAA, 0xA4));
        colors.add(Color.argb(255, 0x79, 0x55, 0x48));
        colors.add(Color.argb(255, 0xB0, 0xBE, 0xC5));
        colors.add(Color.argb(255, 0x60, 0x7D, 0x8B));

        // Loops over the buttons, so colors needs at least 24 entries; each button gets its color
        // twice, as background and as tag.
        for (int i = 0; i < colorButtons.size(); i++) {
            applyButtonColor(colorButtons.get(i), colors.get(i));
            colorButtons.get(i).setTag(colors.get(i));
            colorButtons.get(i).setOnClickListener(buttonClickListener);
        }
    }
}
