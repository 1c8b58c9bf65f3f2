/*
 * A button that adds one offer to the shared basket or removes it, and whose label shows whether
 * that offer is in the basket. The label is refreshed when an offer id is set, when the window
 * becomes visible, and on each basket change notification. The listener is registered only while
 * the window is visible, so a hidden button receives no updates.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;

public class BasketButton extends Button implements View.OnClickListener {

	/**
	 * Taken from the application singleton at construction, so every basket view works on the same
	 * basket state.
	 */
	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private String offerId;
	private BasketService.OnBasketStateChangedListener onBasketStateChangedListener;

	
	public BasketButton(Context context) {
		super(context);
		init();
	}
	
	public BasketButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BasketButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		onBasketStateChangedListener = new BasketStateChangedHandler();
		setOnClickListener(this);
	}	
	
	public void setOfferId(String offerId) {
		this.offerId = offerId;
		update();		
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			update();
			// update runs before registering so that changes made while the button was hidden
			// still show.
			basketService.addOnBasketStateChangedListener(onBasketStateChangedListener);			
		} else {
			basketService.removeOnBasketStateChangedListener(onBasketStateChangedListener);
		}		
	}

	private void update() {
		if (basketService.isInBasket(offerId)) {
			setText(getContext().getString(R.string.in_basket));
		} else {
			setText(getContext().getString(R.string.to_basket));
		}
	}
		
	@Override
	public void onClick(View v) {
		// Only the basket changes here; the label follows through the listener, because
		// addOrRemoveOffer notifies listeners after saving.
		basketService.addOrRemoveOffer(offerId);		
	}

	private class BasketStateChangedHandler implements BasketService.OnBasketStateChangedListener{

		@Override
		public void onBasketStateChanged() {
			update();
		}
		
	}

}
