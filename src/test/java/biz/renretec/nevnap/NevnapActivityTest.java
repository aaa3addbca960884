/*
 * Drives NevnapActivity under Robolectric and checks that a checkbox, a background row and the
 * colour picker each save their setting to the general preferences file. The checkbox click must
 * also broadcast to the three widget providers in order. pickColor is public and static so other
 * tests can finish a picker opened by their own screen. It finds the latest dialog, sets its bars
 * by walking its view tree, and presses OK.
 */
package biz.renretec.nevnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

import biz.renretec.lib.colorpicker.ColorPickerDialog;
import biz.renretec.nevnap.provider.NevnapProvider1;
import biz.renretec.nevnap.provider.NevnapProvider2;
import biz.renretec.nevnap.provider.NevnapProvider3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NevnapActivityTest {

    /**
     * A depth-first walk adds the SeekBars in layout order, which in ColorPickerDialog is red,
     * green, blue, as pickColor assumes.
     */
    private static void seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seekBars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Sets the open colour picker's red, green and blue bars and presses OK. */
    public static void pickColor(int color) {
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        seekBars(dialog.getWindow().getDecorView(), bars);
        bars.get(0).setProgress(Color.red(color));
        bars.get(1).setProgress(Color.green(color));
        bars.get(2).setProgress(Color.blue(color));
        // The click runs the OK handler; idling the main looper then runs the work the click
        // queued.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachChangeIsSavedAndEveryProviderToldToUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        NevnapActivity activity = Robolectric.buildActivity(NevnapActivity.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences(NevnapActivity.PREFS_NAME, 0);
        // Drops the broadcasts sent during setup, so the list checked below holds only those
        // caused by the click.
        shadowOf(app).clearBroadcastIntents();

        activity.findViewById(R.id.check_yesterday).performClick();
        assertEquals(true, prefs.getBoolean(NevnapActivity.YESTERDAY, false));
        List<String> told = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            told.add(intent.getComponent().getClassName());
        }
        // Exactly one broadcast per provider, in the order 1, 2, 3; an extra or reordered send
        // fails this.
        assertEquals(List.of(NevnapProvider1.class.getName(), NevnapProvider2.class.getName(), NevnapProvider3.class.getName()), told);

        // Rows after the colour preview: transparent, gray, red, blue.
        ViewGroup rows = activity.findViewById(R.id.setup_layout);
        // The gray row's radio is kept so the test can show that choosing red unchecks it.
        RadioButton gray = rows.getChildAt(2).findViewById(R.id.radio);
        rows.getChildAt(3).findViewById(R.id.radio).performClick();
        // The choice is stored as the drawable resource id of the row, here the red background.
        assertEquals(R.drawable.bg_red, prefs.getInt(NevnapActivity.BG_RESOURCE, 0));
        assertFalse(gray.isChecked());

        activity.findViewById(R.id.chose_color).performClick();
        pickColor(Color.GREEN);
        // Color.GREEN is 0xFF00FF00, so the bars are set to 0, 255, 0 and the saved value has to
        // come back opaque green.
        assertEquals(Color.GREEN, prefs.getInt(NevnapActivity.COLOR, 0));
    }
}
