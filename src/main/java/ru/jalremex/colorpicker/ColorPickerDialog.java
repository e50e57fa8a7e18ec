/*
 * Edits one colour through alpha, red, green and blue seek bars and shows it as a swatch and an
 * eight-digit hex label. The four channel ints hold the colour: setColor fills them, show() pushes
 * them into the views, and each bar move writes its own channel back.
 */
package ru.jalremex.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.jalremex.R;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    private View colorView;

    private TextView hexCodeView;

    private SeekBar alphaSeekBar;

    private SeekBar redSeekBar;

    private SeekBar greenSeekBar;

    private SeekBar blueSeekBar;

    /**
     * With these defaults, a dialog shown without setColor starts at opaque black, FF000000.
     */
    private int alphaValue = 0xFF;

    private int redValue = 0x00;

    private int greenValue = 0x00;

    private int blueValue = 0x00;

    private boolean alphaEnabled = true;

    public ColorPickerDialog(Context context) {
        super(context);
    }

    /**
     * Builds AARRGGBB, e.g. a=255, r=16, g=0, b=171 gives FF1000AB.
     */
    private static String formatHex(int a, int r, int g, int b) {
        return String.format("%02X%02X%02X%02X", clamp(a), clamp(r), clamp(g), clamp(b));
    }

    // Out-of-range channel values are shown as 00
    private static int clamp(int colour) {
        return colour < 0x00 || colour > 0xFF ? 0x00 : colour;
    }

    private void updateViews() {
        colorView.setBackgroundColor(getColor());
        // setProgress fires onProgressChanged only for a bar whose value changes, so the hex text
        // is filled in here too.
        hexCodeView.setText(formatHex(alphaValue, redValue, greenValue, blueValue));
        alphaSeekBar.setProgress(alphaValue);
        redSeekBar.setProgress(redValue);
        greenSeekBar.setProgress(greenValue);
        blueSeekBar.setProgress(blueValue);
        // With alpha off, the alpha bar is hidden and getColor ignores alphaValue.
        if (!alphaEnabled) alphaSeekBar.setVisibility(View.GONE);
    }

    /**
     * Returns null until the dialog has been shown once, because onCreate sets it.
     */
    public View getColorView() {
        return colorView;
    }

    /**
     * Only the fields change; the views pick up the new values at the next show().
     */
    public void setColor(int color) {
        alphaValue = Color.alpha(color);
        redValue = Color.red(color);
        greenValue = Color.green(color);
        blueValue = Color.blue(color);
    }

    public int getColor() {
        // Color.rgb forces alpha to FF, so with alpha off getColor is always opaque.
        return alphaEnabled ? Color.argb(alphaValue, redValue, greenValue, blueValue) : Color.rgb(redValue, greenValue, blueValue);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.colourpicker);
        colorView = findViewById(R.id.colorView);
        hexCodeView = findViewById(R.id.hexCode);
        alphaSeekBar = findViewById(R.id.alphaSeekBar);
        redSeekBar = findViewById(R.id.redSeekBar);
        greenSeekBar = findViewById(R.id.greenSeekBar);
        blueSeekBar = findViewById(R.id.blueSeekBar);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A bar with any other id changes no channel, but the swatch and label below are still
        // redrawn.
        switch (seekBar.getId()) {
            case R.id.alphaSeekBar:
                alphaValue = progress;
                break;

            case R.id.redSeekBar:
                redValue = progress;
                break;

            case R.id.greenSeekBar:
                greenValue = progress;
                break;

            case R.id.blueSeekBar:
                blueValue = progress;
        }
        colorView.setBackgroundColor(getColor());
        hexCodeView.setText(formatHex(alphaValue, redValue, greenValue, blueValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void show() {
        super.show();
        // super.show() runs onCreate on first display, which finds the views, so updateViews must
        // follow it.
        updateViews();
    }
}
