/*
 * Robolectric tests of the widget settings screen: each test opens SettingsActivity1 through
 * open() with a configure intent for one widget id, drives its views or menu, then checks the
 * SharedPreferences file named after that id, the activity result, broadcasts or started
 * activities. Choices are only staged in the views until the done menu item writes them, so reads
 * of the widget file come after that click. The looper is idled wherever a posted callback, such
 * as a spinner selection or a delayed update, must run before checking.
 */
package biz.renretec.nevnap.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import biz.renretec.nevnap.NevnapActivityTest;
import biz.renretec.nevnap.R;
import biz.renretec.nevnap.provider.NevnapProvider1;
import biz.renretec.nevnap.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity the way the launcher does for widget configuration, carrying the id in
     * EXTRA_APPWIDGET_ID; setup() takes it through create, start and resume, so views can be used
     * at once.
     */
    private SettingsActivity1 open(int widget) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        return Robolectric.buildActivity(SettingsActivity1.class, intent).setup().get();
    }

    @Test
    public void stagedChoicesAreWrittenForThisWidgetOnDone() {
        // Granting contacts access up front lets the notification click check the box without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SettingsActivity1 activity = open(7);
        activity.findViewById(R.id.check_notification).performClick();
        activity.findViewById(R.id.check_tomorrow).performClick();
        ((Spinner) activity.findViewById(R.id.choose_country)).setSelection(1);
        // Spinner selection listeners are posted, so the selection only reaches the activity once
        // the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup backgrounds = activity.findViewById(R.id.chose_background);
        backgrounds.getChildAt(2).performClick();
        activity.findViewById(R.id.choose_color).performClick();
        NevnapActivityTest.pickColor(Color.GREEN);
        // The list is rebuilt in the chosen colour, the red row checked.
        View red = backgrounds.getChildAt(2);
        assertEquals(Color.GREEN, ((TextView) red.findViewById(R.id.label)).getCurrentTextColor());
        assertTrue(((CheckBox) activity.findViewById(R.id.check_notification)).isChecked());

        SharedPreferences widget = app.getSharedPreferences("7", 0);
        // The file for widget 7 is still empty before done, which proves the clicks above were
        // only staged.
        assertTrue(widget.getAll().isEmpty());
        shadowOf(activity).clickMenuItem(R.id.done);
        assertEquals(true, widget.getBoolean(SettingsActivity.NOTIFICATION, false));
        assertEquals(true, widget.getBoolean(SettingsActivity.TOMORROW, false));
        // Spinner position 1 is stored as country 2; the next test checks the reverse mapping.
        assertEquals(2, widget.getInt(SettingsActivity.COUNTRY, 0));
        assertEquals(R.drawable.bg_red, widget.getInt(SettingsActivity.BG_RESOURCE, 0));
        assertEquals(Color.GREEN, widget.getInt(SettingsActivity.COLOR, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // A second later that widget's provider is told to update it.
        shadowOf(app).clearBroadcastIntents();
        // The provider update is delayed, so nothing is broadcast until a second of looper time
        // has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(NevnapProvider1.class.getName(), update.getComponent().getClassName());
        assertEquals(7, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    @Test
    public void firstSetupShowsAndKeepsTheGeneralChoices() {
        // commit() writes synchronously, so the activity sees these general settings when it
        // opens.
        app.getSharedPreferences(SettingsActivity.PREFS_NAME, 0).edit().putBoolean(SettingsActivity.TOMORROW, true)
                .putInt(SettingsActivity.COUNTRY, 2).commit();
        SettingsActivity1 activity = open(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) activity.findViewById(R.id.check_tomorrow)).isChecked());
        // Stored country 2 shows as spinner position 1, the same mapping as in the first test.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.choose_country)).getSelectedItemPosition());
        shadowOf(activity).clickMenuItem(R.id.done);
        // Done copies the general choices into the new widget's own file, even though nothing was
        // clicked.
        assertEquals(2, app.getSharedPreferences("10", 0).getInt(SettingsActivity.COUNTRY, 0));
        assertTrue(app.getSharedPreferences("10", 0).getBoolean(SettingsActivity.TOMORROW, false));
    }

    @Test
    public void notificationStaysOffWhenContactsAreRefused() {
        // With contacts refused, checking the notification box has to ask for the permission
        // instead.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        SettingsActivity1 activity = open(8);
        CheckBox notification = activity.findViewById(R.id.check_notification);
        notification.performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Fakes the system's answer to request code 101 with a refusal, which must leave the box
        // unchecked.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(notification.isChecked());
        shadowOf(activity).clickMenuItem(R.id.done);
        // The default here is true, so an unwritten key would also fail the check and only a
        // stored false passes.
        assertFalse(app.getSharedPreferences("8", 0).getBoolean(SettingsActivity.NOTIFICATION, true));
    }

    @Test
    public void batteryButtonOpensItsSettingsAndSearchItemOpensSearch() {
        SettingsActivity1 activity = open(9);
        View noUpdate = activity.findViewById(R.id.no_update);
        assertEquals(View.VISIBLE, noUpdate.getVisibility());
        noUpdate.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
