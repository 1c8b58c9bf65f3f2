/*
 * An order button for one offer's screen. While auto-hide is on, it is shown only when the offer
 * is in the basket and the order total has reached the minimum. A click passes the whole order to
 * ShopUtils.proceedWithOrder. Visibility is refreshed on setOfferId, when the window becomes
 * visible, and on basket notifications while visible.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.shop.utils.ShopUtils;
import ru.ellenor.caloriecounter.utils.Utils;

public class BasketRegisterButton extends Button implements View.OnClickListener {

	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private BasketService.OnBasketStateChangedListener onBasketStateChangedListener;
	private String offerId;
	private boolean autoHideEnabled;

	public BasketRegisterButton(Context context) {
		super(context);
		init();
	}
	
	public BasketRegisterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BasketRegisterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		autoHideEnabled = true;
		onBasketStateChangedListener = new BasketStateChangedHandler();
		setOnClickListener(this);
	}
	
	/**
	 * The flag is passed to Utils.setVisibility. Once auto-hide is off, update no longer changes
	 * the visibility.
	 */
	public void setAutoHideEnabled(boolean autoHideEnabled) {
		this.autoHideEnabled = autoHideEnabled;
		Utils.setVisibility(autoHideEnabled, this);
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
			basketService.addOnBasketStateChangedListener(onBasketStateChangedListener);			
		} else {
			basketService.removeOnBasketStateChangedListener(onBasketStateChangedListener);
		}		
	}
	
	private void update() {
		if (autoHideEnabled) {
			// hidden while the order total is below the minimum order sum
			boolean isInBasket = basketService.isInBasket(offerId);
			// The expression gives false when the offer is not in the basket, false when it is in
			// the basket with a total below 1000, and true otherwise. For example, a total of 999
			// hides the button and a total of 1000 shows it. BasketView uses the same 1000
			// threshold.
			Utils.setVisibility(isInBasket && Order.getOrderTotal() < 1000 ? false : isInBasket, this);
		} 
	}	
	
	@Override
	public void onClick(View v) {
		// offerId plays no part here: the click proceeds with the whole basket order.
		ShopUtils.proceedWithOrder(getContext());
	}
	
	private class BasketStateChangedHandler implements BasketService.OnBasketStateChangedListener{

		@Override
		public void onBasketStateChanged() {
			update();
		}
		
	}

}
