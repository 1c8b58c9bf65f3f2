/*
 * Gives a timestamp, which RecordIterator uses to place each item on a day.
 */
package ru.ellenor.caloriecounter.model;

import java.util.Date;

public interface Record
{
    public Date getTimestamp();
}
