/*
 * Hosts the shop screen as a ShopView and routes back presses into it. onLeftButtonClick first
 * lets the ShopView handle back itself. Only when it does not, the fragment pops one extra
 * fragment if it was opened from a tip, then runs the normal back. setInitialOffer uses mShopView,
 * so onCreateView must have run first.
 */
package ru.ellenor.caloriecounter.shop;

import android.view.View;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.Utils;

public class ShopMwFragment extends BaseMwFragment {
	/**
	 * Set through setStartedFromTip; when true, leaving the shop pops one extra fragment before
	 * the normal back action.
	 */
	boolean mStartedFromTip;

	public ShopMwFragment(final MainActivity owner) {
		super(owner);
	}

	ShopView mShopView;

	@Override
	protected void updateDataImpl() {
	}

	@Override
	protected View	onCreateView() {
		mShopView = new ShopView(getOwner());
		return mShopView;
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.menu_shop);
	}

	@Override
	public void onLeftButtonClick() {
		// doBack returning true means the ShopView consumed the back press internally, so nothing
		// else happens.
		if (!(getView() instanceof ShopView) || !((ShopView)getView()).doBack()) {
			if (mStartedFromTip)
				getOwner().popFragment();
			super.onLeftButtonClick();
		}
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "Shop");
	}

	public void setInitialOffer(int offerId) {
		// Throws if called before onCreateView, because mShopView is only assigned there.
		mShopView.setInitialOffer(offerId);
	}

	public void setStartedFromTip(boolean started) {
		mStartedFromTip = started;
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
}
