/*
 * Keeps basket items in memory and in SharedPreferences, and notifies registered listeners after
 * each change. Every mutator works in the same order: change the list, save it, then notify.
 * Lookups by offer id scan the list, and the add and merge paths skip ids that are already
 * present, which keeps one item per offer.
 */
package ru.ellenor.caloriecounter.shop.basket;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ellenor.caloriecounter.shop.model.BasketItem;

public class BasketService {

	public interface OnBasketStateChangedListener {		
		void onBasketStateChanged();		
	}
	
	private static final String STORAGE_KEY = "basket_ids";
	private static final String ID_DELIMETER = "-;-";

	private final SharedPreferences preferences;
	/**
	 * A CopyOnWriteArrayList lets listeners remove and re-add themselves during notification, as
	 * BasketCountEditText does, without a ConcurrentModificationException. Each notification pass
	 * iterates a snapshot.
	 */
	private List<OnBasketStateChangedListener> listeners;
	
	private List<BasketItem> basketItems;

	public BasketService(SharedPreferences preferences) {
		this.preferences = preferences;
		basketItems = Collections.synchronizedList(new ArrayList<BasketItem>());
		basketItems.addAll(restoreState());
		listeners = new CopyOnWriteArrayList<BasketService.OnBasketStateChangedListener>();
		// No listener can be registered yet at this point, so this notification reaches no one.
		notifyListeners();
	}

	public void merge(List<BasketItem> toMerge) {
		for (BasketItem item : toMerge) {
			// Items whose offer id is already in the basket are skipped, and the existing count is
			// kept.
			if (!isInBasket(item.getOfferId())) {
				basketItems.add(item);
			}
		}
		saveState();
		notifyListeners();
	}

	public void addOrRemoveOffer(String offerId) {
		if (isInBasket(offerId)) {
			basketItems.remove(getById(offerId));
		} else {
			basketItems.add(new BasketItem(offerId));
		}
		saveState();
		notifyListeners();
	}

	public void setCount(String offerId, int count) {
		getById(offerId).setCount(count);
		saveState();
		notifyListeners();		
	}

	public int getCount(String offerId) {
		// An offer that is not in the basket reports a count of 1.
		return isInBasket(offerId) ? getById(offerId).getCount() : 1;
	}	
	
	public List<String> getOffersIds() {
		List<String> ids = new ArrayList<String>();
		for (BasketItem item : basketItems) {
			ids.add(item.getOfferId());
		}		
		return ids;
	}
	
	public List<BasketItem> getBasketItems() {
		// The live list is returned. Changes made through it bypass saving and notification.
		return basketItems;
	}
	
	public int getOffersCount() {
		return basketItems.size();
	}
	
	public boolean isInBasket(String offerId) {
		return getById(offerId) != null;
	}
	
	public BasketItem getById(String offerId) {
		for (BasketItem item : basketItems) {
			// Comparison uses equals on the item's id, so an offerId that matches no item yields
			// null and isInBasket returns false.
			if (item.getOfferId().equals(offerId)) {
				return item;
			}
		}
		return null;
	}
	
	public void clear() {
		basketItems.clear();
		saveState();
		notifyListeners();
	}
	
	public void addOnBasketStateChangedListener(OnBasketStateChangedListener listener) {
		listeners.add(listener);
	}
	
	public void removeOnBasketStateChangedListener(OnBasketStateChangedListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners() {
		for (OnBasketStateChangedListener listener : listeners) {
			listener.onBasketStateChanged();
		}
	}

	private void saveState() {
		preferences.edit()
			.putString(STORAGE_KEY, BasketItem.asString(basketItems, ID_DELIMETER))
			.commit();
	}

	private List<BasketItem> restoreState() {
		// When nothing is stored yet, the default is the bare delimiter, which
		// BasketItem.fromString parses.
		return BasketItem.fromString(preferences.getString(STORAGE_KEY, ID_DELIMETER), ID_DELIMETER);
	}	
}
