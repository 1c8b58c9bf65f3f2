/*
 * Base adapter for spinners and lists that shows each item's string form in a single TextView.
 * setObjects replaces the data and resets the filter snapshot. applyFilter rebuilds the visible
 * list from that snapshot through isFilterMatches, which subclasses override.
 */
package ru.ellenor.caloriecounter.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MutableListAdapter<T> extends BaseAdapter
{
	private List<T> objects = new ArrayList<T>();
	/**
	 * Holds the full list, captured by the first applyFilter after setObjects and cleared again by
	 * setObjects.
	 */
	private List<T> objectsCopy = new ArrayList<T>();
	private int viewResourceId = android.R.layout.simple_spinner_item;
	private int dropDownViewResourceId = android.R.layout.simple_spinner_dropdown_item;

	@Override
	public int getCount()
	{
		return objects.size();
	}

	/**
	 * The id is the position, so getObject(long) maps an id back to the item at that position.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		return getObject(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createDefaultView(position, convertView, parent, viewResourceId);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createDefaultView(position, convertView, parent, dropDownViewResourceId);
	}
	
	/**
	 * Filtering always starts from the snapshot, so going from filter "ab" back to "a" widens the
	 * result again instead of narrowing the previous one.
	 */
	public void applyFilter(final String text)
	{
		if(objectsCopy.isEmpty())
		{
			objectsCopy.addAll(objects);
		}
		
		objects = Utils.filter(objectsCopy, new Utils.Predicate<T>()
		{		
			@Override
			public boolean evaluate(T item)
			{
				return isFilterMatches(item, text);
			}
		});
		
		invalidate();
	}

	protected boolean isFilterMatches(T item, String filter)
	{
		return true;
	}

	public void invalidate()
	{
		super.notifyDataSetChanged();
	}
	
	public void setObjects(List<T> objects)
	{
		this.objects = new ArrayList<T>(objects);
		this.objectsCopy.clear();
		
		notifyDataSetInvalidated();
	}

	public List<T> getObjects()
	{
		return Collections.unmodifiableList(objects);
	}
	
	public T getObject(int position)
	{
		return objects.get(position);
	}

	public T getObject(long id)
	{
		return getObject((int)id);
	}

	public void setViewResourceId(int viewResourceId)
	{
		this.viewResourceId = viewResourceId;
	}

	public void setDropDownViewResourceId(int dropDownViewResourceId)
	{
		this.dropDownViewResourceId = dropDownViewResourceId;
	}
	
	/**
	 * The layout's root must be a TextView, because the view is cast to one. A recycled
	 * convertView is reused without inflating, and a null item shows as "null" through string
	 * concatenation.
	 */
	private View createDefaultView(int position, View convertView, ViewGroup parent, int layoutResourceId)
	{
		View result = convertView;
		if(result == null)
		{
			result = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
		}
		
		TextView textView = (TextView)result;		
		textView.setText("" + getObject(position));
		
		return result;
	}
}
