/*
 * Shows a dialog with a colour preview strip above three SeekBars for red, green and blue, each
 * running 0 to 255 and starting from the channels of the initial colour. The dialog is the
 * listener of every bar, so each progress change repaints the preview from getColor, which reads
 * all three bars back. OK passes the colour showing at that moment to onOk. The Cancel button and
 * any other cancel of the dialog reach onCancel through the cancel listener. The second
 * constructor wraps a plain colour listener so that only OK reaches it.
 */
package biz.renretec.lib.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks any colour with a red, a green and a blue SeekBar above a preview. It opens on the given
 * colour; OK hands the chosen one to the listener, Cancel calls onCancel where the listener has one.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    /**
     * Both outcomes of the dialog; onCancel runs for every cancel of the dialog, not only for the
     * Cancel button.
     */
    public interface OnColorPickListener {
        void onOk(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final View preview;
    /**
     * Index 0 is red, 1 green and 2 blue; the values array in the constructor and getColor both
     * depend on this order.
     */
    private final SeekBar[] channels = new SeekBar[3];

    public ColorPickerDialog(Context context, int initialColor, final OnColorPickListener listener) {
        super(context);
        preview = new View(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        // Alpha is dropped here: 0x80336699 gives {51, 102, 153}, and getColor later returns it
        // opaque as 0xFF336699.
        final int[] values = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setProgress(values[i]);
            // The listener is attached only after setProgress, so no callback runs while later
            // entries of channels are still null; getColor reads all three.
            channels[i].setOnSeekBarChangeListener(this);
            layout.addView(channels[i]);
        }
        // Painted by hand once, because no progress callback ran during setup.
        preview.setBackgroundColor(getColor());
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (dialog, which) -> listener.onOk(this, getColor()));
        // cancel() rather than dismiss(), so the Cancel button takes the same path as every other
        // cancel, through the listener set on the next line.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> cancel());
        setOnCancelListener(dialog -> listener.onCancel(this));
    }

    /**
     * Adapts a colour-changed listener: OK forwards the colour, and a cancel hands nothing on.
     */
    public ColorPickerDialog(Context context, int initialColor, final OnColorChangedListener listener) {
        this(context, initialColor, new OnColorPickListener() {

            @Override
            public void onOk(ColorPickerDialog dialog, int color) {
                listener.colorChanged(color);
            }

            @Override
            public void onCancel(ColorPickerDialog dialog) {
                // nothing to hand on
            }
        });
    }

    /**
     * Example: bars at 255, 0 and 128 give 0xFFFF0080, because Color.rgb always sets alpha to 255.
     */
    private int getColor() {
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }

    /**
     * Runs for setProgress as well as for drags, since fromUser is ignored, so setting the bars
     * from code also repaints the preview.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // not needed
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // not needed
    }
}
