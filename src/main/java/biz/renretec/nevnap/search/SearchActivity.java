/*
 * Searches name days by name and lists the matches, scrolled to the nearest upcoming one. Queries
 * arrive from a SEARCH intent, at start or through onNewIntent, and from the action-bar SearchView
 * on each keystroke or submit. A change of country re-runs the last query. Every path ends in
 * search(), which reads the spinner's 1-based language, queries DataBaseHelper and refreshes
 * SearchResultAdapter. On the first launch the activity also asks the launcher to pin the
 * NevnapProvider2 widget, and PinnedReceiver then opens that widget's settings.
 */
package biz.renretec.nevnap.search;

import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import biz.renretec.nevnap.AdViewHelper;
import biz.renretec.nevnap.R;
import biz.renretec.nevnap.db.DataBaseHelper;
import biz.renretec.nevnap.db.DayResult;
import biz.renretec.nevnap.provider.NevnapProvider2;
import biz.renretec.nevnap.settings.SettingsActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Key in the general preferences file; while it is absent, the pin request has not been made
     * yet.
     */
    private static final String FIRST_RUN = "firstRun";

    /**
     * One adapter serves the whole activity lifetime; each search replaces its rows.
     */
    private final SearchResultAdapter adapter = new SearchResultAdapter();

    private DataBaseHelper db;
    private SharedPreferences preferences;
    private Spinner chooseCountry;
    private ListView results;
    /**
     * The last text searched, re-run when the country changes; it is empty until the first query.
     */
    private String lastQuery = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle(R.string.label_search);

        // Stays open for the activity's lifetime and is closed in onDestroy().
        db = new DataBaseHelper(this);
        preferences = getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);

        chooseCountry = findViewById(R.id.choose_country);
        // The country setting is 1-based and spinner positions are 0-based, so the default 1
        // selects the first entry.
        chooseCountry.setSelection(preferences.getInt(SettingsActivity.COUNTRY, 1) - 1);
        chooseCountry.setOnItemSelectedListener(this);

        TextView empty = findViewById(R.id.empty);

        results = findViewById(R.id.results);
        results.setEmptyView(empty);
        results.setAdapter(adapter);

        showHint();
        handleIntent(getIntent());
        checkFirstRun();
        AdViewHelper.setup(findViewById(R.id.adView), getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    private void showHint() {
        Toast.makeText(this, R.string.enter_the_name, Toast.LENGTH_LONG).show();
    }

    private void checkFirstRun() {
        // Runs at most once: the flag is cleared after the pin request even when pinning is
        // unsupported, so the request is never retried.
        if (!preferences.getBoolean(FIRST_RUN, true)) {
            return;
        }

        pinWidget();

        preferences.edit().putBoolean(FIRST_RUN, false).apply();
    }

    private void pinWidget() {
        // Pin requests exist only from API 26 and on launchers that report support; everywhere
        // else nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName provider = new ComponentName(this, NevnapProvider2.class);
                appWidgetManager.requestPinAppWidget(provider, null, PinnedReceiver.getPendingIntent(this));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Only SEARCH intents that carry a non-null query trigger a search.
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                search(query);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem item = menu.findItem(R.id.done);

        SearchView searchView = (SearchView) item.getActionView();
        // Returning false when there is no SearchView keeps the menu from being shown.
        if (searchView == null) {
            return false;
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // Expanding sets an empty query, which must not replace the results of a SEARCH intent.
        item.expandActionView();

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke queries the database again.
        search(newText);
        return true;
    }

    private void search(String query) {
        lastQuery = query;
        // Spinner position 0 is language 1, matching the value stored as the country setting.
        int lang = chooseCountry.getSelectedItemPosition() + 1;
        List<DayResult> days = db.getDays(replaceAccents(query), lang);
        adapter.update(days);

        // Scrolls to the first result on or after today. For example, on day 40, results for days
        // 12, 45 and 200 select position 1. Days are leap-year indexes, so in a common year today's
        // index is one more after the leap day's place, as SearchResultViewHolder counts it.
        GregorianCalendar today = new GregorianCalendar();
        int currentDayOfYear = today.get(Calendar.DAY_OF_YEAR);
        if (!today.isLeapYear(today.get(Calendar.YEAR)) && currentDayOfYear > SearchResultViewHolder.leapYearDiffDay(lang)) {
            currentDayOfYear++;
        }
        int pos;
        // Takes the first result, in list order, whose day is today or later; when every day is
        // earlier, pos ends at days.size().
        for (pos = 0; pos < days.size(); pos++) {
            if (days.get(pos).getDay() >= currentDayOfYear) {
                break;
            }
        }
        results.setSelection(pos);
    }

    private String replaceAccents(String query) {
        // Lowercases with the default locale, then maps the listed accented vowels to plain ones,
        // so "Éva" becomes "eva"; all other characters pass through unchanged.
        return query.toLowerCase()
                .replace('á', 'a')
                .replace('é', 'e')
                .replace('í', 'i')
                .replace('ó', 'o')
                .replace('ö', 'o')
                .replace('ő', 'o')
                .replace('ú', 'u')
                .replace('ü', 'u')
                .replace('ű', 'u');
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A changed country re-runs the last query for the new language.
        search(lastQuery);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        /* do nothing */
    }
}
