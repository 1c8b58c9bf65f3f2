/*
 * Check-box row for picking favorite dish records, backed by a FavDishItem whose checked flag
 * follows the box. Every check change is written into the current FavDishItem and then forwarded
 * to the optional listener. The selection can therefore be read from the items afterwards without
 * asking the views.
 */
package ru.ellenor.caloriecounter.food;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecordItem;

public class FoodViewDishItemFav extends FrameLayout {

    /**
     * Pairs a record with its selection state; within this file checked is written only by the
     * row's check box listener.
     */
    public static class FavDishItem {
        public DishRecordItem item;
        boolean checked;
    }

    private FavDishItem mData;

    // * Contents
    private CheckBox mCheck;

    private CompoundButton.OnCheckedChangeListener mListener;

    public FoodViewDishItemFav(Context _context) {
        super(_context);

        inflateView(_context);
    }

    public FoodViewDishItemFav(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);

        inflateView(_context);
    }

    private void inflateView(Context _context) {

        View root = View.inflate(_context, R.layout.food_view_dishitem_fav, null);

        mCheck = root.findViewById(R.id.check);
        // This listener writes into mData without a null check, so setData must come before the
        // box changes, including changes made through setChecked.
        mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mData.checked = isChecked;
                if (mListener != null)
                    mListener.onCheckedChanged(buttonView, isChecked);
            }
        });

        addView(root);

        updateData();
    }

    /**
     * Setting the check state fires the change listener when the value differs, which forwards a
     * change to mListener whenever a view is bound to an item with a different flag. The record's
     * food must be non-null for its name. With null data the text is cleared but the check state
     * is kept.
     */
    private void updateData() {
        if (mData != null) {
            mCheck.setText(mData.item.getFood().getName());
            mCheck.setChecked(mData.checked);
        } else {
            mCheck.setText("");
        }

        if (isInEditMode()) {
            mCheck.setText("Text");
        }
    }

    public void setListener(CompoundButton.OnCheckedChangeListener _listener) {
        mListener = _listener;
    }

    public void setData(FavDishItem _data) {
        mData = _data;
        updateData();
    }

    public void setChecked(boolean _checked) {
        mCheck.setChecked(_checked);
    }

    public boolean isChecked() {
        return mCheck.isChecked();
    }
}
