package ru.ellenor.caloriecounter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Reminder mode spinner adapter: 0 meals and daily, 1 daily only, 2 none.
 * getItem returns the position as Integer, which is also the stored value.
 */
public class NotificationSelectAdapter extends BaseAdapter {

    private static final int[] NAMES = {
            R.string.notify_mode_all, R.string.notify_mode_daily, R.string.notify_mode_none };

    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        return NAMES.length;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(
                    parent.getContext(), R.layout.start_spinner_item, null);
        }

        TextView text = convertView.findViewById(R.id.text);
        text.setText(NAMES[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(
                    parent.getContext(), R.layout.cat_spinner_dropdown_item, null);
        }

        TextView text = convertView.findViewById(R.id.text);
        text.setText(NAMES[position]);

        return convertView;
    }
}
