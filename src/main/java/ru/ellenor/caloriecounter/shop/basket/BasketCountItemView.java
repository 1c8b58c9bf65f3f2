/*
 * A round red badge showing the quantity of one offer. The number comes from a bound BasketItem if
 * one is set, and otherwise from the shared service by offer id. The badge is refreshed on
 * setOfferId, when the window becomes visible, and on basket notifications while visible.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.model.BasketItem;

public class BasketCountItemView extends TextView {

	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private String offerId;
	/**
	 * When this is non-null, update uses it instead of looking up offerId.
	 */
	private BasketItem basketItem;
	private BasketService.OnBasketStateChangedListener onBasketStateChangedListener;

	
	public BasketCountItemView(Context context) {
		super(context);
		init();
	}
	
	public BasketCountItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BasketCountItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		onBasketStateChangedListener = new BasketStateChangedHandler();
		setBackgroundResource(R.drawable.red_round);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		// getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
		// a second time.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.basket_count_in_list_size));
	}	
	
	public void setOfferId(String offerId) {
		this.offerId = offerId;
		update();		
	}
	
	/**
	 * This does not refresh the badge. The item's count appears on the next setOfferId, visibility
	 * change or basket notification, so call this before setOfferId for it to show at once.
	 */
	public void setBasketItem(BasketItem basketItem) {
		this.basketItem = basketItem;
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
		// With no item bound and the offer not in the basket, getCount returns 1, so the badge
		// reads "1" rather than "0".
		setText("" + (basketItem == null ? basketService.getCount(offerId) : basketItem.getCount()));
	}

	private class BasketStateChangedHandler implements BasketService.OnBasketStateChangedListener{

		@Override
		public void onBasketStateChanged() {
			update();
		}
		
	}


}
