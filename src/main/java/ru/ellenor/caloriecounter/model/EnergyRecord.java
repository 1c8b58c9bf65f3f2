/*
 * Holds a single integer energy value and the moment it applies to, exposed through the ChartData
 * and Record interfaces.
 */
package ru.ellenor.caloriecounter.model;

import java.util.Calendar;
import java.util.Date;

public class EnergyRecord implements ChartData, Record
{
    /**
     * Set to the moment the record is created until setTimestamp replaces it.
     */
    protected Date mTimestamp = Calendar.getInstance().getTime();
    protected int  mValue;

    public EnergyRecord()
    {
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        mTimestamp = timestamp;
    }

    public int getValue()
    {
        return mValue;
    }

    public void setValue(int value)
    {
        mValue = value;
    }
}
