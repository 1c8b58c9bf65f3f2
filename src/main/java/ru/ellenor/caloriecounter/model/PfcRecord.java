/*
 * Plain holder of protein, fat and carbohydrate amounts for one moment, with no storage of its
 * own. It implements Record so that lists of these values can be walked by day with
 * RecordIterator. Its timestamp defaults to the moment of creation.
 */
package ru.ellenor.caloriecounter.model;

import java.util.Calendar;
import java.util.Date;

public class PfcRecord implements Record
{
    protected Date  mTimestamp;
    protected float mProteins;
    protected float mFats;
    protected float mCarbs;

    public PfcRecord() {
        mTimestamp = Calendar.getInstance().getTime();
    }

    @Override
    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        mTimestamp = timestamp;
    }

    public float getProteins() {
        return mProteins;
    }

    public void setProteins(float proteins) {
        mProteins = proteins;
    }

    public float getFats() {
        return mFats;
    }

    public void setFats(float fats) {
        mFats = fats;
    }

    public float getCarbs() {
        return mCarbs;
    }

    public void setCarbs(float carbs) {
        mCarbs = carbs;
    }
}
