/*
 * Shows one chosen food and lets the user set how much was eaten. The name is coloured by its
 * health class, and tapping it explains that class; composition and nutrient values follow. Two
 * weight editors, one with rough portion buttons and one with exact grams, sit stacked in the same
 * frame. This class is their FoodMwFragmentFoodWeightListener: a mode switch stores
 * "isFoodExactly" in settings and re-runs updateData, which shows one editor and hides the other.
 * setDishItem and setFoodAddListener pass the same item and listener to both editors, so either
 * mode edits and reports the same object.
 */
package ru.ellenor.caloriecounter.food;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.help.HelpItem;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class FoodMwFragmentFood extends BaseMwFragment implements FoodMwFragmentFoodWeightListener {

    private TextView mName;
    private TextView mSostav;
    private TextView mProteinValue;
    private TextView mFatValue;
    private TextView mCarbohydrateValue;
    private TextView mEnergyValue;
    private TextView mWaterValue;

    /**
     * The item being edited, shared by reference with both weight editors; it stays null until
     * setDishItem is called.
     */
    private DishRecordItem mItem;

    private FoodMwFragmentFoodWeightRough mFragmentWeightRough;
    private FoodMwFragmentFoodWeightExactly mFragmentWeightExactly;

    private View mWaterLayout;
    private String mHealthText;
    private String mHealthTitle;

    public FoodMwFragmentFood(MainActivity owner) {
        super(owner);

        // The editors are built and wired to this listener in the constructor, so setDishItem and
        // setFoodAddListener can reach them before this fragment's view exists.
        mFragmentWeightRough = new FoodMwFragmentFoodWeightRough(owner);
        mFragmentWeightRough.setListener(this);

        mFragmentWeightExactly = new FoodMwFragmentFoodWeightExactly(owner);
        mFragmentWeightExactly.setListener(this);
    }

    @Override
    public View onCreateView() {
        View main = View.inflate(getOwner(), R.layout.food_mw_fragment_food, null);
        mName = (TextView) main.findViewById(R.id.text_name);
        mSostav = (TextView) main.findViewById(R.id.text_sostav);
        mProteinValue = (TextView) main.findViewById(R.id.text_protein_value);
        mFatValue = (TextView) main.findViewById(R.id.text_fat_value);
        mCarbohydrateValue = (TextView) main.findViewById(R.id.text_carbohydrate_value);
        mEnergyValue = (TextView) main.findViewById(R.id.text_energy_value);
        mWaterValue = (TextView) main.findViewById(R.id.text_water_value);
        mWaterLayout = main.findViewById(R.id.waterLayout);
        
        FrameLayout container = (FrameLayout) main.findViewById(R.id.food_weight_frame);
        // Both editor views overlap in one frame; updateDataImpl keeps exactly one visible.
        container.addView(mFragmentWeightRough.getView());
        container.addView(mFragmentWeightExactly.getView());
        
        return main;
    }

    @Override
    public int getLeftButton() {
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton() {
        return RIGHT_BUTTON_HELP;
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.food_caption_select_food);
    }

    @Override
    public void switchToExactly() {
        // The chosen mode is stored in settings, so it is kept for later uses of this screen;
        // updateData then swaps which editor is visible.
        SettingsRecord.setBoolValue("isFoodExactly", true);
        updateData();
    }

    @Override
    public void switchToRough() {
        SettingsRecord.setBoolValue("isFoodExactly", false);
        updateData();
    }

    /**
     * The same item goes to both editors, so the weight set in either mode lands on one object;
     * this screen is then refreshed with the new food.
     */
    public void setDishItem(DishRecordItem item) {
        mItem = item;
        mFragmentWeightRough.setDishItem(mItem);
        mFragmentWeightExactly.setDishItem(mItem);
        updateData();
    }

    @Override
    public HelpDialog.Help[] getHelps() {
        // A single help entry, pointed at the rough-portion view.
        return new HelpDialog.Help[] {
                new HelpDialog.Help(HelpItem.FoodPortion, mFragmentWeightRough.getView()),
        };
    }

    @Override
    protected void showStartHelp() {
        // "start_portion_help_shown" counts the entries already shown, and each call shows at most
        // the next one. With one entry, index 0 shows helps[0] and stores 1; from then on 1 >=
        // length returns early.
        HelpDialog.Help[] helps = getHelps();
        int index = SettingsRecord.getIntValue("start_portion_help_shown", 0);
        if (index >= helps.length) {
            return;
        }
        HelpDialog.Help[] helpsToShow = new HelpDialog.Help[] {helps[index]};
        // The counter advances only when showHelp reports true, so a help that was not shown is
        // offered again on the next call.
        if (!getOwner().showHelp(helpsToShow, 0, false)) {
            return;
        }
        SettingsRecord.setIntValue("start_portion_help_shown", index + 1);
    }

    @Override
    protected void updateDataImpl() {
        showStartHelpDelayed();
        // With no item, every text is cleared and the water row is hidden; the editor visibility
        // below is still applied.
        if (mItem == null) {
            mName.setText("");
            mSostav.setText("");
            mProteinValue.setText("");
            mFatValue.setText("");
            mCarbohydrateValue.setText("");
            mEnergyValue.setText("");
            mWaterLayout.setVisibility(View.GONE);
        } else {
            Resources res = getOwner().getResources();
            mName.setText(mItem.getFood().getName());
            int colorRes;
            // A health of 1 means medium and 2 means bad; any other value, including 0, falls
            // through to good. The title and text are kept in fields so the click listener can
            // read them.
            switch (mItem.getFood().getHealth()) {
                case 1:
                    colorRes = R.color.food_medium;
                    mHealthText = getOwner().getString(R.string.medium_health_text);
                    mHealthTitle = getOwner().getString(R.string.medium_health);                    
                    break;
                case 2:
                    colorRes = R.color.food_bad;
                    mHealthText = getOwner().getString(R.string.bad_health_text);
                    mHealthTitle = getOwner().getString(R.string.bad_health);                    
                    break;
                default:
                    colorRes = R.color.food_good;
                    mHealthText = getOwner().getString(R.string.good_health_text);
                    mHealthTitle = getOwner().getString(R.string.good_health);                    
                    break;
            }
            mName.setTextColor(getOwner().getResources().getColor(colorRes));
            
            // The listener reads mHealthTitle and mHealthText when clicked, so it always shows the
            // class of the item from the latest refresh.
            mName.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    NotifyDialog dlg = new NotifyDialog(getOwner());
                    dlg.setTitle(mHealthTitle);
                    dlg.setText(mHealthText);
                    dlg.show();
                }
            });
            
            mSostav.setText(res.getString(R.string.food_text_sostav,
                    mItem.getFood().getIn(),
                    mItem.getFood().getUnit()));
            mProteinValue.setText(res.getString(R.string.food_text_protein_value,
                    mItem.getFood().getProtein()));
            mFatValue.setText(res.getString(R.string.food_text_fat_value,
                    mItem.getFood().getFat()));
            mCarbohydrateValue.setText(res.getString(R.string.food_text_carbohydrate_value,
                    mItem.getFood().getCarbohydrate()));
            mEnergyValue
                    .setText(res.getString(R.string.food_text_energy_value, (int) mItem.getFood().getEnergy()));
            // The water row appears only when the food's water is nonzero.
            if (mItem.getFood().getWater() == 0) {
                mWaterLayout.setVisibility(View.GONE);
            } else {
                mWaterLayout.setVisibility(View.VISIBLE);
                mWaterValue.setText(res.getString(R.string.food_text_water_value,
                        mItem.getFood().getWater()));
            }
        }

        // Exact mode is the default until the user picks rough. INVISIBLE, unlike GONE, still
        // reserves layout space for the hidden editor inside the frame.
        boolean isExactly = SettingsRecord.getBoolValue("isFoodExactly", true);
        if (isExactly) {
            mFragmentWeightRough.getView().setVisibility(View.INVISIBLE);
            mFragmentWeightExactly.getView().setVisibility(View.VISIBLE);
        } else {
            mFragmentWeightRough.getView().setVisibility(View.VISIBLE);
            mFragmentWeightExactly.getView().setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Both editors get the listener, because either one may finish the selection.
     */
    public void setFoodAddListener(FoodAddListener listener) {
        mFragmentWeightRough.setFoodAddListener(listener);
        mFragmentWeightExactly.setFoodAddListener(listener);
    }

    @Override
    public void onOpen() {
        Utils.trackScreen(getOwner(), "FoodFood");
    }
}
