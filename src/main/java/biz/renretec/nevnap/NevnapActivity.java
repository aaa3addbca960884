/*
 * Loads the stored settings into three checkboxes, a text color swatch, background radio rows and
 * a country spinner. Listeners are attached only after the initial values are set, so restoring
 * writes nothing. Each later change commits one key and then calls sendUpdateIntent, which
 * broadcasts an update to the three provider classes. The provider reads these same keys.
 * Background choice is offered only from API 8, otherwise its section is hidden.
 */
package biz.renretec.nevnap;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import biz.renretec.lib.colorpicker.ColorPickerDialog;
import biz.renretec.nevnap.provider.NevnapProvider1;
import biz.renretec.nevnap.provider.NevnapProvider2;
import biz.renretec.nevnap.provider.NevnapProvider3;

/**
 * Settings screen. Every change is committed to the shared prefs and then pushed to every widget
 * provider.
 */
public class NevnapActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Name of the general prefs file, which the provider falls back to when a widget has no
	 * settings file of its own.
	 */
	public static final String PREFS_NAME = "NevnapPrefs";
	public static final String NOTIFICATION = "Notification";
	public static final String YESTERDAY = "Yesterday";
	public static final String TOMORROW = "Tomorrow";
	public static final String BG_RESOURCE = "BgResource";
	/**
	 * Keys are compared as stored strings, so changing this one would make saved country values
	 * unreachable.
	 */
	public static final String COUNTRY = "Counrty";
	public static final String COLOR = "Color";

	/**
	 * Assigned only from API 8 on, the same case in which the radio rows that call setBgResource
	 * exist.
	 */
	private TextView colorChose;

	private SharedPreferences config;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final CheckBox checkNotification = (CheckBox) findViewById(R.id.check_notification);
		final CheckBox checkYesterday = (CheckBox) findViewById(R.id.check_yesterday);
		final CheckBox checkTomorrow = (CheckBox) findViewById(R.id.check_tomorrow);

		config = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		checkNotification.setChecked(config.getBoolean(NOTIFICATION, false));
		checkYesterday.setChecked(config.getBoolean(YESTERDAY, false));
		checkTomorrow.setChecked(config.getBoolean(TOMORROW, false));

		checkNotification.setOnCheckedChangeListener(this);
		checkYesterday.setOnCheckedChangeListener(this);
		checkTomorrow.setOnCheckedChangeListener(this);

		final LinearLayout setupLayout = (LinearLayout) findViewById(R.id.setup_layout);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			// The default matches the provider's default, so an unset value shows the same
			// background here and on the widget.
			final int bgResource = config.getInt(BG_RESOURCE, R.drawable.bg);

			colorChose = (TextView) findViewById(R.id.chose_color);
			colorChose.setBackgroundResource(bgResource);
			colorChose.setTextColor(config.getInt(COLOR, Color.WHITE));
			colorChose.setOnClickListener(this);

			// Only the row whose resource equals the stored value starts checked.
			setupLayout.addView(new CustomRadioButton(NevnapActivity.this, R.string.transparent, android.R.color.transparent,
					android.R.color.transparent == bgResource).getView());
			setupLayout.addView(new CustomRadioButton(NevnapActivity.this, R.string.gray, R.drawable.bg,
					R.drawable.bg == bgResource).getView());
			setupLayout.addView(new CustomRadioButton(NevnapActivity.this, R.string.red, R.drawable.bg_red,
					R.drawable.bg_red == bgResource).getView());
			setupLayout.addView(new CustomRadioButton(NevnapActivity.this, R.string.blue, R.drawable.bg_blue,
					R.drawable.bg_blue == bgResource).getView());
		} else {
			setupLayout.setVisibility(View.GONE);
		}

		final Spinner choseCounrty = (Spinner) findViewById(R.id.chose_counrty);
		// The country is stored 1-based and spinner positions are 0-based: stored 1 selects
		// position 0.
		choseCounrty.setSelection(config.getInt(COUNTRY, 1) - 1);

		choseCounrty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				final SharedPreferences.Editor configEditor = config.edit();
				// Back to 1-based: position 1 is stored as 2.
				configEditor.putInt(COUNTRY, position + 1);
				configEditor.commit();
				sendUpdateIntent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// not needed
			}
		});

		findViewById(R.id.btn_website).setOnClickListener(this);
	}

	@Override
	protected final void onDestroy() {
		CustomRadioButton.cleanup();
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		// One handler serves the color swatch and the website button, told apart by view id.
		switch (v.getId()) {
		case R.id.chose_color:
			// The dialog opens on the saved color, or white when none is saved.
			new ColorPickerDialog(NevnapActivity.this, config.getInt(COLOR, Color.WHITE), new ColorPickerDialog.OnColorPickListener() {

				@Override
				public void onOk(ColorPickerDialog dialog, int color) {
					((TextView) v).setTextColor(color);

					// commit writes synchronously, so the providers reached by the following
					// broadcast already read the new color.
					final SharedPreferences.Editor configEditor = config.edit();
					configEditor.putInt(COLOR, color);
					configEditor.commit();
					sendUpdateIntent();
				}

				@Override
				public void onCancel(ColorPickerDialog dialog) {
					// not needed
				}

			}).show();
			break;
		case R.id.btn_website:
			// Opens the app_url string resource with ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.app_url))));
			break;
		}
	}

	@Override
	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// A view id outside the three cases commits no change but still broadcasts.
		final SharedPreferences.Editor configEditor = config.edit();
		switch (v.getId()) {
		case R.id.check_notification:
			configEditor.putBoolean(NOTIFICATION, isChecked);
			break;
		case R.id.check_yesterday:
			configEditor.putBoolean(YESTERDAY, isChecked);
			break;
		case R.id.check_tomorrow:
			configEditor.putBoolean(TOMORROW, isChecked);
			break;
		}
		// Committing before the broadcast ensures the providers read the new flag.
		configEditor.commit();
		sendUpdateIntent();
	}

	/**
	 * Called by CustomRadioButton when a radio becomes checked; the swatch previews the new
	 * background at once.
	 */
	final void setBgResource(int bgResource) {
		final SharedPreferences.Editor configEditor = config.edit();
		colorChose.setBackgroundResource(bgResource);
		configEditor.putInt(BG_RESOURCE, bgResource);
		configEditor.commit();
		sendUpdateIntent();
	}

	/**
	 * Every widget size reads these prefs when its widget has no settings of its own, so all are
	 * refreshed.
	 */
	private final void sendUpdateIntent() {
		setupAndBroadcastIntent(new Intent(this, NevnapProvider1.class));
		setupAndBroadcastIntent(new Intent(this, NevnapProvider2.class));
		setupAndBroadcastIntent(new Intent(this, NevnapProvider3.class));
	}

	private final void setupAndBroadcastIntent(final Intent intent) {
		// With this action, AppWidgetProvider routes the broadcast to onUpdate of the class the
		// intent targets.
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The single zero id is a placeholder. The provider updates every placed widget of its
		// class and never reads the ids.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[1]);
		sendBroadcast(intent);
	}

}
