/*
 * Summarises today's eating on a clickable tile that opens the eating dialog when tapped.
 * onCreateView inflates the layout and binds the views, and updateDataImpl depends on those
 * bindings being in place. updateDataImpl fetches one DishRecord per eating index for the current
 * day and sums energy and nutrients over the non-null records. If any record has foods, it shows
 * the nutrition table and energy against the daily norm. Otherwise it shows an icon and a prompt
 * to enter food.
 */
package ru.ellenor.caloriecounter.food;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Eating;

public class FoodModFragment extends BaseFragment {

    private TextView mTextTitle;
    private TextView mText;
    private ImageView mImage;
    private View mDetailView;
    private TextView mProteins;
    private TextView mFats;
    private TextView mCarbs;
    private TextView mWater;

    public FoodModFragment(MainActivity owner) {
        super(owner);
    }

    @Override
    public View onCreateView() {
        View main = View.inflate(getOwner(), R.layout.fragment_mod_food, null);

        main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FoodEatingDialog dialog = new FoodEatingDialog(getOwner());
                dialog.show();
            }
        });
        mTextTitle = (TextView) main.findViewById(R.id.textTitle);
        mText = (TextView) main.findViewById(R.id.textBottom);
        mImage = (ImageView) main.findViewById(R.id.image_icon);
        mDetailView = main.findViewById(R.id.nutrition_table);
        mProteins = (TextView) main.findViewById(R.id.proteins);
        mFats = (TextView) main.findViewById(R.id.fats);
        mCarbs = (TextView) main.findViewById(R.id.carbs);
        mWater = (TextView) main.findViewById(R.id.water);

        ((TextView) main.findViewById(R.id.textTitle)).setTypeface(Fonts.getMuriadProRegular());        

        return main;
    }

    @Override
    protected void updateDataImpl() {
        // Holds the eating value of each record that has real food; the set collapses duplicates,
        // so its size counts distinct eatings.
        Set<Object> eatings = new HashSet<Object>();
        // One slot per eating index; DishRecord.getDish may leave a slot null, and the summing
        // loop skips such slots.
        DishRecord[] dishRecords = new DishRecord[Eating.getCount()];
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < Eating.getCount(); i++) {
            dishRecords[i] = DishRecord.getDish(i, calendar);
        }

        float proteins = 0.0f;
        float fats = 0.0f;
        float carbs = 0.0f;
        float water = 0.0f;
        int energy = 0;
        int foodCount = 0;
        for (int i = 0; i < Eating.getCount(); i++) {
            if (dishRecords[i] != null) {
                energy += dishRecords[i].getEnergy(true);
                proteins += dishRecords[i].getProtein(true);
                fats += dishRecords[i].getFat(true);
                carbs += dishRecords[i].getCarbohydrate(true);
                water += dishRecords[i].getWater(true);
                // Two different counts are taken: getRealFoodCount feeds the eating set used in
                // the title, while getFoodCount feeds foodCount, which only picks which layout is
                // shown.
                if (dishRecords[i].getRealFoodCount() > 0) {
                    eatings.add(dishRecords[i].getEating());
                }
                if (dishRecords[i].getFoodCount() > 0) {
                    foodCount++;
                }
            }
        }
        if (foodCount > 0) {
            mDetailView.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.GONE);

            // The denominator is never below 5: three eatings give the arguments 3 and 5, six
            // eatings give 6 and 6.
            int maxEating = Math.max(eatings.size(), 5);
            mTextTitle.setText(getOwner().getString(
                    R.string.food_percent, eatings.size(), maxEating));

            mProteins.setText(getOwner().getString(
                    R.string.food_text_protein_value, proteins));
            mFats.setText(getOwner().getString(R.string.food_text_fat_value,
                    fats));
            mCarbs.setText(getOwner().getString(
                    R.string.food_text_carbohydrate_value, carbs));
            mWater.setText(getOwner().getString(
                    R.string.food_text_water_value, water));

            // The norm is read for the same calendar day that the records were fetched for.
            int norm = History.getInstance().getNormEnergy(calendar).getValue();
            String value2 = energy + " / " + norm + " "
                    + getOwner().getString(R.string.text_kkal);

            mText.setText(value2);

            // Turns red only when energy strictly exceeds the norm: 2100 against 2000 is red, 2000
            // against 2000 stays black.
            if (norm < energy) {
                mText.setTextColor(Color.RED);
            } else {
                mText.setTextColor(Color.BLACK);
            }
        } else {
            // No record has foods, so the table is swapped for the icon and prompt; the colour is
            // reset because an earlier update may have left it red.
            mDetailView.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);

            mTextTitle.setText(getOwner().getString(R.string.food));

            String value2 = getOwner().getString(R.string.click_to_enter_eat);
            mText.setText(value2);
            mText.setTextColor(Color.BLACK);
        }
    }

}
