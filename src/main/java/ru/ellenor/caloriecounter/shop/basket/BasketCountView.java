/*
 * A tab badge that shows how many distinct offers are in the shared basket and is invisible when
 * the basket is empty. It is refreshed at construction, when the window becomes visible, and on
 * basket notifications while visible.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;

public class BasketCountView extends TextView {

	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private BasketService.OnBasketStateChangedListener onBasketStateChangedListener;
	
	public BasketCountView(Context context) {
		super(context);
		init();
	}
	
	public BasketCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BasketCountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		onBasketStateChangedListener = new BasketStateChangedHandler();
		setBackgroundResource(R.drawable.red_round_tab);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);		
		// update runs here so the badge has the right text and visibility before it is first
		// shown.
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
		// This counts basket entries, not quantities: two offers with counts 3 and 5 show "2".
		setText("" + basketService.getOffersCount());
		// INVISIBLE rather than GONE, so the badge keeps its layout space when the count is zero.
		setVisibility(basketService.getOffersCount() > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private class BasketStateChangedHandler implements BasketService.OnBasketStateChangedListener{

		@Override
		public void onBasketStateChanged() {
			update();
		}
		
	}

	
}
