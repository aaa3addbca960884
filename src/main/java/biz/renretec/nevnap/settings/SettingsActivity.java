/*
 * Configures one home-screen widget: its country, notification, yesterday and tomorrow flags, text
 * color and background. Each widget keeps its own preferences file named after its id. onCreate
 * fills the controls from staged, and every control change goes only into one shared editor. Done
 * commits the editor, returns RESULT_OK on a first setup and, a second later, broadcasts an update
 * to the provider its subclass names. Turning notifications on asks for contact access, and the
 * permission result settles the stored flag.
 */
package biz.renretec.nevnap.settings;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import biz.renretec.lib.AdapterLinearLayout;
import biz.renretec.lib.colorpicker.ColorPickerDialog;
import biz.renretec.lib.radiobutton.CustomRadioButton;
import biz.renretec.lib.radiobutton.RadioButtonGroupAdapter;
import biz.renretec.nevnap.AdViewHelper;
import biz.renretec.nevnap.R;
import biz.renretec.nevnap.search.SearchActivity;

public abstract class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Name of the general settings file; SearchActivity shares it, and new widgets start from its
     * values.
     */
    public static final String PREFS_NAME = "NevnapPrefs";
    /**
     * Preference keys: saved files use these exact strings, so renaming one drops existing values.
     */
    public static final String COUNTRY = "Counrty";
    public static final String NOTIFICATION = "Notification";
    public static final String TOMORROW = "Tomorrow";
    public static final String YESTERDAY = "Yesterday";
    public static final String COLOR = "Color";
    public static final String BG_RESOURCE = "BgResource";

    /**
     * Request code that onRequestPermissionsResult() matches.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 101;

    /**
     * All edits collect here against this widget's file; nothing is written until Done calls
     * commit(), so leaving any other way discards them.
     */
    private SharedPreferences.Editor editor;
    /**
     * This widget's own file, named after its id.
     */
    private SharedPreferences preferences;
    /**
     * The values the editor starts from: the general settings copied on a first setup, else this
     * widget's file.
     */
    private SharedPreferences staged;
    private TextView colorChoose;
    private CheckBox checkNotification;
    /**
     * Stays 0 when the launching intent carries no widget id.
     */
    private int appWidgetId;
    /**
     * The current background drawable; setupChooseBackGround() marks the option that matches it as
     * checked.
     */
    private int bgResource;
    private AdapterLinearLayout chooseBackground;
    /**
     * Set when this widget's file was empty on open; it decides the RESULT_OK and the firstSetup
     * extra of the update broadcast.
     */
    private boolean firstSetup = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nevnap);

        // The widget id must be known before loadPreferences(), which names the file after it.
        appWidgetId = getAppWidgetIdFromIntent(getIntent());
        loadPreferences();

        Button noUpdate = findViewById(R.id.no_update);
        // The no-update button appears only while the app is subject to battery optimization.
        if (!isIgnoringBatteryOptimizations()) {
            noUpdate.setVisibility(View.VISIBLE);
        }
        noUpdate.setOnClickListener(this);

        checkNotification = findViewById(R.id.check_notification);
        CheckBox checkYesterday = findViewById(R.id.check_yesterday);
        CheckBox checkTomorrow = findViewById(R.id.check_tomorrow);

        // Checks are set before the listeners are attached, so loading values writes nothing to
        // the editor.
        checkNotification.setChecked(staged.getBoolean(NOTIFICATION, false));
        checkYesterday.setChecked(staged.getBoolean(YESTERDAY, false));
        checkTomorrow.setChecked(staged.getBoolean(TOMORROW, false));
        checkNotification.setOnCheckedChangeListener(this);
        checkYesterday.setOnCheckedChangeListener(this);
        checkTomorrow.setOnCheckedChangeListener(this);

        colorChoose = findViewById(R.id.choose_color);
        int color = staged.getInt(COLOR, Color.WHITE);
        // The background is read from this widget's file rather than from staged, so a first setup
        // starts at R.drawable.bg.
        bgResource = preferences.getInt(BG_RESOURCE, R.drawable.bg);
        // A stored id that no longer resolves leaves the default look and is only logged.
        try {
            colorChoose.setBackgroundResource(bgResource);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        colorChoose.setTextColor(color);
        colorChoose.setOnClickListener(this);

        chooseBackground = findViewById(R.id.chose_background);
        // Taps on background options arrive in onClick().
        chooseBackground.setOnItemClickListener(this);
        // Options are built with the current text color so each preview matches the widget.
        setupChooseBackGround(color);

        Spinner chooseCountry = findViewById(R.id.choose_country);
        // The stored country is 1-based and spinner positions are 0-based.
        chooseCountry.setSelection(staged.getInt(COUNTRY, 1) - 1);
        chooseCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putInt(COUNTRY, position + 1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* do nothing */
            }
        });

        AdViewHelper.setup(findViewById(R.id.adView), getApplicationContext());
    }

    private boolean isIgnoringBatteryOptimizations() {
        // Below API 23 there is no battery optimization, so it counts as ignored and the button
        // stays hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void checkBattery() {
        if (!isIgnoringBatteryOptimizations()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The dialog has no buttons; cancelling it opens the system battery-optimization
                // settings.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.battery_optimization, getString(R.string.app_name)))
                        .setOnCancelListener(dialog -> startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                        .show();
            }
        }
    }

    private void loadPreferences() {
        // For example, widget 17 uses the file "17", and with no id in the intent the file is "0".
        preferences = getSharedPreferences(String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        editor = preferences.edit();
        staged = preferences;
        // An empty file means this widget has never been saved.
        if (preferences.getAll().isEmpty()) {
            /* first setup of this widget */
            firstSetup = true;
            SharedPreferences general = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Values are copied into the editor without being committed, so they reach the
            // widget's file only on Done; staged points at the general file so the controls show
            // them. The background is not among the copied values.
            if (!general.getAll().isEmpty()) {
                /* config existing */
                staged = general;
                editor.putBoolean(NOTIFICATION, general.getBoolean(NOTIFICATION, false))
                        .putBoolean(YESTERDAY, general.getBoolean(YESTERDAY, false))
                        .putBoolean(TOMORROW, general.getBoolean(TOMORROW, false))
                        .putInt(COLOR, general.getInt(COLOR, Color.WHITE))
                        .putInt(COUNTRY, general.getInt(COUNTRY, 1));
            }
        }
    }


    @Override
    public void onClick(View v) {

        // Background options carry a RadioButtonGroupAdapter.ViewHolder tag. The choice is stored
        // first because setupChooseBackGround() reads bgResource to mark the checked option. The
        // list is then rebuilt with that option's text color.
        if (v.getTag() instanceof RadioButtonGroupAdapter.ViewHolder) {
            RadioButtonGroupAdapter.ViewHolder vh = (RadioButtonGroupAdapter.ViewHolder) v.getTag();
            setBgResource(vh.getCustomRadioButton().getBgResource());
            setupChooseBackGround(vh.getCustomRadioButton().getTextColor());
            return;
        }

        if (v.getId() == R.id.choose_color) {
            // The picker starts from the color saved in this widget's file, white if none; a pick
            // updates the preview, the background options and the editor.
            new ColorPickerDialog(this, preferences.getInt(COLOR, Color.WHITE), color -> {
                ((TextView) v).setTextColor(color);
                setupChooseBackGround(color);
                editor.putInt(COLOR, color);
            }).show();
            return;
        }

        if (v.getId() == R.id.no_update) {
            checkBattery();
            return;
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();
        if (id == R.id.check_notification) {
            // Without contact access the flag is not written here; onRequestPermissionsResult()
            // decides it.
            if (isChecked) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    return;
                } else {
                    editor.putBoolean(NOTIFICATION, true);
                }
            } else {
                editor.putBoolean(NOTIFICATION, false);
            }
            return;
        }

        if (id == R.id.check_yesterday) {
            editor.putBoolean(YESTERDAY, isChecked);
            return;
        }

        if (id == R.id.check_tomorrow) {
            editor.putBoolean(TOMORROW, isChecked);
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty result array counts as denied. Unchecking on denial fires
            // onCheckedChanged() with false, which stores false as well.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            checkNotification.setChecked(granted);
            editor.putBoolean(NOTIFICATION, granted);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.done) {
            // commit() writes synchronously, so the file is saved before the update broadcast goes
            // out.
            editor.commit();
            // Only a first setup returns RESULT_OK with the widget id, which a widget host waits
            // for after placing a widget that needs configuration.
            if (firstSetup) {
                setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            }
            // Posted on the main looper, so it still runs a second later, after finish().
            new Handler().postDelayed(this::sendUpdateIntent, 1000L);
            finish();
            return true;
        }

        if (id == R.id.search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setBgResource(@DrawableRes int resourceId) {
        // Keeps the field, the preview and the editor in step; callers rebuild the options
        // afterwards.
        bgResource = resourceId;
        colorChoose.setBackgroundResource(resourceId);
        editor.putInt(BG_RESOURCE, resourceId);
    }

    private void setupChooseBackGround(@ColorInt int textColor) {
        // Builds a new adapter on each call. Each option is checked by comparing its drawable with
        // bgResource, so an unknown value leaves no option checked.
        RadioButtonGroupAdapter adapter = new RadioButtonGroupAdapter();
        adapter.add(new CustomRadioButton(R.string.transparent, android.R.color.transparent, textColor, android.R.color.transparent == bgResource));
        adapter.add(new CustomRadioButton(R.string.gray, R.drawable.bg, textColor, R.drawable.bg == bgResource));
        adapter.add(new CustomRadioButton(R.string.red, R.drawable.bg_red, textColor, R.drawable.bg_red == bgResource));
        adapter.add(new CustomRadioButton(R.string.blue, R.drawable.bg_blue, textColor, R.drawable.bg_blue == bgResource));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { /* bg_card is only offered on API 31+ */
            adapter.add(new CustomRadioButton(R.string.card, R.drawable.bg_card, textColor, R.drawable.bg_card == bgResource));
        }
        chooseBackground.setAdapter(adapter);
    }

    private void sendUpdateIntent() {
        // Targets only this widget's id on the subclass's provider and passes firstSetup as an
        // extra.
        sendBroadcast(new Intent(this, getProviderClass()).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId})
                .putExtra("firstSetup", firstSetup));
    }

    private int getAppWidgetIdFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, which is used when no id arrives.
        return extras == null ? 0 : extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /* each configurable widget supplies its own provider class in a subclass. */
    abstract Class<?> getProviderClass();
}
