/*
 * Shows a tip screen whose text comes either from a preset string or from a randomly chosen Tip,
 * with a purchase button that opens the shop on the tip's item. generate picks the tip and calls
 * updateData, which shows its text and makes the purchase button visible only when the tip's
 * getFor is 10. setTipText may be called before the view exists: the text is kept and applied in
 * onCreateView. Pressing OK closes the screen.
 */
package ru.ellenor.caloriecounter.tips;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.Tip;
import ru.ellenor.caloriecounter.shop.ShopMwFragment;
import ru.ellenor.caloriecounter.utils.Utils;

public class TipsMwFragment extends BaseMwFragment {

	private View mView;
	private TextView mTextTip;
	/**
	 * Set only by generate; while it is null, updateDataImpl leaves the text and the button as
	 * they are.
	 */
	private Tip mTip;
	/**
	 * Kept so onCreateView can apply text supplied before the view was created.
	 */
	private String mDefaultTipText;
	private Button mPurchaseButton;

	public TipsMwFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		mView = View.inflate(getOwner(), R.layout.tips_mw_fragment, null);

		Button okButton = (Button) mView.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TipsMwFragment.this.getOwner().popFragment();

			}
		});

		mPurchaseButton = (Button) mView.findViewById(R.id.button_purchase);
		mPurchaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getOwner().popFragment();
				// The fragment returned by showFragment is cast to the shop screen so the tip's
				// item can be passed on as its initial offer.
				ShopMwFragment fragment = (ShopMwFragment) getOwner()
						.showFragment(ShopMwFragment.class);
				fragment.setInitialOffer(mTip.getItem());

			}
		});

		mTextTip = (TextView) mView.findViewById(R.id.text_tip);

		if (mDefaultTipText != null) {
			mTextTip.setText(mDefaultTipText);
		}

		return mView;
	}

	@Override
	protected void updateDataImpl() {
		if (mTip != null) {
			mTextTip.setText(mTip.getText());

			if (mPurchaseButton != null)
				mPurchaseButton
						.setVisibility(mTip.getFor() == 10 ? View.VISIBLE
								: View.GONE);
		}

		ImageView img = (ImageView) mView.findViewById(R.id.girl_image);
		Level.updateGirlImage(getOwner(), img);
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.tips_caption);
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	public void generate(boolean mSubscribedFlag) {
		boolean premium = false;
		if (mSubscribedFlag) {
			// (int)(Math.random() * 4) is 0, 1, 2 or 3 with equal chance, so a subscribed user
			// gets the value 10 about one time in four; without a subscription it is always 0.
			if ((int) (Math.random() * 4) == 0)
				premium = true;
		}

		mTip = Configuration.getInstance().getRandomTip(
				premium ? 10 : 0);
		updateData();

	}

	public void setTipText(String default_text) {
		mDefaultTipText = default_text;
		// If the view already exists, the text is shown at once as well.
		if (mTextTip != null)
			mTextTip.setText(default_text);
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "Tip");
	}

}
