/*
 * Drives SearchActivity. A typed query or a search intent lists the matching names for the country
 * chosen in the spinner, and changing the country runs the query again. Tapping a row offers a
 * yearly calendar event on the name's next date. The first start asks to pin widget 2 and then
 * opens its settings. row asks the list adapter for a fresh row view, so it does not depend on the
 * ListView having laid out its children.
 */
package biz.renretec.nevnap.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import biz.renretec.nevnap.R;
import biz.renretec.nevnap.provider.NevnapProvider2;
import biz.renretec.nevnap.settings.SettingsActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static View row(SearchActivity activity, int position) {
        ListView results = activity.findViewById(R.id.results);
        return results.getAdapter().getView(position, null, results);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void typedNameListsItsDaysAndCountryChangeRerunsIt() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Called directly as the query listener; with the first country selected, the Romanian
        // name finds nothing.
        activity.onQueryTextChange("gheorghe");
        ListView results = activity.findViewById(R.id.results);
        assertEquals(0, results.getAdapter().getCount());

        ((Spinner) activity.findViewById(R.id.choose_country)).setSelection(1);
        // The spinner's selection callback is posted, so the looper must idle before it runs the
        // query again for country 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Gheorghe", text(row(activity, 0), R.id.name));
        // Index 114 for country 2 is 23 April, shown in the default locale as the month name
        // followed by the day.
        assertEquals(new SimpleDateFormat("MMMM d", Locale.getDefault()).format(new GregorianCalendar(2027, Calendar.APRIL, 23).getTime()),
                text(row(activity, 0), R.id.date));
    }

    @Test
    public void searchIntentRunsItAndTappingARowOffersAYearlyEvent() {
        // An upper-case, accented query still has to find Ödön, so the activity must fold it
        // before it searches.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ÖDÖN");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        View row = row(activity, 0);
        assertEquals("Ödön", text(row, R.id.name));

        row.performClick();
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The event title is the name followed by " Névnap".
        assertEquals("Ödön Névnap", insert.getStringExtra(Events.TITLE));
        assertEquals("FREQ=YEARLY", insert.getStringExtra(Events.RRULE));
        // The next 16 November from now.
        Calendar begin = new GregorianCalendar();
        begin.setTimeInMillis(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Calendar.NOVEMBER, begin.get(Calendar.MONTH));
        assertEquals(16, begin.get(Calendar.DAY_OF_MONTH));
        // The begin time must fall between now and 366 days ahead. Example: on 17 November it is
        // the 16 November of the next year, about 364 days away.
        long ahead = begin.getTimeInMillis() - System.currentTimeMillis();
        assertEquals(true, ahead >= 0 && ahead <= 366L * 24 * 3600 * 1000);
    }

    @Test
    public void firstRunAsksToPinWidget2AndItsSettingsOpen() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Without this, pin requests are reported as unsupported and nothing would be pinned.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        Robolectric.buildActivity(SearchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        int[] pinned = widgets.getAppWidgetIds(new ComponentName(app, NevnapProvider2.class));
        assertEquals(1, pinned.length);

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity2.class.getName(), settings.getComponent().getClassName());
        // The settings screen opens for the id of the widget just pinned.
        assertEquals(pinned[0], settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // A second start must not ask again, so the count stays at 1.
        Robolectric.buildActivity(SearchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(app, NevnapProvider2.class)).length);
    }
}
