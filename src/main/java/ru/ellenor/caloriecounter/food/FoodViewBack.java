/*
 * Row view with a single icon, recolored with bg_detail once its layout has been inflated. inflate
 * casts the root of food_view_back, so that layout's root element must be this class.
 */
package ru.ellenor.caloriecounter.food;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;

public class FoodViewBack extends RelativeLayout {

    public static FoodViewBack inflate(Context context) {
        return (FoodViewBack)View.inflate(context, R.layout.food_view_back, null);
    }

    public FoodViewBack(Context context) {
        super(context);
    }

    public FoodViewBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        ImageView icon = findViewById(R.id.imageView);
        icon.setImageDrawable(TintedDrawable.getTintedDrawable(
                getContext(), icon.getDrawable(), R.color.bg_detail));
    }
}
