package biz.renretec.lib.radiobutton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import biz.renretec.nevnap.R;

import java.util.ArrayList;

/**
 * Rows of item_skin, one per CustomRadioButton: its name on its background in its text colour,
 * checked as given. Each row carries its ViewHolder as its tag; the row, not the radio button,
 * takes the click.
 */
public class RadioButtonGroupAdapter extends BaseAdapter {

    private final ArrayList<CustomRadioButton> buttons = new ArrayList<>();

    public void add(CustomRadioButton button) {
        buttons.add(button);
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public CustomRadioButton getItem(int position) {
        return buttons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skin, parent, false);
        final CustomRadioButton button = getItem(position);
        final TextView label = row.findViewById(R.id.label);
        label.setText(button.getNameResource());
        label.setBackgroundResource(button.getBgResource());
        label.setTextColor(button.getTextColor());
        final RadioButton radio = row.findViewById(R.id.radio);
        radio.setChecked(button.isChecked());
        radio.setClickable(false);
        // Every row has this view id, so the checked state comes from the button alone.
        radio.setSaveEnabled(false);
        row.setTag(new ViewHolder(button));
        return row;
    }

    public static class ViewHolder {

        private final CustomRadioButton customRadioButton;

        ViewHolder(CustomRadioButton customRadioButton) {
            this.customRadioButton = customRadioButton;
        }

        public CustomRadioButton getCustomRadioButton() {
            return customRadioButton;
        }
    }
}
