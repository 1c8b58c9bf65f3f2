/*
 * Callbacks a weight editor uses to ask its host to switch entry mode.
 */
package ru.ellenor.caloriecounter.food;

public interface FoodMwFragmentFoodWeightListener {
    public void switchToRough();
    public void switchToExactly();    
}
