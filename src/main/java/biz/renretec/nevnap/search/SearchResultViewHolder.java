/*
 * Shows one search result as its next calendar date and name, and turns a tap into a yearly
 * all-day calendar event. Day values are leap-year day-of-year indexes. setDay() maps one onto the
 * real year by stepping back a day in common years past the threshold from leapYearDiffDay().
 * SearchActivity uses that same threshold to find today's index.
 */
package biz.renretec.nevnap.search;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.TextView;

import biz.renretec.nevnap.R;
import biz.renretec.nevnap.db.DayResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

class SearchResultViewHolder {

    /**
     * Formats as the full month name and the day in the device locale, for example "March 5" in
     * English.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("MMMM d", Locale.getDefault());

    private static final int DAY_IN_YEAR_LEAP_DIFF_HU = 54;
    private static final int DAY_IN_YEAR_LEAP_DIFF_RO = 59;

    static int leapYearDiffDay(int lang) {
        // Language 1 takes the _HU threshold; every other value takes the _RO one.
        return lang == 1 ? DAY_IN_YEAR_LEAP_DIFF_HU : DAY_IN_YEAR_LEAP_DIFF_RO;
    }

    /**
     * Moves the calendar to the given leap-year day index within its current year.
     */
    private static void setDay(GregorianCalendar calendar, int dayOfYear, int leapYearDiffDay) {
        // Example with threshold 54: index 60 in a common year lands on day 60 and moves back to
        // day 59, while index 54 stays day 54.
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);

        if (!calendar.isLeapYear(calendar.get(Calendar.YEAR))) {
            if (dayOfYear > leapYearDiffDay) {
                // one day back, as this is not a leap year
                calendar.add(Calendar.DATE, -1);
            }
        }
    }

    private final View itemView;
    private final TextView dateTextView;
    private final TextView nameTextView;

    SearchResultViewHolder(View itemView) {
        this.itemView = itemView;
        this.dateTextView = itemView.findViewById(R.id.date);
        this.nameTextView = itemView.findViewById(R.id.name);
    }

    void bind(DayResult day) {
        final int dayOfYear = day.getDay();
        final int leapYearDiffDay = leapYearDiffDay(day.getLang());
        GregorianCalendar calendar = new GregorianCalendar();
        // Captured before setDay(), which keeps the current time of day, so an entry for today
        // equals now and stays in this year.
        final long now = calendar.getTimeInMillis();
        setDay(calendar, dayOfYear, leapYearDiffDay);

        // Dates already past move to next year, where the leap-year rule is applied again.
        if (calendar.getTimeInMillis() < now) {
            calendar.add(Calendar.YEAR, 1);
            setDay(calendar, dayOfYear, leapYearDiffDay);
        }

        dateTextView.setText(
                FORMATTER.format(
                        new Date(calendar.getTimeInMillis())
                )
        );

        nameTextView.setText(day.getName());

        itemView.setOnClickListener(v -> {
            // The lambda captures the date that is shown, so the event starts on that date and
            // repeats yearly; a missing calendar app is only logged.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar.getTimeInMillis())
                    .putExtra(Events.ALL_DAY, true)
                    .putExtra(Events.TITLE, day.getName() + ' ' + v.getContext().getString(R.string.app_name))
                    .putExtra(Events.RRULE, "FREQ=YEARLY");
            try {
                v.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
    }
}
