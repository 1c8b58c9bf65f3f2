/*
 * Shows a filterable list of offers and passes taps on it to a listener. setData hands the offers
 * to an OffersAdapter. Each edit in the filter box passes the box's full current text to the
 * adapter's applyFilter. A tap fetches the offer at the tapped position from the adapter and
 * passes it to the OnOfferClicked callback, if one was set. refresh redraws the visible rows
 * without supplying new data.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.shop.model.Offer;

public class OffersView extends LinearLayout implements AdapterView.OnItemClickListener {

	private ListView listView;
	private EditText filterEditText;
	private OffersAdapter offersAdapter;
	/**
	 * Optional callback; while it is null, taps on rows are ignored.
	 */
	private OnOfferClicked onOfferClicked;

	public interface OnOfferClicked {
		void onOfferClicked(Offer offer);
	}

	public OffersView(final Context context) {
		super(context);
		init();
	}

	public OffersView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this, so the list, filter box and adapter exist before setData,
	 * refresh or any click can reach them.
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.category_view, this);
		
		listView=(ListView)findViewById(R.id.listView);
		filterEditText=(EditText)findViewById(R.id.filterEditText);
		offersAdapter = new OffersAdapter();
		listView.setAdapter(offersAdapter);
		listView.setOnItemClickListener(this);

		// The layout's emptyView is shown in place of the list whenever the adapter reports no
		// rows.
		listView.setEmptyView(findViewById(R.id.emptyView));
		

		filterEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The filter is applied on every text change, using the whole field's text rather
				// than just the changed range.
				offersAdapter.applyFilter(filterEditText.getText().toString());
			}
		});
	}

	public void setData(final List<Offer> data) {
		offersAdapter.setObjects(data);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (onOfferClicked != null) {
			// The position comes from the list view, so it indexes whatever objects the adapter
			// currently shows.
			onOfferClicked.onOfferClicked(offersAdapter.getObject(position));
		}
	}

	public void setOnOfferClicked(final OnOfferClicked onOfferClicked) {
		this.onOfferClicked = onOfferClicked;
	}

	public void refresh() {
		if (listView != null) {
			// invalidateViews rebinds the visible rows from the adapter's existing data; it does
			// not reload or refilter anything.
			listView.invalidateViews();
		}
	}
}
