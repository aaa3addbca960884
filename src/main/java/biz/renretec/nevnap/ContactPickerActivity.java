/*
 * Shows the contacts passed in the launching intent's NAMES extra as a white, scrolling, vertical
 * list sorted by name, with a divider above each row. Tapping a row opens that contact's URI with
 * ACTION_VIEW.
 */
package biz.renretec.nevnap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import biz.renretec.nevnap.provider.NevnapProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ContactPickerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ScrollView scroll = new ScrollView(this);
		final LinearLayout layout = new LinearLayout(this);
		scroll.addView(layout);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		@SuppressWarnings("unchecked")
		final HashMap<String, Uri> names = (HashMap<String, Uri>) getIntent().getExtras().get(NevnapProvider.NAMES);
		// The map keys are display names, so sorting them in natural String order gives the row
		// order.
		final ArrayList<String> nameList = new ArrayList<String>(names.keySet());
		Collections.sort(nameList);

		for (final String name : nameList) {
			// Inflating with the layout as root attaches the divider at once.
			getLayoutInflater().inflate(R.layout.divider, layout);

			// Passing false only takes the layout params, so the row is filled in and then added
			// below.
			final TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_contact, layout, false);
			row.setText(name);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, names.get(name)));
				}

			});
			layout.addView(row);
		}

		setContentView(scroll);
	}

}
