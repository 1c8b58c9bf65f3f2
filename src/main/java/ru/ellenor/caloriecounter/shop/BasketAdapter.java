/*
 * Binds basket items to the offer list row layout, looking up each item's offer by its stored
 * offer id. When the offer exists, the row shows name, description, price with a currency word
 * chosen by Utils.getCase, the picture and a count control tied to the basket item. When the offer
 * no longer exists, the count, price and currency views are hidden and the name shows a
 * product-removed message. The row's add-to-basket button is hidden in both cases.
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
import ru.ellenor.caloriecounter.shop.model.BasketItem;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.utils.MutableListAdapter;
import ru.ellenor.caloriecounter.utils.Utils;

public class BasketAdapter extends MutableListAdapter<BasketItem> {
    private OfferService offerService = WeightApp.getInstance().getOfferService();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = Utils.inflateUsingConvertView(parent.getContext(), convertView, R.layout.offer_item_layout);

        BasketCountItemView basketCountItemView = (BasketCountItemView) rootView.findViewById(R.id.basketCountItemView);

        // The lookup gives null for a basket item whose offer has left the catalog, and that null
        // selects the else branch.
        Offer offer = Offer.getOfferById(getObject(position).getOfferId());
        if (offer != null) {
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

            basketCountItemView.setOfferId(offer.getId());
            basketCountItemView.setBasketItem(getObject(position));

            // Visibility is set again in each branch because inflateUsingConvertView can hand back
            // a recycled row. A row that last showed a removed product would otherwise keep its
            // price and count hidden.
            Utils.setVisibility(true, basketCountItemView);
            rootView.findViewById(R.id.currencyTextView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.priceTextView).setVisibility(View.VISIBLE);
        } else {
            Utils.setVisibility(false, basketCountItemView);

            ((TextView) rootView.findViewById(R.id.currencyTextView)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.priceTextView)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.nameTextView)).setText(parent.getContext().getString(R.string.product_removed));
        }

        // This button is hidden for every row, so the count control is the row's basket action
        // here.
        Utils.setVisibility(false, rootView.findViewById(R.id.bucketButton));

        return rootView;
    }
}
