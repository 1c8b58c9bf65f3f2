/*
 * Picks a rough portion for the shared item. updateDataImpl fills a container with one
 * FoodViewPortion per portion of the food and registers this fragment as their click handler. A
 * click sets the weight from the food's base amount times the portion multiplier, reports the item
 * through FoodAddListener and pops the screen, so one tap finishes the choice. The exactly button
 * asks the host listener to switch modes.
 */
package ru.ellenor.caloriecounter.food;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Food;

public class FoodMwFragmentFoodWeightRough extends BaseFragment implements View.OnClickListener {

    private ViewGroup mPortionContainer;

    private DishRecordItem mItem;

    private FoodMwFragmentFoodWeightListener mListener;
    private FoodAddListener mFoodAddListener;

    public void setListener(FoodMwFragmentFoodWeightListener listener) {
        mListener = listener;
    }
    
    public void setFoodAddListener(FoodAddListener listener) {
        mFoodAddListener = listener;
    }

    public FoodMwFragmentFoodWeightRough(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {
        View main = View.inflate(getOwner(), R.layout.food_mw_fragment_food_weight_rough, null);
        ((Button) main.findViewById(R.id.button_exactly)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.switchToExactly();
            }
        });

        mPortionContainer = (ViewGroup) main.findViewById(R.id.portion_container);

        return main;
    }

    public void setDishItem(DishRecordItem item) {
        mItem = item;
        updateData();
    }

    @Override
    public void onClick(View v) {
        // The exact class comparison means only FoodViewPortion views, not subclasses of it, are
        // treated as portions.
        if (v.getClass() == FoodViewPortion.class) {
            // The product is truncated to int: an amount of 100 with multiplier 1.5 gives 150, and
            // with 0.33 gives 33.
            int weight = (int)(mItem.getFood().getIn() * ((FoodViewPortion) v).getPortion().getMultiplier());
            mItem.setWeight(weight);
            mFoodAddListener.addFood(mItem);
            getOwner().popFragment();
        }
    }

    @Override
    protected void updateDataImpl() {
        // The container is emptied first so repeated refreshes do not pile up duplicate portion
        // views; with no item it stays empty.
        mPortionContainer.removeAllViews();
        if (mItem != null) {
            for (Food.Portion portion : mItem.getFood().getPortions()) {
                FoodViewPortion view = (FoodViewPortion) FoodViewPortion.inflate(getOwner(),
                        R.layout.food_view_portion, null);
                view.setPortion(portion);
                view.setOnClickListener(this);
                mPortionContainer.addView(view);
            }
        }
    }
}
