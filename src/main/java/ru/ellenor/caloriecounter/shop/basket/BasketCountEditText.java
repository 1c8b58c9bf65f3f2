/*
 * A numeric field that shows the quantity of one offer in the shared basket and lets the user edit
 * it. The field starts hidden, and while auto-hide is on, update shows it only when the offer is
 * in the basket and writes the stored count into it. Typed values go back to the service through a
 * text watcher. Basket notifications come back through a listener that is registered only while
 * the window is visible. Each path suspends the other, so a programmatic update does not write
 * back and a user edit is not overwritten.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.utils.Utils;

public class BasketCountEditText extends EditText {

	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private String offerId;
	private BasketService.OnBasketStateChangedListener onBasketStateChangedListener;
	private TextWatchHanlder textWatchHanlder;
	private boolean autoHideEnabled;

	
	public BasketCountEditText(Context context) {
		super(context);
		init();
	}
	
	public BasketCountEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BasketCountEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Auto-hide is on by default. Only in this mode does update touch visibility or text.
		autoHideEnabled = true;
		onBasketStateChangedListener = new BasketStateChangedHandler();
		textWatchHanlder = new TextWatchHanlder();
		setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		// The field stays hidden until update finds the offer in the basket.
		Utils.setVisibility(false, this);
		addTextChangedListener(textWatchHanlder);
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

	/**
	 * The flag is passed to Utils.setVisibility. Once auto-hide is off, update no longer changes
	 * the text or the visibility.
	 */
	public void setAutoHideEnabled(boolean autoHideEnabled) {
		this.autoHideEnabled = autoHideEnabled;
		Utils.setVisibility(autoHideEnabled, this);
	}
	
	private void update() {
		if (autoHideEnabled) {
			Utils.setVisibility(basketService.isInBasket(offerId), this);
			// The watcher is detached while the text is set in code. Otherwise setText would fire
			// onTextChanged and write the same count back through setCount, which would save again
			// and notify every listener.
			removeTextChangedListener(textWatchHanlder);
			// getCount returns 1 for an offer that is not in the basket, so a hidden field for
			// such an offer holds "1".
			setText("" + basketService.getCount(offerId));
			addTextChangedListener(textWatchHanlder);
		}
	}

	private class BasketStateChangedHandler implements BasketService.OnBasketStateChangedListener{

		@Override
		public void onBasketStateChanged() {
			update();
		}
		
	}
	
	private class TextWatchHanlder implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// the own listener is suspended so the edited text is not overwritten
			try {
				basketService.removeOnBasketStateChangedListener(onBasketStateChangedListener);
				// Empty or non-numeric text, for example after the user deletes every digit,
				// throws NumberFormatException. The error is only logged and the stored count
				// stays as it was. The finally block re-adds the listener in every case.
				basketService.setCount(offerId, Integer.valueOf(getText().toString()));
			} catch (NumberFormatException e) {
				Log.e("BasketCountEditText", "Cannor parse the value: " + getText().toString());
			} finally {
				basketService.addOnBasketStateChangedListener(onBasketStateChangedListener);
			}
		}		
	}
	
}
