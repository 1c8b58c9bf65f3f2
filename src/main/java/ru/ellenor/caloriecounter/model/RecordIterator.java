/*
 * Steps day by day through a list of records sorted by ascending timestamp and gives back the
 * record that belongs to the current day, if there is one.
 */
package ru.ellenor.caloriecounter.model;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.History;

// Обход записей, упорядоченных по времени, с шагом в один день
public class RecordIterator
{
    /**
     * Cloned in the constructor and later replaced rather than changed in place, so the caller's
     * Date is never altered.
     */
    Date      mCurTime;
    List<? extends  Record> mArray;
    /**
     * Index of the last record whose day starts at or before mCurTime, or -1 when no record's day
     * has started yet.
     */
    int       mCurPos;
    
    /**
     * The list must be sorted by ascending timestamp. The loop moves past every record whose day
     * has already started by curTime.
     */
    public RecordIterator(List<? extends Record> array, Date curTime)
    {
        mArray = array;
        mCurTime = (Date)curTime.clone();
        mCurPos = -1;
        while(mCurPos < mArray.size()-1 &&
              !History.getStartTime(mArray.get(mCurPos+1).getTimestamp()).after(mCurTime))
        {
            mCurPos++;
        }
    }
    
    /**
     * Example: records on day 1 and day 3, current time day 2 at noon. The position points at the
     * day-1 record, but day 2 lies outside that record's day, so this returns null.
     */
    public Record value()
    {
        if(!beforeFirst() && !afterLast())
        {
            Record rec = mArray.get(mCurPos);
            if(!mCurTime.before(History.getStartTime(rec.getTimestamp())) &&
               !mCurTime.after(History.getEndTime(rec.getTimestamp())))
            {
                return rec;
            }
        }
        return null;
    }
    
    /**
     * Continuing the example: moving to day 3 at noon passes the start of the day-3 record, so the
     * position advances to it and value() returns it.
     */
    public void incrementDay()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mCurTime); 
        cal.add(Calendar.DAY_OF_MONTH, 1);
        mCurTime = cal.getTime();
        while(mCurPos < mArray.size()-1)
        {
            Record rec = mArray.get(mCurPos+1);
            if(!mCurTime.before(History.getStartTime(rec.getTimestamp())))
            {
                mCurPos++;
            }
            else
            {
                break;
            }
        }
    }

    public Date curTime()
    {
        return mCurTime;
    }
    
    public boolean beforeFirst()
    {
        return mCurPos == -1;
    }
    
    /**
     * Returns true for an empty list, or once the current time is past the end of the last
     * record's day.
     */
    public boolean afterLast()
    {
        if(mArray.size()==0) return true;
        
        Record rec = mArray.get(mArray.size()-1);
        return mCurTime.after(History.getEndTime(rec.getTimestamp()));
    }
}
