/*
 * Shows six start-up tips one at a time in a single text view, then closes itself through the
 * owner's popFragment. The skip button closes it at once, and the next button moves to the
 * following tip or closes it after the last one. The tip index is a field of the fragment, not of
 * the view, so onCreateView and the next handler share it.
 */
package ru.ellenor.caloriecounter.start;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;

public class StartTipMwFragment extends BaseMwFragment {
	
	private TextView mTextTip;
	private ImageView mImageLogo;
	
	/**
	 * The array order is the display order, and its length is the bound that the next handler
	 * checks.
	 */
	private int[] mTipIds = {
			R.string.start_tip_1,
			R.string.start_tip_2,
			R.string.start_tip_3,
			R.string.start_tip_4,
			R.string.start_tip_5,
			R.string.start_tip_6
	};
	
	/**
	 * Index into mTipIds of the tip on screen; it starts at the first tip and is only ever
	 * increased.
	 */
	private int mCurrentTip = 0;
	
	public StartTipMwFragment(MainActivity owner) {
		super(owner);
	}
	
	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.start_tip_mw_fragment,
				null);
		mImageLogo = (ImageView)v.findViewById(R.id.imageView1);
		
		mTextTip = (TextView)v.findViewById(R.id.text_tip);
		// The view opens at the current index rather than always at the first tip.
		mTextTip.setText(getOwner().getString(mTipIds[mCurrentTip]));
		
		Button button = (Button) v.findViewById(R.id.button_skip);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(
					final View v) {
				
				getOwner().popFragment();
			}

		});
		
		button = (Button) v.findViewById(R.id.button_next);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(
					final View v) {
				
				// The index is increased before the bounds check: pressing next on index 5 gives
				// 6, which fails 6 < 6, so the fragment pops instead of reading past the array.
				mCurrentTip++;
				
				if (mCurrentTip < mTipIds.length) {
					
					mTextTip.setText(getOwner().getString(mTipIds[mCurrentTip]));
				} else {
					
					getOwner().popFragment();
				}
			}

		});

		return v;
	}

	@Override
	public String getCaption() {
		
		return getOwner().getString(R.string.start_caption);
	}

	@Override
	protected void updateDataImpl() {
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_NO;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

}
