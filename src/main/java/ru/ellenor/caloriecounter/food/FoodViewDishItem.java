/*
 * List row that shows either one dish record or a day total. A record shows name with weight and
 * unit, energy and a health icon, with planned entries in another color; a total shows protein,
 * fat, carbohydrate and energy in bold, with planned figures when present. setData stores the
 * object and redraws, while setTimestamp only stores the date handed to the details dialog. A
 * horizontal swipe asks the listener to remove the row and a tap on a record with food opens
 * FoodDetailsDialog, so setListener must be called before the user can touch the row.
 */
package ru.ellenor.caloriecounter.food;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.utils.GestureListener;
import ru.ellenor.caloriecounter.utils.SwipeListener;
import ru.ellenor.caloriecounter.utils.TouchListener;
import ru.ellenor.caloriecounter.utils.Utils;

public class FoodViewDishItem extends FrameLayout {

    /**
     * Created only outside the layout editor, so in edit mode the row has no touch handling.
     */
    private GestureDetector mGestureDetector;

    private FoodViewDishItemListener mListener;

    // * Contents
    private Object mData;
    /**
     * Passed to FoodDetailsDialog on tap; it plays no part in what the row displays.
     */
    private Date   mTimestamp;

    private TextView mTextName;
    private TextView mTextKkal;
    private ImageView mImage;

    public FoodViewDishItem(Context _context) {
        super(_context);

        inflateView(_context);
    }

    public FoodViewDishItem(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);

        inflateView(_context);
    }

    private void inflateView(Context _context) {
        // * Create gesture detector
        if (!isInEditMode()) {
            // Both horizontal swipe directions remove the row and vertical swipes do nothing;
            // mListener is called without a null check.
            mGestureDetector = new GestureDetector(getContext(), new GestureListener(new SwipeListener() {
                @Override
                public void onRightToLeft() {
                    mListener.actionRemove(FoodViewDishItem.this);
                }

                @Override
                public void onLeftToRight() {
                    mListener.actionRemove(FoodViewDishItem.this);
                }

                @Override
                public void onTopToBottom() {

                }

                @Override
                public void onBottomToTop() {

                }
            }, new TouchListener() {
                @Override
                public void onTouch() {
                    // The exact class must match, so subclasses of DishRecordItem, totals and
                    // records without food open no dialog.
                    if (mData == null || mData.getClass() != DishRecordItem.class
                       || ((DishRecordItem) mData).getFood() == null)
                        return;

                    DishRecordItem item = (DishRecordItem)mData;

                    // * Show details
                    FoodDetailsDialog details = new FoodDetailsDialog(getContext());
                    details.setDishItem(FoodViewDishItem.this, mTimestamp);
                    details.setListener(mListener);
                    details.show();
                }
            }));

            // Returning true claims the gesture from its first down event, so the detector also
            // receives the move and up events it needs to tell a swipe from a tap.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mGestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }

        // The layout is inflated into a separate root and added as this frame's only child.
        View root = View.inflate(_context, R.layout.food_view_dishitem, null);

        mTextName = root.findViewById(R.id.text_name);
        mTextKkal = root.findViewById(R.id.text_kkal);
        mImage = root.findViewById(R.id.food_image);

        addView(root);

        // Draws the empty state, or placeholder text in the editor, before any data is set.
        updateData();
    }

    public void setListener(FoodViewDishItemListener _listener) {
        mListener = _listener;
    }

    private void updateData() {
        String name, kkal;
        if (mData != null) {
            // The record branch sets typeface, image visibility and text color on every call
            // because the total branch makes them bold and hides the image, and the same view can
            // later be given a record.
            if (mData.getClass() == DishRecordItem.class) {
                DishRecordItem item = (DishRecordItem) mData;
                if (item.getFood() != null) {
                    name = item.getFood().getName();
                    // Name, weight and unit are joined with single spaces; a record without food
                    // shows no name but still shows its energy.
                    name = name + " " + item.getWeight() + " " + item.getFood().getUnit();
                } else {
                    name = "";
                }
                kkal = getContext().getString(R.string.training_text_vtr_kkal,
                        item.getEnergy());

                mImage.setVisibility(View.VISIBLE);
                if (item.getFood() != null) {
                    mImage.setImageResource(Utils.getHealthResource(
                            item.getFood().getHealth()));
                } else {
                    mImage.setImageBitmap(null);
                }

                // A width of 0 with weight 1 lets the energy text take the remaining width inside
                // a LinearLayout parent.
                mTextKkal.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                mTextName.setText(name);
                mTextKkal.setText(kkal);

                mTextName.setTypeface(null, Typeface.NORMAL);
                mTextKkal.setTypeface(null, Typeface.NORMAL);
                // Planned records use text_planned and all others the normal text color.
                int color = item.isPlanned() ? R.color.text_planned : R.color.text;
                color = getContext().getResources().getColor(color);
                mTextName.setTextColor(color);
                mTextKkal.setTextColor(color);
            } else if (mData.getClass() == FoodMwFragment.DishItemTotal.class) {
                FoodMwFragment.DishItemTotal total = (FoodMwFragment.DishItemTotal) mData;

                // With planned data the name line shows actual and planned protein, fat and
                // carbohydrate together.
                if (total.hasPlanned) {
                    name = getContext().getString(R.string.pfc_planned_info,
                            total.mProtein, total.mFat, total.mCarb,
                            total.mPlannedProtein, total.mPlannedFat, total.mPlannedCarb);
                } else {
                    name = getContext().getString(R.string.pfc_info,
                            total.mProtein, total.mFat, total.mCarb);
                }

                if (total.hasPlanned) {
                    // Energies are cast to int, dropping the fraction, so 1234.9 shows as 1234.
                    kkal = getContext().getString(R.string.kkal_planned_info,
                            (int)total.mEnergy, (int)total.mPlannedEnergy);
                } else {
                    kkal = getContext().getString(R.string.training_text_vtr_kkal,
                            (int)total.mEnergy);
                }

                mTextName.setText(name);
                mTextKkal.setText(kkal);

                mTextName.setTypeface(null, Typeface.BOLD);
                mTextKkal.setTypeface(null, Typeface.BOLD);

                mImage.setVisibility(View.INVISIBLE);
                mImage.setImageBitmap(null);

                mTextName.setTextColor(getContext().getResources().getColor(R.color.text));
                mTextKkal.setTextColor(getContext().getResources().getColor(R.color.text));
            } else {
                mTextName.setText("");
                mTextKkal.setText("");

                mImage.setImageBitmap(null);
            }
        } else {
            mTextName.setText("");
            mTextKkal.setText("");

            mImage.setImageBitmap(null);
        }

        // Placeholder text for the layout editor, applied after the branches so it always wins
        // there.
        if (isInEditMode()) {
            mTextName.setText("Text");
            mTextKkal.setText("100");
        }
    }

    /**
     * Redraws at once; a DishRecordItem or a FoodMwFragment.DishItemTotal is shown, and any other
     * object leaves the row blank.
     */
    public void setData(Object _data) {
        mData = _data;
        updateData();
    }

    public Object getData() {
        return mData;
    }

    /**
     * Does not redraw, because the date is only read when the details dialog opens.
     */
    public void setTimestamp(Date _timestamp) {
        mTimestamp = _timestamp;
    }

}
