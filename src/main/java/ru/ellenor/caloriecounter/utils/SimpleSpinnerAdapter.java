/*
 * Base for spinners whose rows are plain text. Subclasses supply getCount and itemText, and the
 * adapter builds both the closed view and the drop-down rows from them. Each item is its position,
 * so a selection maps straight back to an index.
 */
package ru.ellenor.caloriecounter.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter of text rows; subclasses give getCount and itemText. The item is its position
 * as an Integer.
 */
public abstract class SimpleSpinnerAdapter extends BaseAdapter
{
	public abstract String itemText(int position);

	@Override
	public Object getItem(int position)
	{
		// Boxed position, so the selected item and the selected position always agree.
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createView(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View createView(int position, View convertView, ViewGroup parent, int layoutId)
	{
		// A recycled view is reused as it is and must be a TextView. A new one is inflated without
		// a parent.
		TextView view = (TextView) ((convertView != null) ? convertView : View.inflate(parent.getContext(), layoutId, null));
		view.setText(itemText(position));
		return view;
	}
}
