/*
 * Estimates the weight at a given time from a list of WeightRecord values, using the position that
 * RecordIterator holds.
 */
package ru.ellenor.caloriecounter.model;

import java.util.Date;
import java.util.List;

public class WeightInterpolator extends RecordIterator{
	
	int mDefaultValue = 0;
	
	public WeightInterpolator(List<? extends Record> array,Date time)
	{
		super(array,time);
	}
	
	public void setDefaultValue(int defaultValue)
	{
		mDefaultValue = defaultValue;
	}
	
	/**
	 * With no records it returns the default. Before the first record or at the last one, the
	 * nearest end value is used. Otherwise it interpolates by UTC day number between the record at
	 * mCurPos and the next one: 70000 on day 10 and 72000 on day 20 give 71000 on day 15.
	 */
	public int weight()
	{
		if(mArray.size() == 0)
		{
			return mDefaultValue;
		}
		else if(beforeFirst())
		{
			return ((WeightRecord)mArray.get(0)).getValue();
		}
		else if(afterLast() || mCurPos == mArray.size() - 1)
		{
			return ((WeightRecord)mArray.get(mArray.size() - 1)).getValue();
		}		
		
		WeightRecord r1 = (WeightRecord)mArray.get(mCurPos);
		WeightRecord r2 = (WeightRecord)mArray.get(mCurPos + 1);
		
		int time1 = (int)(r1.getTimestamp().getTime()/(24*60*60*1000));
		int time2 = (int)(r2.getTimestamp().getTime()/(24*60*60*1000));
		
		int timeX = (int)(mCurTime.getTime()/(24*60*60*1000));
		
		if(timeX == time1)
		{
			return r1.getValue();
		}
		
		return (int)interpolate((float)timeX,(float)time1,(float)r1.getValue(),(float)time2,(float)r2.getValue());		
	}
	
	private float interpolate(float x,float x1,float y1,float x2,float y2)
	{
		if(x1 == x2)
		{
			return (y1+y2)/2;
		}
		
		return y1+((y2-y1)/(x2-x1)*(x-x1));
	}
}
