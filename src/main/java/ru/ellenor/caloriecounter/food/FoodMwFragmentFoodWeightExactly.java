/*
 * Edits the shared item's weight in exact units. Four step buttons add or subtract the food's
 * small and big deltas, clamping decrements at zero, and then rewrite the text field. A watcher on
 * the field parses typed integers back into the item. "Ready" hands the item to FoodAddListener
 * and pops the screen, and the rough button asks the host to switch modes. The click handlers use
 * mListener, mFoodAddListener and mItem directly, so all three must be set before the user
 * interacts.
 */
package ru.ellenor.caloriecounter.food;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecordItem;

public class FoodMwFragmentFoodWeightExactly extends BaseFragment {

    private Button mButtonIncSmall;
    private Button mButtonDecSmall;
    private Button mButtonIncBig;
    private Button mButtonDecBig;

    private EditText mField;

    private DishRecordItem mItem;

    private FoodMwFragmentFoodWeightListener mListener;
    private FoodAddListener mFoodAddListener;

    public void setListener(FoodMwFragmentFoodWeightListener listener) {
        mListener = listener;
    }
    
    public void setFoodAddListener(FoodAddListener listener) {
        mFoodAddListener = listener;
    }

    public FoodMwFragmentFoodWeightExactly(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {
        View main = View.inflate(getOwner(), R.layout.food_mw_fragment_food_weight_exactly, null);
        ((Button) main.findViewById(R.id.button_rough)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The host stores the mode and swaps which editor is visible.
                mListener.switchToRough();
            }
        });
        
        ((Button) main.findViewById(R.id.button_ready)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The item is reported with whatever weight it currently holds, then the screen is
                // left.
                mFoodAddListener.addFood(mItem);
                getOwner().popFragment();
            }
        });        

        mButtonIncSmall = (Button) main.findViewById(R.id.button_inc_small);
        mButtonIncSmall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adds with no upper bound: a weight of 100 with a small delta of 10 becomes 110,
                // and the field shows "110".
                int weight = mItem.getWeight();
                weight += mItem.getFood().getDeltaSmall();
                mItem.setWeight(weight);
                // Setting the field text fires afterTextChanged, which parses the same number and
                // stores it in the item again.
                updateSizeText();
            }
        });

        mButtonDecSmall = (Button) main.findViewById(R.id.button_dec_small);
        mButtonDecSmall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int weight = mItem.getWeight();
                weight -= mItem.getFood().getDeltaSmall();
                // Clamps at zero: a weight of 5 minus a delta of 10 becomes 0, not -5.
                if (weight < 0) {
                    weight = 0;
                }
                mItem.setWeight(weight);
                updateSizeText();
            }
        });

        mButtonIncBig = (Button) main.findViewById(R.id.button_inc_big);
        mButtonIncBig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int weight = mItem.getWeight();
                weight += mItem.getFood().getDeltaBig();
                mItem.setWeight(weight);
                updateSizeText();
            }
        });

        mButtonDecBig = (Button) main.findViewById(R.id.button_dec_big);
        mButtonDecBig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int weight = mItem.getWeight();
                weight -= mItem.getFood().getDeltaBig();
                if (weight < 0) {
                    weight = 0;
                }
                mItem.setWeight(weight);
                updateSizeText();
            }
        });
        
        mField = (EditText) main.findViewById(R.id.edit_weight);
        mField.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Clearing the field returns early and leaves the previous weight in the item.
                if ((text == null) || (text.length() == 0)) {
                    return;
                }
                try {
                    // Text that does not parse as an int, such as "12a" or a number beyond int
                    // range, throws and is ignored, so the last valid weight stays.
                    int weight = Integer.parseInt(s.toString());
                    mItem.setWeight(weight);
                } catch (NumberFormatException e) {
                    // No actions.
                }
            }
        });
        
        return main;
    }

    /**
     * Stores the item, then refreshes the button labels and the field.
     */
    public void setDishItem(DishRecordItem item) {
        mItem = item;
        updateData();
    }
    
    private void updateSizeText() {
        mField.setText(String.valueOf(mItem.getWeight()));
    }

    @Override
    protected void updateDataImpl() {
        // With no item, the buttons and field keep whatever they last showed.
        if (mItem != null) {
            // The labels mirror the food's deltas: a small delta of 10 gives "+10" and "-10".
            mButtonIncSmall.setText(String.format("+%d", mItem.getFood().getDeltaSmall()));
            mButtonDecSmall.setText(String.format("-%d", mItem.getFood().getDeltaSmall()));
            mButtonIncBig.setText(String.format("+%d", mItem.getFood().getDeltaBig()));
            mButtonDecBig.setText(String.format("-%d", mItem.getFood().getDeltaBig()));
            
            updateSizeText();
        }
    }
}
