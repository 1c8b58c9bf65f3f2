/*
 * List row that shows one mood's name and picture, with a check image marking the selected row.
 */
package ru.ellenor.caloriecounter.mood;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Mood;

public class MoodViewMood extends LinearLayout {
    private TextView mName;
    private ImageView mImageSelect;
    private ImageView mImagePicture;

    private boolean mSelected = false;

    public MoodViewMood(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoodViewMood(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        mName = (TextView) findViewById(R.id.text_name);
        mImageSelect = (ImageView) findViewById(R.id.image_select);
        mImagePicture = (ImageView) findViewById(R.id.image_picture);
    }

    /**
     * Clears the check mark on every bind, so a reused row never keeps another mood's selection.
     */
    public void setMood(final Mood mood) {
        mName.setText(mood.getName());
        setSelected(false);
        mImagePicture.setImageResource(mood.getImageId(getContext()));
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        if (selected) {
            mImageSelect.setImageResource(R.drawable.check);
        } else {
            mImageSelect.setImageDrawable(null);
        }
    }
}
