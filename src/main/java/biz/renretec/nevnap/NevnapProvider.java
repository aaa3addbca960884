package biz.renretec.nevnap;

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
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Widget showing today's name days, and optionally yesterday's and tomorrow's, plus a notification
 * for contacts whose names match today's. Subclasses pick the layout.
 */
public class NevnapProvider extends AppWidgetProvider {

	public static final String NAMES = "names";
	private static final int NOTIFICATION_ID = 49829;

	/**
	 * Static, so the daily alarm is scheduled once per process. onDisabled cancels it and clears
	 * this field.
	 */
	private static PendingIntent pending;
	protected int layout = R.layout.widget1;

	@SuppressWarnings("deprecation")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final GregorianCalendar cal = new GregorianCalendar();
		// cal now points at tomorrow. Later steps move it back one day at a time, so the order
		// tomorrow, today, yesterday must be kept.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		if (pending == null) {
			final Date tomorrow = cal.getTime();
			// The alarm first fires at local midnight tomorrow, then repeats every day.
			tomorrow.setHours(0);
			tomorrow.setMinutes(0);
			tomorrow.setSeconds(0);

			final Intent active = new Intent(context, getClass());
			active.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[1]);
			pending = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC, tomorrow.getTime(),
					AlarmManager.INTERVAL_DAY, pending);
		}

		final SharedPreferences config = context.getSharedPreferences(NevnapActivity.PREFS_NAME, Context.MODE_PRIVATE);
		final boolean showNotification = config.getBoolean(NevnapActivity.NOTIFICATION, false);
		final boolean showYesterday = config.getBoolean(NevnapActivity.YESTERDAY, false);
		final boolean showTomorrow = config.getBoolean(NevnapActivity.TOMORROW, false);
		final int bgResource = config.getInt(NevnapActivity.BG_RESOURCE, R.drawable.bg);
		final int lang = config.getInt(NevnapActivity.COUNTRY, 1);
		// The transparent default leaves the layout's text color. Any other value is applied.
		final int color = config.getInt(NevnapActivity.COLOR, Color.TRANSPARENT);
		// Same RGB at half opacity for yesterday and tomorrow, e.g. 0xFFFF0000 becomes 0x80FF0000.
		final int alphaColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));

		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
		int day = cal.get(Calendar.DAY_OF_YEAR);
		final DataBaseHelper myDbHelper = new DataBaseHelper(context);

		try {
			// Must run before openDataBase. An IOException here is turned into an Error.
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			remoteViews.setInt(R.id.frame, "setBackgroundResource", bgResource);
		}

		if (showTomorrow) {
			// Names are looked up by a leap-year day index. In a common year, days after 54 shift
			// by one, so day 60 becomes 61 and index 55 is never queried.
			if (!cal.isLeapYear(cal.get(Calendar.YEAR)) && day > 54) {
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

		cal.add(Calendar.DAY_OF_YEAR, -1);
		day = cal.get(Calendar.DAY_OF_YEAR);
		if (!cal.isLeapYear(cal.get(Calendar.YEAR)) && day > 54) {
			day++;
		}
		remoteViews.setTextViewText(R.id.today, myDbHelper.getNamesString(day, lang));
		if (color != Color.TRANSPARENT) {
			remoteViews.setTextColor(R.id.today, color);
		}

		if (showNotification) {
			final ArrayList<String> names = myDbHelper.getNames(day, lang);

			final Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, Contacts.DISPLAY_NAME);

			final HashMap<String, Uri> nameUris = new HashMap<String, Uri>();

			String txt = "";
			int j = 0;
			if (cursor.getCount() > 0) {
				// Primary strength ignores case and accents, so a word of a contact's display name
				// matches a name that differs only in those.
				final Collator compareOperator = Collator.getInstance(new Locale("hu"));
				compareOperator.setStrength(Collator.PRIMARY);
				while (cursor.moveToNext()) {
					final String id = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
					final String contact = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
					if (contact != null) {
						final String[] contactNames = contact.split(" ");
						for (final String contactName : contactNames) {
							for (final String name : names) {
								// A contact whose display name already appears anywhere in txt is
								// skipped, so each name is listed and mapped once. j counts
								// entries to place the separators.
								if (compareOperator.compare(contactName, name) == 0 && !txt.contains(contact)) {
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

			if (nameUris.size() > 0) {
				Intent intent;
				// A single match opens that contact directly. Several matches go through the
				// picker.
				if (nameUris.size() == 1) {
					intent = new Intent(Intent.ACTION_VIEW, (Uri) nameUris.values().toArray()[0]);
				} else {
					intent = new Intent(context, ContactPickerActivity.class);
					intent.putExtra(NAMES, nameUris);
				}

				// Cancels the previous pending intent so its old extras are not reused.
				final PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				final String header = context.getResources().getString(R.string.notification_header);
				final Notification note = new Notification(R.drawable.ic_notification, header, 0);
				note.setLatestEventInfo(context, header, txt, pintent);
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, note);
			} else {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			}
		}

		if (showYesterday) {
			cal.add(Calendar.DAY_OF_YEAR, -1);
			day = cal.get(Calendar.DAY_OF_YEAR);
			if (!cal.isLeapYear(cal.get(Calendar.YEAR)) && day > 54) {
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

		remoteViews.setOnClickPendingIntent(R.id.frame,
				PendingIntent.getActivity(context, 0, new Intent(context, NevnapActivity.class), 0));

		// Updates every instance of this provider class, regardless of appWidgetIds.
		appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), remoteViews);

		myDbHelper.close();
	}

	@Override
	public final void onDisabled(Context context) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
		pending = null;
		super.onDisabled(context);
	}

}
