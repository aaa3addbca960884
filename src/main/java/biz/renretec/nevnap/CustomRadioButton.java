/*
 * Builds one skin row (a label showing a background preview and a radio button) for the settings
 * screen. It makes the radios of separate rows act as one group through a static list: checking
 * one unchecks the rest and passes its background resource to NevnapActivity.setBgResource.
 * cleanup must run when the activity is destroyed.
 */
package biz.renretec.nevnap;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomRadioButton {

	/**
	 * Shared by every row of the screen, so it holds all radios until cleanup clears it.
	 */
	private static final ArrayList<RadioButton> buttons = new ArrayList<RadioButton>(4);
	private View view;

	public CustomRadioButton(final NevnapActivity nevnap, final int nameResource, final int bgResource, final boolean checked) {
		view = nevnap.getLayoutInflater().inflate(R.layout.item_skin, null);
		final TextView label = (TextView) view.findViewById(R.id.label);
		label.setText(nameResource);
		label.setBackgroundResource(bgResource);

		final RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
		buttons.add(radio);
		// All rows share this view id, so the saved choice is restored from the preferences alone.
		radio.setSaveEnabled(false);
		// The initial check happens before the listener is attached, so restoring the stored
		// choice writes nothing back.
		if (checked) {
			radio.setChecked(checked);
		}
		// The tag carries the background resource the listener hands on.
		radio.setTag(bgResource);

		radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					for (RadioButton b : buttons) {
						if (b != buttonView) {
							b.setChecked(false);
						}
					}
					nevnap.setBgResource((Integer) buttonView.getTag());
				}
			}

		});
	}

	public final View getView() {
		return view;
	}

	public static final void cleanup() {
		buttons.clear();
	}

}
