/*
 * Order history screen built on BaseHistoryView. It lists orders from Order.getOrders, reloading
 * them at construction and whenever the window becomes visible. Tapping an order pushes an
 * OrderCardView with its buttons forced visible. Tapping a basket item inside that card pushes an
 * OfferCardView for the item's offer and count. A long press offers a single delete action, which
 * deletes the order and reloads the list.
 */
package ru.ellenor.caloriecounter.shop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.model.BasketItem;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.utils.MutableListAdapter;
import ru.ellenor.caloriecounter.utils.Utils;

public class OrdersView extends BaseHistoryView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private OfferService offerService = WeightApp.getInstance().getOfferService();

	private ListView listView;
	private OrdersAdapter ordersAdapter;

	public OrdersView(Context context) {
		super(context);
		init();
	}

	public OrdersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The list layout is added through addChild, the same call later used to stack detail
		// cards on top of it.
		addChild(LayoutInflater.from(getContext()).inflate(R.layout.orders_view, null));

		listView = (ListView) findViewById(R.id.listView);

		ordersAdapter = new OrdersAdapter();
		listView.setAdapter(ordersAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		listView.setEmptyView(findViewById(R.id.emptyView));

		update();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Reloading whenever the window becomes visible again makes orders saved elsewhere appear
		// when the screen returns.
		if (visibility == View.VISIBLE) {
			update();
		}
	}

	private void update() {
		ordersAdapter.setObjects(Order.getOrders());
	}

	private void showOrderDetails(Order order) {
		OrderCardView orderCardView = new OrderCardView(getContext());
		orderCardView.setOrder(order);
		orderCardView.setOnBasketItemClickedListener(new BasketItemClickHandler());
		// Forces the add-to-basket and register buttons visible on cards opened from the history.
		Utils.setVisibility(true, orderCardView.findViewById(R.id.addToBasketButton));
		Utils.setVisibility(true, orderCardView.findViewById(R.id.registerButton));
		addChild(orderCardView);
	}

	private class BasketItemClickHandler implements OrderCardView.OnBasketItemClickedListener {
		@Override
		public void onBasketItemClicked(BasketItem basketItem) {
			OfferCardView offerCardView = new OfferCardView(getContext());
			// The offer is looked up by the basket item's offer id, and the ordered count is shown
			// together with it.
			Offer offer = Offer.getOfferById(basketItem.getOfferId());
			offerCardView.bindOffer(offer, basketItem.getCount());
			addChild(offerCardView);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showOrderDetails(ordersAdapter.getObject(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// A one-entry menu; the which index is not read because delete is the only choice.
		builder.setItems(new String[]{getContext().getString(R.string.button_delete)},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The position captured at long press is used to fetch the order from the
						// adapter when the entry is chosen.
						removeFromOrders(ordersAdapter.getObject(position));
					}
				});
		AlertDialog createDialog = builder.create();
		createDialog.show();
		return true;
	}

	private void removeFromOrders(Order order) {
		// The list is refreshed by re-reading all orders through update.
		order.delete();
		update();
	}

	private class OrdersAdapter extends MutableListAdapter<Order> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = Utils.inflateUsingConvertView(parent.getContext(), convertView, R.layout.order_item_view);
			final Order order = getObject(position);
			// Every order must hold at least one basket item, or get(0) throws. When the first
			// offer is not found, the image and name are cleared for this row.
			Offer firstItem = Offer.getOfferById(order.getBasketItems().get(0).getOfferId());
			TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
			// Formats the order date as day-month-year joined by dashes; a new formatter is built
			// for each row.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			dateTextView.setText(sdf.format(order.getDate()));
			if (firstItem != null) {
				ImageLoader.getInstance().displayImage(firstItem.getPictureUrl(), (ImageView)view.findViewById(R.id.imageView));
				TextView text = (TextView)view.findViewById(R.id.nameTextView);
				text.setText(firstItem.getName());
			} else {
				ImageLoader.getInstance().displayImage(null, (ImageView)view.findViewById(R.id.imageView));
				((TextView)view.findViewById(R.id.nameTextView)).setText("");
			}
			// The dots marker appears only when the order has more than one item: 2 items shows
			// it, 1 hides it.
			Utils.setVisibility(order.getBasketItems().size() > 1, view.findViewById(R.id.dotsTextView));
			return view;
		}
	}

}
