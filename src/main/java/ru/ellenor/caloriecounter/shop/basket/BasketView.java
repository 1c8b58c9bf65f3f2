/*
 * The basket screen: a list of the offers in the basket, a total line, a minimum-order warning and
 * an order button. update posts its work to the UI thread, where it resolves the stored ids to
 * Offer objects, fills the adapter and recomputes the sum and the controls. Tapping an item opens
 * its offer card as a child of the history view, and a long press offers deletion, which goes
 * through the service and comes back as a notification. The listener is registered only while this
 * view is visible.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.BaseHistoryView;
import ru.ellenor.caloriecounter.shop.OfferCardView;
import ru.ellenor.caloriecounter.shop.OfferService;
import ru.ellenor.caloriecounter.shop.OffersAdapter;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.shop.utils.ShopUtils;
import ru.ellenor.caloriecounter.utils.Utils;

public class BasketView extends BaseHistoryView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private BasketService basketService = WeightApp.getInstance().getBasketService();
	private OfferService offerService = WeightApp.getInstance().getOfferService();
	private BasketService.OnBasketStateChangedListener onBasketStateChangedListener;
	
	
	private ListView listView;
	private TextView orderSum, minOrderWarning;
	private Button orderButton;	
	private OffersAdapter offersAdapter;	
	
	
	public BasketView(Context context) {
		super(context);
		init();
	}	
	
	public BasketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// The layout is inflated without a root and then attached through the base class's
		// addChild.
		addChild(LayoutInflater.from(getContext()).inflate(R.layout.basket_view, null));
		offersAdapter = new OffersAdapter(true);
		listView = (ListView) findViewById(R.id.listView);
		orderSum = (TextView) findViewById(R.id.total_order);
		orderButton = (Button) findViewById(R.id.orderButton);
		minOrderWarning = (TextView) findViewById(R.id.minOrderWarning);
		listView.setAdapter(offersAdapter);
		
		orderButton.setOnClickListener(new OrderClickHandler());
		
		onBasketStateChangedListener = new BasketStateChangedHandler();
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// The ListView shows this view instead of the list whenever the adapter is empty.
		listView.setEmptyView(findViewById(R.id.emptyView));
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The view's own visibility is checked rather than the parameter, because this callback
		// also fires when an ancestor, passed as changedView, changes visibility. Removing the
		// listener before adding it keeps a single registration when the callback fires several
		// times while visible.
		if (getVisibility() == VISIBLE) {
			update();
			basketService.removeOnBasketStateChangedListener(onBasketStateChangedListener);
			basketService.addOnBasketStateChangedListener(onBasketStateChangedListener);			
		} else {
			basketService.removeOnBasketStateChangedListener(onBasketStateChangedListener);
		}		
	}
	
	private void update() {
		// Posting defers the work to the UI thread's queue, so it runs after the current event,
		// including notifications raised from dialog clicks.
		post(new Runnable() {
			@Override
			public void run() {
				List<Offer> offers = Offer.getOffersInList(basketService.getOffersIds());
				offersAdapter.setObjects(offers);	
				// This hides the button for an empty basket. For a non-empty basket,
				// setOfferSumText below decides its visibility again.
				Utils.setVisibility(!offersAdapter.isEmpty(), orderButton);				
				setOfferSumText(offers);
			}
		});		
	}

	private void setOfferSumText(List<Offer> offers) {
		int sum = 0;
		int count = 0;
		for (int i = 0; i < offers.size(); i++) {
			Offer offer = offers.get(i);
			int count_ = basketService.getCount(offer.getId());			
			double price_ = 0;
			try {
				// A price that does not parse counts as 0, so that offer adds to the item count
				// but not to the sum.
				price_ = Double.parseDouble(offer.getPrice());
			} catch (NumberFormatException e) {				
			}							
			// Each line is truncated to an int before it is added: a count of 3 at a price of 99.9
			// gives 299.7, which becomes 299.
			int sum_ = (int) (count_*price_);			
			sum += sum_;
			count += count_;		
		}				
		
		if (count == 0) {
			orderSum.setVisibility(View.GONE);		
		} else {
			orderSum.setVisibility(View.VISIBLE);	
			// Utils.getCase picks one of three word forms from the number's text, for the product
			// count and then for the rouble sum.
			orderSum.setText(getContext().
					getString(R.string.basket_contents, 
							count, 
							Utils.getCase("" + count, getContext().getString(R.string.products1),
									getContext().getString(R.string.products2), getContext().getString(R.string.productsN)),
							sum,
							Utils.getCase("" + sum, getContext().getString(R.string.rub1), 
									getContext().getString(R.string.rub2), getContext().getString(R.string.rubN))));
		}			
		
		// below 1000 ordering is not possible, below 1500 the warning is still shown
		if (sum > 0) {
			// Tracing the thresholds: a sum of 800 hides the button and shows the warning, a sum
			// of 1200 shows both, and a sum of 1500 shows the button without the warning.
			if (sum < 1000) {
				orderButton.setVisibility(View.GONE);
				minOrderWarning.setVisibility(View.VISIBLE);
			} else {
				if (sum < 1500) {
					orderButton.setVisibility(View.VISIBLE);
					minOrderWarning.setVisibility(View.VISIBLE);
				} else {
					orderButton.setVisibility(View.VISIBLE);
					minOrderWarning.setVisibility(View.GONE);	
				}
			}
		} else {
			// A zero sum, from an empty basket or only zero-priced offers, hides the warning and
			// leaves the button as update set it.
			minOrderWarning.setVisibility(View.GONE);
		}
	}	
	
	private void addOfferCardView(Offer offer) {
		OfferCardView offerCardView = new OfferCardView(getContext());	
		offerCardView.bindOffer(offer);
		// The card is stacked through the base class's addChild, like the basket layout itself.
		addChild(offerCardView);
	}
	
	private void removeFromBasket(Offer offer) {
		basketService.addOrRemoveOffer(offer.getId());		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		Offer offer = offersAdapter.getObject(position);		
		addOfferCardView(offer);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {		
		new AlertDialog.Builder(getContext())				
			.setItems(new String[] {getContext().getString(R.string.button_delete)}, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The position is captured when the dialog opens. Whatever object the
						// adapter holds at that position when the item is chosen is removed.
						removeFromBasket(offersAdapter.getObject(position));		
					}
				})				
				.create().show();	
		// Returning true consumes the long press, so onItemClick does not also open the card.
		return true;
	}
	
	public void refresh() {
		if (listView != null) {
			// A fresh adapter replaces the old one before update refills it from the service.
			offersAdapter = new OffersAdapter(true);
			listView.setAdapter(offersAdapter);
			listView.invalidateViews();
			update();
		}
	}
	
	private class OrderClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Uses the same order flow as BasketRegisterButton.
			ShopUtils.proceedWithOrder(getContext());
		}
		
	}
	
	private class BasketStateChangedHandler implements BasketService.OnBasketStateChangedListener{

		@Override
		public void onBasketStateChanged() {
			update();
		}
		
	}
}
