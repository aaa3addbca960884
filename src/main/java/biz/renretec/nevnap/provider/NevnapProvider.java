/*
 * Base widget provider for the size subclasses. On each update it schedules, once per class per
 * process, a daily repeating alarm from the next midnight that re-sends the update, and then
 * redraws every placed widget of its class. Drawing reads the widget's settings, opens the names
 * database through DataBaseHelper and fills today's names plus, if enabled, tomorrow's and
 * yesterday's. When enabled it also posts a notification listing contacts whose name words match
 * today's names; tapping it opens the single contact or ContactPickerActivity. Subclasses choose
 * the layout through the layout field.
 */
package biz.renretec.nevnap.provider;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.RemoteViews;

import biz.renretec.nevnap.ContactPickerActivity;
import biz.renretec.nevnap.NevnapActivity;
import biz.renretec.nevnap.R;
import biz.renretec.nevnap.db.DataBaseHelper;
import biz.renretec.nevnap.search.NotificationChannels;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class NevnapProvider extends AppWidgetProvider {

	/**
	 * Extra key under which the display name to contact URI map is sent; ContactPickerActivity
	 * reads it.
	 */
	public static final String NAMES = "names";
	/**
	 * A fixed id, so each post replaces the previous notification and cancel removes it.
	 */
	private static final int NOTIFICATION_ID = 49829;
	private static final String CHANNEL_ID = "nevnap";

	/**
	 * Static, so each provider class schedules its daily alarm once per process. onDisabled
	 * cancels that class's alarm and removes it here.
	 */
	private static final HashMap<Class<?>, PendingIntent> pending = new HashMap<Class<?>, PendingIntent>();
	/**
	 * Subclasses set this before calling super.onUpdate; updateWidget builds its RemoteViews from
	 * it.
	 */
	protected int layout = R.layout.widget1;

	@SuppressWarnings("deprecation")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final GregorianCalendar cal = new GregorianCalendar();
		// cal now points at tomorrow; it gives the alarm time and, cloned, the date updateWidget
		// expects.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		if (!pending.containsKey(getClass())) {
			final Date tomorrow = cal.getTime();
			// Only hours, minutes and seconds are cleared, so milliseconds stay: at 14:30:12.345
			// the first alarm is at 00:00:00.345 of the next day.
			tomorrow.setHours(0);
			tomorrow.setMinutes(0);
			tomorrow.setSeconds(0);

			final Intent active = new Intent(context, getClass());
			active.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[1]);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per provider class,
			// since each class is a different component.
			final PendingIntent alarm = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
			pending.put(getClass(), alarm);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC, tomorrow.getTime(),
					AlarmManager.INTERVAL_DAY, alarm);
		}

		// The alarm and NevnapActivity send a placeholder id, so every placed instance of this
		// class is updated, each with its own settings.
		for (final int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()))) {
			// Each widget gets its own clone because updateWidget moves its calendar back a day or
			// two.
			updateWidget(context, appWidgetManager, appWidgetId, (GregorianCalendar) cal.clone());
		}
	}

	/**
	 * cal points at tomorrow. The widget's own settings file, as SettingsActivity writes it, is
	 * read, or the general NevnapPrefs when that file is empty.
	 */
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, final GregorianCalendar cal) {
		SharedPreferences config = context.getSharedPreferences(String.valueOf(appWidgetId), Context.MODE_PRIVATE);
		if (config.getAll().isEmpty()) {
			config = context.getSharedPreferences(NevnapActivity.PREFS_NAME, Context.MODE_PRIVATE);
		}
		final boolean showNotification = config.getBoolean(NevnapActivity.NOTIFICATION, false);
		final boolean showYesterday = config.getBoolean(NevnapActivity.YESTERDAY, false);
		final boolean showTomorrow = config.getBoolean(NevnapActivity.TOMORROW, false);
		final int bgResource = config.getInt(NevnapActivity.BG_RESOURCE, R.drawable.bg);
		final int lang = config.getInt(NevnapActivity.COUNTRY, 1);
		// The index shift starts after day 54 for country 1 and after day 59 otherwise. In a
		// common year 1 March is day 60, which for country 2 becomes 61, the index it has in a
		// leap year.
		final int leapDay = lang == 1 ? 54 : 59;
		// With the default, transparent, no text color is set and the layout's own color stays.
		final int color = config.getInt(NevnapActivity.COLOR, Color.TRANSPARENT);
		// Same RGB at alpha 128, used for yesterday and tomorrow: 0xFFFF0000 becomes 0x80FF0000.
		final int alphaColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));

		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
		int day = cal.get(Calendar.DAY_OF_YEAR);
		final DataBaseHelper myDbHelper = new DataBaseHelper(context);

		try {
			// A failure to create the database is turned into an Error, which ends the update.
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		// Setting a background resource through RemoteViews is done only from API 8 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			remoteViews.setInt(R.id.frame, "setBackgroundResource", bgResource);
		}

		if (showTomorrow) {
			// Names are looked up by a leap-year day index. In a common year, days after the leap
			// day's place shift by one: for country 1 index 55 is never queried, for others 60.
			if (!cal.isLeapYear(cal.get(Calendar.YEAR)) && day > leapDay) {
				day++;
			}
			remoteViews.setViewVisibility(R.id.tomorrow, View.VISIBLE);
			remoteViews.setTextViewText(R.id.tomorrow, myDbHelper.getNamesString(day, lang));
			if (color != Color.TRANSPARENT) {
				remoteViews.setTextColor(R.id.tomorrow, alphaColor);
			}
		} else {
			remoteViews.setViewVisibility(R.id.tomorrow, View.GONE);
		}

		// Moves cal back from tomorrow to today. If tomorrow is 1 January, today is 31 December,
		// day 365 of a common year, so above the limit it becomes index 366.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		day = cal.get(Calendar.DAY_OF_YEAR);
		if (!cal.isLeapYear(cal.get(Calendar.YEAR)) && day > leapDay) {
			day++;
		}
		// Today's names are always shown.
		remoteViews.setTextViewText(R.id.today, myDbHelper.getNamesString(day, lang));
		if (color != Color.TRANSPARENT) {
			remoteViews.setTextColor(R.id.today, color);
		}

		// NevnapActivity turns the notification on without asking for READ_CONTACTS, and the
		// contacts are read only once it is granted.
		if (showNotification && context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			// day still holds today's index here; the yesterday block below recomputes it.
			final ArrayList<String> names = myDbHelper.getNames(day, lang);

			// Reads every contact, ordered by display name.
			final Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, Contacts.DISPLAY_NAME);

			final HashMap<String, Uri> nameUris = new HashMap<String, Uri>();

			String txt = "";
			int j = 0;
			if (cursor.getCount() > 0) {
				final Collator collator = Collator.getInstance(new Locale("hu"));
				// At primary strength case and accents are ignored, so "eva" compares equal to
				// "Éva".
				collator.setStrength(Collator.PRIMARY);
				while (cursor.moveToNext()) {
					final String id = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
					final String contact = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
					if (contact != null) {
						// A display name is split on single spaces and every word is compared with
						// every name of the day.
						final String[] contactNames = contact.split(" ");
						for (final String contactName : contactNames) {
							for (final String name : names) {
								// A display name already listed is skipped, so each name is
								// listed and mapped once. j counts entries to place the
								// separators.
								if (collator.compare(contactName, name) == 0 && !nameUris.containsKey(contact)) {
									if (j++ > 0) {
										txt += ", ";
									}
									nameUris.put(contact, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, id));
									txt += contact;
								}
							}
						}
					}
				}
			}
			cursor.close();

			// No match cancels any earlier notification; one match opens that contact directly;
			// several open the picker with the whole map.
			if (nameUris.size() > 0) {
				Intent intent;
				if (nameUris.size() == 1) {
					// With exactly one entry, the first value is the only contact URI.
					intent = new Intent(Intent.ACTION_VIEW, (Uri) nameUris.values().toArray()[0]);
				} else {
					intent = new Intent(context, ContactPickerActivity.class);
					intent.putExtra(NAMES, nameUris);
				}

				// FLAG_CANCEL_CURRENT replaces an earlier pending intent, so the picker gets the
				// current map rather than old extras.
				final PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				final String header = context.getResources().getString(R.string.notification_header);
				final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				final Notification.Builder builder;
				// From API 26 a notification is shown only on a channel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					manager.createNotificationChannel(NotificationChannels.createNotificationChannel(CHANNEL_ID, header,
							NotificationManager.IMPORTANCE_DEFAULT));
					builder = new Notification.Builder(context, CHANNEL_ID);
				} else {
					builder = new Notification.Builder(context);
				}
				final Notification note = builder.setSmallIcon(R.drawable.ic_notification).setTicker(header).setContentTitle(header)
						.setContentText(txt).setContentIntent(pintent).build();
				manager.notify(NOTIFICATION_ID, note);
			} else {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			}
		}

		if (showYesterday) {
			// cal goes from today back to yesterday before its index is taken and shifted.
			cal.add(Calendar.DAY_OF_YEAR, -1);
			day = cal.get(Calendar.DAY_OF_YEAR);
			if (!cal.isLeapYear(cal.get(Calendar.YEAR)) && day > leapDay) {
				day++;
			}
			remoteViews.setViewVisibility(R.id.yesterday, View.VISIBLE);
			remoteViews.setTextViewText(R.id.yesterday, myDbHelper.getNamesString(day, lang));
			if (color != Color.TRANSPARENT) {
				remoteViews.setTextColor(R.id.yesterday, alphaColor);
			}
		} else {
			remoteViews.setViewVisibility(R.id.yesterday, View.GONE);
		}

		// Tapping the widget frame opens the settings screen.
		remoteViews.setOnClickPendingIntent(R.id.frame,
				PendingIntent.getActivity(context, 0, new Intent(context, NevnapActivity.class), 0));

		// Pushes the finished views to this one widget id.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

		// Closed only after every query of this update has run.
		myDbHelper.close();
	}

	@Override
	public final void onDisabled(Context context) {
		// onDisabled runs when the last widget of this class is removed, so this class's alarm is
		// cancelled and dropped from the map.
		final PendingIntent alarm = pending.remove(getClass());
		// A process that has not scheduled this class's alarm holds nothing to cancel.
		if (alarm != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
		}
		super.onDisabled(context);
	}

}
