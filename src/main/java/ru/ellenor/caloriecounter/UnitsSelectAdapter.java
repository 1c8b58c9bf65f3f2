package ru.ellenor.caloriecounter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.ellenor.caloriecounter.model.Units;

/**
 * Units spinner adapter (metric, pounds/feet).
 * getItem returns the position as Integer, which is also the stored value.
 */
public class UnitsSelectAdapter extends BaseAdapter {

    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        return Units.getCount();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(
                    parent.getContext(), R.layout.start_spinner_item, null);
        }

        TextView text = convertView.findViewById(R.id.text);
        text.setText(Units.getResourceId(position));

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
        text.setText(Units.getResourceId(position));

        return convertView;
    }
}
