/*
 * Callback interface that receives remove and update actions, each passing the FoodViewDishItem
 * concerned.
 */
package ru.ellenor.caloriecounter.food;

public interface FoodViewDishItemListener
{
	void actionRemove(FoodViewDishItem view);
	void actionUpdate(FoodViewDishItem view);
}
