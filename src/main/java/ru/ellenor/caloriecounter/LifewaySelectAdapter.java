package ru.ellenor.caloriecounter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.ellenor.caloriecounter.model.Lifeway;

/**
 * Lifeway spinner adapter.
 * getItem returns the position as Integer, which is also the stored value.
 */
public class LifewaySelectAdapter extends BaseAdapter {

    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        return Lifeway.getCount();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(
                    parent.getContext(), R.layout.start_spinner_item, null);
        }

        TextView text = convertView.findViewById(R.id.text);
        text.setText(Lifeway.getResourceId(position));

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
        text.setText(Lifeway.getResourceId(position));

        return convertView;
    }
}
