/*
 * Binds offers to rows of the offer item layout, showing name, description, price with a currency
 * word, and the picture. Each row also has two basket controls keyed by offer id: a toggle button
 * that adds or removes the offer through BasketService, and a count control. The isBasket flag
 * shows exactly one of them, the count control in basket mode and the toggle otherwise. A
 * four-argument getView lets other adapters bind a row for an offer they supply directly.
 */
package ru.ellenor.caloriecounter.shop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.basket.BasketCountItemView;
import ru.ellenor.caloriecounter.shop.basket.BasketItemImageView;
import ru.ellenor.caloriecounter.shop.basket.BasketService;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.utils.MutableListAdapter;
import ru.ellenor.caloriecounter.utils.Utils;

public class OffersAdapter extends MutableListAdapter<Offer> {

    private BasketService basketService = WeightApp.getInstance().getBasketService();
    /**
     * Defaults to false, so the no-argument constructor gives catalog rows with the toggle button.
     */
    private boolean isBasket = false;

    public OffersAdapter() {
    }

    public OffersAdapter(boolean isBasket) {
        this.isBasket = isBasket;
    }

    @Override
    protected boolean isFilterMatches(Offer offer, String filter) {
        // Lower-cases both sides, so filter "app" matches the name "Apple".
        return offer.getName().toLowerCase().contains(filter.toLowerCase());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, getObject(position));
    }

    /**
     * The offer is passed in rather than read by position, so adapters with mixed lists can use
     * this binding with their own positions.
     */
    public View getView(int position, View convertView, ViewGroup parent, final Offer offer) {
        View rootView = Utils.inflateUsingConvertView(parent.getContext(), convertView, R.layout.offer_item_layout);

        ((TextView) rootView.findViewById(R.id.nameTextView)).setText(offer.getName());
        ((TextView) rootView.findViewById(R.id.descriptionTextView)).setText(offer.getDescription());
        ((TextView) rootView.findViewById(R.id.priceTextView)).setText(offer.getPrice());
        ((TextView) rootView.findViewById(R.id.currencyTextView)).setText(Utils.getCase(
                        offer.getPrice(),
                        parent.getContext().getString(R.string.rub1),
                        parent.getContext().getString(R.string.rub2),
                        parent.getContext().getString(R.string.rubN)
                )
        );
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        ImageLoader.getInstance().displayImage(offer.getPictureUrl(), imageView);

        BasketItemImageView bucketButton = (BasketItemImageView) rootView.findViewById(R.id.bucketButton);
        bucketButton.setOfferId(offer.getId());
        // A new listener is set on every bind, replacing the one left on a recycled row, so the
        // toggle acts on the offer now shown.
        bucketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                basketService.addOrRemoveOffer(offer.getId());
            }
        });

        BasketCountItemView basketCountItemView = (BasketCountItemView) rootView.findViewById(R.id.basketCountItemView);
        basketCountItemView.setOfferId(offer.getId());

        // Both visibilities are set on every bind, so a recycled row does not keep the other
        // mode's control.
        Utils.setVisibility(!isBasket, bucketButton);
        Utils.setVisibility(isBasket, basketCountItemView);

        return rootView;
    }
}
