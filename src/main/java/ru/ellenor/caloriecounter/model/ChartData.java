/*
 * Contract for a dated integer value, read and set as a timestamp–value pair.
 */
package ru.ellenor.caloriecounter.model;

import java.util.Date;

public interface ChartData {
    Date getTimestamp();
    void setTimestamp(Date timestamp);
    int getValue();
    void setValue(int value);
}
