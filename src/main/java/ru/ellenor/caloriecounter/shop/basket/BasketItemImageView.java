/*
 * A compound view with an icon and a label, both showing whether one offer is in the shared
 * basket. The view inflates its layout into itself and keeps the two children. update chooses the
 * icon and the text from the same in-basket test. The view refreshes on setOfferId, when the
 * window becomes visible, and on basket notifications while visible, and it handles no clicks
 * itself.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;

public class BasketItemImageView extends LinearLayout {

	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private String offerId;
	private BasketService.OnBasketStateChangedListener onBasketStateChangedListener;
	private ImageView imageView;
	private TextView textView;

	
	public BasketItemImageView(Context context) {
		super(context);
		init();
	}
	
	public BasketItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	

	private void init() {		
		// Inflating with this view as root attaches the children directly, so the findViewById
		// calls below find them.
		LayoutInflater.from(getContext()).inflate(R.layout.basket_item_image, this);
		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.textView);
		onBasketStateChangedListener = new BasketStateChangedHandler();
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
		// isInBasket scans the basket list on each call, and this method calls it twice, once for
		// each child.
		imageView.setImageResource(basketService.isInBasket(offerId) ? R.drawable.remove_from_basket : R.drawable.put_to_basket);
		textView.setText(basketService.isInBasket(offerId) ? getContext().getString(R.string.in_basket) : getContext().getString(R.string.to_basket));
	}

	private class BasketStateChangedHandler implements BasketService.OnBasketStateChangedListener{

		@Override
		public void onBasketStateChanged() {
			update();
		}
		
	}

}
