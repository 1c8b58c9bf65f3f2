/*
 * Callback contract for handing a chosen DishRecordItem to whatever adds it.
 */
package ru.ellenor.caloriecounter.food;

import ru.ellenor.caloriecounter.model.DishRecordItem;

public interface FoodAddListener {
    void addFood(DishRecordItem item);
}
