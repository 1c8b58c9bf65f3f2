/*
 * Row view showing either a category name or the favorites label beside an icon tinted with
 * bg_detail. The views are looked up in onFinishInflate, so instances should come from layout
 * inflation. If one is built directly through a constructor, mName stays null and setCategory or
 * setFavorites would fail.
 */
package ru.ellenor.caloriecounter.food;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.model.FoodCategory;

public class FoodViewCategory extends RelativeLayout {

    public static FoodViewCategory inflate(Context context) {
        return (FoodViewCategory)View.inflate(context, R.layout.food_view_category, null);
    }
    private TextView mName;

    public FoodViewCategory(Context context) {
        super(context);
    }

    public FoodViewCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mName = findViewById(R.id.name_text);

        ImageView icon = findViewById(R.id.imageView);
        icon.setImageDrawable(TintedDrawable.getTintedDrawable(
                getContext(), icon.getDrawable(), R.color.bg_detail));
    }

    /**
     * Only the name is shown; the category object itself is not kept.
     */
    public void setCategory(FoodCategory _category) {
        mName.setText(_category.getName());
    }

    public void setFavorites() {
        mName.setText(R.string.food_text_favorites);
    }
}
