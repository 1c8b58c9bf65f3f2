/*
 * Shows one order as a card. The card lists the order's basket items and shows the formatted
 * address, the delivery and payment names, and the total with a ruble word picked by
 * Utils.getCase. setOrder must be called after construction to fill the card. It also wires two
 * buttons: both merge the order's items into the shared basket service, and the register button
 * then opens UserInfoChooserFragment. Taps on item rows go to an optional
 * OnBasketItemClickedListener.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.basket.BasketService;
import ru.ellenor.caloriecounter.shop.model.Address;
import ru.ellenor.caloriecounter.shop.model.BasketItem;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.utils.Utils;

public class OrderCardView extends LinearLayout implements AdapterView.OnItemClickListener {
	/**
	 * Taken from the application singleton when the card is constructed, so merges land in the
	 * same basket service that other screens use.
	 */
	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private ListView listView;
	/**
	 * Adapter for the order's basket items; row taps read items back from it by position.
	 */
	private BasketAdapter offersAdapter;
	private OnBasketItemClickedListener onBasketItemClickedListener;

	public interface OnBasketItemClickedListener {
		void onBasketItemClicked(BasketItem basketItem);
	}

	public OrderCardView(Context context) {
		super(context);
		init();
	}

	public OrderCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setOnBasketItemClickedListener(OnBasketItemClickedListener onBasketItemClickedListener) {
		this.onBasketItemClickedListener = onBasketItemClickedListener;
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.order_view, this);

		listView = (ListView) findViewById(R.id.listView);

		offersAdapter = new BasketAdapter();
		listView.setAdapter(offersAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * The order, its user info and the address holder are all dereferenced, so none may be null.
	 * Calling this again replaces the rows and both button listeners.
	 */
	public void setOrder(Order order) {
		offersAdapter.setObjects(order.getBasketItems());
		Address userInfo = order.getUserInfo().getAddress();
		TextView name = (TextView)findViewById(R.id.nameTextView);
		name.setText(Address.formatAddress(getContext(), userInfo));

		TextView delivery = (TextView)findViewById(R.id.deliveryTextView);
		delivery.setText(Order.deliveryToDisplayName(getContext(), order.getDelivery()));
		
		TextView payment = (TextView)findViewById(R.id.paymentTextView);
		payment.setText(Order.paymentToDisplayName(getContext(), order.getPaySystem()));
		
		TextView total = (TextView)findViewById(R.id.totalTextView);
		int sum = order.getTotal();
		// The number is printed, then a space, then one of the three ruble strings chosen by
		// Utils.getCase from the sum passed as text.
		total.setText(sum + " " + Utils.getCase("" + sum, getContext().getString(R.string.rub1), getContext().getString(R.string.rub2), getContext().getString(R.string.rubN)));

		// Both handlers hold the same list reference taken from the order; the boolean alone
		// decides whether registration opens after the merge.
		findViewById(R.id.addToBasketButton).setOnClickListener(new AddToBasketClickHandler(order.getBasketItems(), false));
		findViewById(R.id.registerButton).setOnClickListener(new AddToBasketClickHandler(order.getBasketItems(), true));
	}

	private class AddToBasketClickHandler implements View.OnClickListener {
		private List<BasketItem> basketItems;
		private boolean startRegister;

		private AddToBasketClickHandler(List<BasketItem> basketItems, boolean start) {
			this.basketItems = basketItems;
			this.startRegister = start;
		}

		@Override
		public void onClick(View v) {
			// The merge runs before any navigation, so the registration screen opens with the
			// updated basket.
			basketService.merge(basketItems);
			// The context is cast to MainActivity, so the register button needs a card created
			// with that activity.
			if (startRegister) {
				((MainActivity) getContext()).showFragment(UserInfoChooserFragment.class);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (onBasketItemClickedListener != null) {
			// Forwards the basket item at the tapped position, but only when a listener was set.
			onBasketItemClickedListener.onBasketItemClicked(offersAdapter.getObject(position));
		}
	}
}
