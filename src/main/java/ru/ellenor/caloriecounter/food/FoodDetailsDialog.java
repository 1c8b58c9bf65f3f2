/*
 * A dialog showing one diary food item: its name, an adjustable weight, and protein, fat,
 * carbohydrate, water and energy values. setDishItem binds a FoodViewDishItem and must be called
 * before the dialog is shown. Each WeightView change is written straight into the underlying
 * DishRecordItem and redisplays the nutrient values. Delete and OK both dismiss and then report to
 * the FoodViewDishItemListener through actionRemove or actionUpdate. For a planned item dated no
 * later than today, OK reads "eaten" and clears the item's planned type before reporting.
 */
package ru.ellenor.caloriecounter.food;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightView;
import ru.ellenor.caloriecounter.WeightViewListener;
import ru.ellenor.caloriecounter.model.DishRecordItem;

public class FoodDetailsDialog extends Dialog {

    private FoodViewDishItem mDishItem;
    private TextView mName;
    private WeightView mWeight;

    private TextView mProteins;
    private TextView mFats;
    private TextView mCarbs;
    private TextView mWater;
    private TextView mEnergy;

    private Button mOkButton;

    /**
     * Computed in setDishItem; it decides both the OK label and whether OK clears the planned
     * type.
     */
    private boolean mCanBeEaten;

    private FoodViewDishItemListener mListener;

    public void setListener(FoodViewDishItemListener listener) {
        mListener = listener;
    }

    private Context context;

    /**
     * Back closes the dialog without calling the listener, although weight edits have already been
     * written into the item.
     */
    @Override
    public void onBackPressed() {
        dismiss();
    }

    public FoodDetailsDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.dialog_food_details);

        this.context = context;

        mName = (TextView) findViewById(R.id.dish_name);
        mWeight = (WeightView) findViewById(R.id.dish_weight);

        // The WeightView works at 1000 times the item's weight, so this range is item weights 1 to
        // 10000. The steps 100000 and 10000 are 100 and 10 in item units, matching the button
        // labels.
        mWeight.setWeightRange(1000, 10000000);
        mWeight.setDelta(100000, 10000);
        mWeight.setButtonsText("+10", "-10", "+100", "-100");
        mWeight.setListener(new WeightViewListener() {
            @Override
            public void weightDidChange(int weight) {
                // Changes arriving before setDishItem has bound an item are ignored.
                if (mDishItem == null) return;

                try {
                    DishRecordItem item = (DishRecordItem) mDishItem.getData();
                    if (item != null) {

                        // Scales back down and truncates: a view value of 12345 stores weight 12.
                        item.setWeight((int) (weight / 1000.0f));
                        setValues(item);
                    }
                } catch (ClassCastException e) {
                    return;
                }
            }
        });

        mProteins = (TextView) findViewById(R.id.proteins);
        mFats = (TextView) findViewById(R.id.fats);
        mCarbs = (TextView) findViewById(R.id.carbohydrates);
        mWater = (TextView) findViewById(R.id.water);
        mEnergy = (TextView) findViewById(R.id.energy);

        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null)
                    mListener.actionRemove(mDishItem);
            }
        });

        mOkButton = (Button) findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    DishRecordItem item = (DishRecordItem) mDishItem.getData();
                    // Setting planned type 0 only when mCanBeEaten is true turns a planned dish
                    // into an eaten one as part of the same update.
                    if (mCanBeEaten && (item != null))
                        item.setPlannedType(0);

                    dismiss();
                    if (mListener != null)
                        mListener.actionUpdate(mDishItem);
                } catch (ClassCastException e) {
                    dismiss();
                }
            }
        });
    }

    private void setValues(DishRecordItem item) {
        mProteins.setText(context.getString(R.string.food_text_protein_value, item.getProtein()));
        mFats.setText(context.getString(R.string.food_text_fat_value, item.getFat()));
        mCarbs.setText(context.getString(R.string.food_text_carbohydrate_value, item.getCarbohydrate()));
        mWater.setText(context.getString(R.string.food_text_water_value, item.getWater()));
        mEnergy.setText(context.getString(R.string.food_text_energy_value, item.getEnergy()));
    }

    private void setData(DishRecordItem item) {
        mName.setText(item.getFood().getName());
        // Item weight is scaled by 1000 to match the WeightView range set in the constructor.
        mWeight.setWeight((int) (item.getWeight() * 1000.0f));

        setValues(item);
    }

    /*
     * Для запланированных блюд (не позже сегодняшнего дня) кнопка OK становится кнопкой "Съесть"
     */
    public void setDishItem(FoodViewDishItem dishItem, Date date) {
        mDishItem = dishItem;
        DishRecordItem item = (DishRecordItem) dishItem.getData();
        if (item != null) {
            setData(item);

            // True only for a planned item whose date falls before the end of the current day, so
            // items planned for a future day keep the plain OK button.
            mCanBeEaten = item.isPlanned() && date.before(History.getEndTime(Calendar.getInstance()));
            mOkButton.setText(mCanBeEaten ? R.string.button_eaten : R.string.button_ok);
        }
    }
}
