/*
 * Shows the shop window as a stack of views. An OffersView listing the shop-window offers sits at
 * the bottom. Clicking an offer, or calling openOffer, pushes an OfferCardView for it with
 * addChild. updateData and refresh both reload the list from the shared offer service.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.utils.Utils;

public class ShopWindowView extends BaseHistoryView {

    private OffersView offersView;
    private OfferService offerService = WeightApp.getInstance().getOfferService();

    private class OfferClickHandler implements OffersView.OnOfferClicked {

        @Override
        public void onOfferClicked(Offer offer) {
            addOfferCardView(offer);
        }
    }

    public ShopWindowView(Context context) {
        super(context);
        init();
    }

    public ShopWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        offersView = new OffersView(getContext());
        addChild(offersView);
        offersView.setOnOfferClicked(new OfferClickHandler());
        View filterEditText = offersView.findViewById(R.id.filterEditText);
        // The filter field inside OffersView is hidden for the shop window.
        Utils.setVisibility(false, filterEditText);
    }

    private void addOfferCardView(Offer offer) {
        OfferCardView offerCardView = new OfferCardView(getContext());
        offerCardView.bindOffer(offer);
        addChild(offerCardView);
    }

    public void updateData() {
        offersView.setData(offerService.getShopWindowOffers());
    }

    public void refresh() {
        updateData();
    }

    /**
     * The numeric id is turned into a string for the lookup, so 42 becomes "42"; an id with no
     * matching offer opens nothing.
     */
    public void openOffer(int retailId) {
        Offer offer = Offer.getOfferById("" + retailId);
        if (offer != null) {
            addOfferCardView(offer);
        }
    }
}
