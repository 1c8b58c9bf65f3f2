/*
 * A purchase screen shown inside the main activity. Its one button pops this screen off the owner
 * and then calls the PurchaseListener set through setPurchaseListener, if any. It has no data to
 * refresh, and it asks for a back button on the left and none on the right.
 */
package ru.ellenor.caloriecounter;

import android.view.View;
import android.widget.Button;

public class ExpMwFragment extends BaseMwFragment {

	public ExpMwFragment(MainActivity owner) {
		super(owner);
	}

	PurchaseListener mListener;

	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.expensive_mw_fragment, null);

		Button button;
		button = (Button) v.findViewById(R.id.button_purchase_play);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screen is removed first and the listener runs afterwards. With no listener
				// set, the click only closes the screen.
				getOwner().popFragment();
				if (mListener != null)
					mListener.onPurchase();
			}
		});

		return v;
	}

	@Override
	protected void updateDataImpl() {
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.purchase_caption);
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	public void setPurchaseListener(PurchaseListener listener) {
		mListener = listener;
	}

}
