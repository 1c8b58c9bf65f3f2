/*
 * A dialog for choosing one of six meals of the current day. A single click handler maps each text
 * row's id to a meal index from 0 to 5. It loads today's DishRecord for that meal, or creates a
 * new one stamped with the current time, and opens FoodMwFragment with it. updateMarkers runs once
 * at construction and marks each meal with a check icon when it already has real food, or a camera
 * icon when it holds only a photo.
 */
package ru.ellenor.caloriecounter.food;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Eating;

public class FoodEatingDialog extends Dialog {

    /**
     * The three id arrays run in parallel, in the same meal order as the indexes the click handler
     * assigns.
     */
    private int textIds[] = {
            R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6
    };
    private int doneIds[] = {
            R.id.breakfastDone, R.id.brunchDone, R.id.lunchDone, R.id.aftSnackDone, R.id.dinnerDone, R.id.otherDone
    };
    private int photoIds[] = {
            R.id.breakfastPhoto, R.id.brunchPhoto, R.id.lunchPhoto, R.id.aftSnackPhoto, R.id.dinnerPhoto, R.id.otherPhoto
    };

    private MainActivity mOwner;

    public FoodEatingDialog(MainActivity contextActivity) {
        super(contextActivity, R.style.DialogTheme);

        mOwner = contextActivity;

        setContentView(R.layout.dialog_eat_select);

        View.OnClickListener cl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts at 0 so that text1 (the first meal), and any unmatched id, selects meal
                // index 0.
                int eatingId = 0;
                if (v.getId() == R.id.text1) {
                    // завтрак
                } else if (v.getId() == R.id.text2) {
                    // 2 завтрак
                    eatingId = 1;
                } else if (v.getId() == R.id.text3) {
                    // обед
                    eatingId = 2;
                } else if (v.getId() == R.id.text4) {
                    // полдник
                    eatingId = 3;
                } else if (v.getId() == R.id.text5) {
                    // ужин
                    eatingId = 4;
                } else if (v.getId() == R.id.text6) {
                    // другое
                    eatingId = 5;
                }

                Calendar cal = Calendar.getInstance();

                // Today's existing record for the meal is reused, so the fragment edits it instead
                // of creating a duplicate.
                DishRecord dr = DishRecord.getDish(eatingId, cal);
                if (dr == null) {
                    dr = new DishRecord();
                    dr.setTimestamp(cal.getTime());
                    dr.setEating(eatingId);
                }

                // The cast relies on showFragment returning the shown instance of the requested
                // class.
                FoodMwFragment fragment = (FoodMwFragment) mOwner.showFragment(FoodMwFragment.class);
                fragment.setDish(dr);

                FoodEatingDialog.this.dismiss();
            }
        };

        for (int i = 0; i < textIds.length; ++i) {
            findViewById(textIds[i]).setOnClickListener(cl);
        }

        updateMarkers();
    }

    private void updateMarkers() {

        Calendar cal = Calendar.getInstance();

        // прочитаем из дневника, что чего уже поели
        DishRecord[] dishs = new DishRecord[Eating.getCount()];
        // The loop index i serves as both the meal index for the DishRecord lookup and the
        // position in doneIds and photoIds.
        for (int i = 0; i < Eating.getCount(); ++i) {
            DishRecord dr = DishRecord.getDish(i, cal);
            dishs[i] = dr;

            ImageView iDone = (ImageView) findViewById(doneIds[i]);
            ImageView iPhoto = (ImageView) findViewById(photoIds[i]);

            iDone.setImageDrawable(TintedDrawable.getTintedDrawable(getContext(),
                    getContext().getResources().getDrawable(R.drawable.mask_icon_check),
                    R.color.text_negative));
            iPhoto.setImageDrawable(TintedDrawable.getTintedDrawable(getContext(),
                    getContext().getResources().getDrawable(R.drawable.mask_icon_camera),
                    R.color.text_negative));

            // и покажем это
            iDone.setVisibility(View.INVISIBLE);
            // The check icon is made INVISIBLE so it keeps its space, while the camera icon is
            // removed with GONE. A meal with no record shows neither.
            iPhoto.setVisibility(View.GONE);
            if (dishs[i] != null) {
                // Real food takes priority over a photo. The camera icon appears only when there
                // is no real food and a photo exists, and then the check icon is removed so the
                // camera takes its place.
                if (dishs[i].getRealFoodCount() != 0)
                    iDone.setVisibility(View.VISIBLE);
                else if (dishs[i].getPhoto() != null) {
                    iDone.setVisibility(View.GONE);
                    iPhoto.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
