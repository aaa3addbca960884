/*
 * Tests the widget providers under Robolectric. Per-widget preferences replace the general ones, a
 * daily alarm at the next local midnight refreshes the placed widgets, and each provider kind
 * keeps an alarm of its own. When READ_CONTACTS is granted, contacts whose display name holds
 * today's name raise a notification. Contacts come from a RoboCursor put on the content resolver.
 * Expected names are read from DataBaseHelper for the current date, so the assertions hold on any
 * day. The provider's static alarms are reset before each test.
 */
package biz.renretec.nevnap.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.TextView;

import biz.renretec.nevnap.ContactPickerActivity;
import biz.renretec.nevnap.NevnapActivity;
import biz.renretec.nevnap.R;
import biz.renretec.nevnap.db.DataBaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NevnapProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The contacts the provider reads next: lookup keys k0, k1... for the given display names. */
    private void contacts(String... names) {
        // Each call replaces the cursor for Contacts.CONTENT_URI, so the last call decides what
        // the next update reads. Example: contacts("A", "B") gives the rows {k0, A} and {k1, B}.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME));
        Object[][] rows = new Object[names.length][];
        for (int i = 0; i < names.length; i++) {
            rows[i] = new Object[]{"k" + i, names[i]};
        }
        cursor.setResults(rows);
        shadowOf(app.getContentResolver()).setCursor(Contacts.CONTENT_URI, cursor);
    }

    @Before
    public void forgetTheAlarms() {
        // The provider keeps its alarms in a static field, which outlives one test's application.
        new NevnapProvider1().onDisabled(app);
        // Only kinds 1 and 2 are reset, the kinds whose alarms these tests inspect.
        new NevnapProvider2().onDisabled(app);
    }

    /** Today's names for Hungary, looked up by the leap-year day index of today's date. */
    private String todaysNames() {
        // Turns today into the database's day index by placing the date in 2024, a leap year, so 1
        // March is always index 61.
        GregorianCalendar now = new GregorianCalendar();
        int index = new GregorianCalendar(2024, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).get(Calendar.DAY_OF_YEAR);
        // Example: in a common year, 24 February is index 55 in 2024 and is moved to 56, the
        // Mátyás entry. Index 55 then stays the leap day, which has no names for country 1.
        if (!now.isLeapYear(now.get(Calendar.YEAR)) && index >= 55 && index <= 59) {
            index++; // 24 to 28 February of a common year
        }
        // No create or open call is needed, because the helper opens the database when first
        // queried.
        DataBaseHelper db = new DataBaseHelper(app);
        String names = db.getNamesString(index, 1);
        db.close();
        return names;
    }

    /**
     * Gathers the receiver class of each scheduled alarm's PendingIntent, to tell which provider
     * kinds still have an alarm.
     */
    private List<String> alarmed(ShadowAlarmManager alarms) {
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return receivers;
    }

    private TextView text(int widget, int id) {
        return shadowOf(widgets).getViewFor(widget).findViewById(id);
    }

    @Test
    public void eachWidgetShowsItsOwnSettingsOrTheGeneralOnesAndTheAlarmRefreshesIt() {
        // General settings: show yesterday, in blue.
        app.getSharedPreferences(NevnapActivity.PREFS_NAME, 0).edit().putBoolean(NevnapActivity.YESTERDAY, true)
                .putInt(NevnapActivity.COLOR, Color.BLUE).commit();
        int own = shadowOf(widgets).createWidget(NevnapProvider2.class, R.layout.widget2);
        int general = shadowOf(widgets).createWidget(NevnapProvider2.class, R.layout.widget2);
        // The widget's own file, named by its id, turns on tomorrow in red for country 1. The own
        // widget is later expected to hide yesterday, so its file replaces the general settings
        // instead of merging with them.
        app.getSharedPreferences(String.valueOf(own), 0).edit().putBoolean(NevnapActivity.TOMORROW, true)
                .putInt(NevnapActivity.COLOR, Color.RED).putInt(NevnapActivity.COUNTRY, 1).commit();

        // The daily alarm: next local midnight, every day; firing it updates every placed widget.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Placing the widgets above should already have scheduled this alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar midnight = new GregorianCalendar();
        midnight.setTimeInMillis(alarm.getTriggerAtMs());
        // The sum is 0 only when both the hour and the minute are 0.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE));
        // It has to be the coming midnight, not the one that has already passed today.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        alarms.fireAlarm(alarm);
        // Idling delivers the broadcast sent by the fired alarm, and the widgets update from it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(todaysNames(), text(own, R.id.today).getText().toString());
        assertEquals(Color.RED, text(own, R.id.today).getCurrentTextColor());
        assertEquals(View.VISIBLE, text(own, R.id.tomorrow).getVisibility());
        // Tomorrow is drawn in the widget colour at half alpha: red 0xFFFF0000 becomes 0x80FF0000.
        assertEquals(Color.argb(128, 255, 0, 0), text(own, R.id.tomorrow).getCurrentTextColor());
        assertEquals(View.GONE, text(own, R.id.yesterday).getVisibility());

        // The second widget has no file of its own, so it falls back to the general blue and shows
        // yesterday.
        assertEquals(Color.BLUE, text(general, R.id.today).getCurrentTextColor());
        assertEquals(View.VISIBLE, text(general, R.id.yesterday).getVisibility());
        assertEquals(View.GONE, text(general, R.id.tomorrow).getVisibility());

        shadowOf(widgets).getViewFor(general).findViewById(R.id.frame).performClick();
        // Tapping the widget frame should open the settings screen.
        assertEquals(NevnapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Each widget kind has its own alarm: removing the last widget 1 keeps widget 2's.
        shadowOf(widgets).createWidget(NevnapProvider1.class, R.layout.widget1);
        assertTrue(alarmed(alarms).contains(NevnapProvider1.class.getName()));
        // Disabling kind 1 must cancel only its own alarm; kind 2 keeps its alarm.
        new NevnapProvider1().onDisabled(app);
        assertFalse(alarmed(alarms).contains(NevnapProvider1.class.getName()));
        assertTrue(alarmed(alarms).contains(NevnapProvider2.class.getName()));
    }

    @Test
    public void contactsNamedTodayAreNotified() {
        // Notifications are turned on in the general preferences.
        app.getSharedPreferences(NevnapActivity.PREFS_NAME, 0).edit().putBoolean(NevnapActivity.NOTIFICATION, true).commit();
        String name = todaysNames().split(", ")[0];
        contacts("Kiss " + name, "Nobody Here");
        // Contacts are not read until READ_CONTACTS is granted.
        int widget = shadowOf(widgets).createWidget(NevnapProvider1.class, R.layout.widget1);
        // Placing the widget without READ_CONTACTS must post nothing.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        new NevnapProvider1().onUpdate(app, widgets, new int[]{widget});

        // One match opens that contact.
        Notification note = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Kiss " + name, shadowOf(note).getContentText());
        // The notification's channel has to exist, otherwise it would not be shown.
        assertTrue(notifications.getNotificationChannel(note.getChannelId()) != null);
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        // With one match, tapping the notification views that contact through the lookup key of
        // the first row, k0.
        assertEquals(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, "k0"), open.getData());

        // Case and accents aside: two matches open the picker with both.
        contacts("Kiss " + name, "Nobody Here", name.toUpperCase(new Locale("hu")) + " Anna");
        // The third contact matches only through case folding, so two contacts match; Nobody Here
        // does not.
        new NevnapProvider1().onUpdate(app, widgets, new int[]{widget});
        open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ContactPickerActivity.class.getName(), open.getComponent().getClassName());
        // Both matches are passed to the picker in the NAMES map.
        assertEquals(2, ((HashMap<?, ?>) open.getSerializableExtra(NevnapProvider.NAMES)).size());

        contacts("Nobody Here");
        new NevnapProvider1().onUpdate(app, widgets, new int[]{widget});
        // With no match, the update leaves no notification, including none from the earlier
        // updates.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
