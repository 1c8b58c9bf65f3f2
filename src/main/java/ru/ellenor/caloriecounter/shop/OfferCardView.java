/*
 * Inflates an offer detail card and fills it from one Offer. It shows name, description and price
 * with its currency word on a second line, loads the picture through Universal Image Loader, and
 * gives the offer id to three basket controls. The two-argument bind builds the same card, then
 * turns auto-hide off on the count field and register button and hides the add-to-basket button. A
 * click handler holding the offer is attached to the postVkontakte view.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.shop.basket.BasketButton;
import ru.ellenor.caloriecounter.shop.basket.BasketCountEditText;
import ru.ellenor.caloriecounter.shop.basket.BasketRegisterButton;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.utils.Utils;

public class OfferCardView extends LinearLayout {

    public OfferCardView(Context context) {
        super(context);
        init();
    }

    public OfferCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.offer_card_view, this);
    }

    public void bindOffer(Offer offer) {
        ((TextView) findViewById(R.id.nameTextView)).setText(offer.getName());
        ((TextView) findViewById(R.id.descriptionTextView)).setText(offer.getDescription());
        ((TextView) findViewById(R.id.priceTextView)).setText(offer.getPrice() + "\n" + Utils.getCase(
                                                                        offer.getPrice(),
                                                                        getContext().getString(R.string.rub1),
                                                                        getContext().getString(R.string.rub2),
                                                                        getContext().getString(R.string.rubN)
                                                                )
                                                );

        ((BasketButton) findViewById(R.id.toBasketButton)).setOfferId(offer.getId());
        ((BasketCountEditText) findViewById(R.id.basketCount)).setOfferId(offer.getId());
        ((BasketRegisterButton) findViewById(R.id.basketRegisterButton)).setOfferId(offer.getId());

        findViewById(R.id.postVkontakte).setOnClickListener(new PostVkontaktHandler(offer));

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        ImageLoader.getInstance().displayImage(offer.getPictureUrl(), imageView);
    }

    /**
     * Binds the full card first, then switches the count and register controls out of auto-hide
     * and removes the add button.
     */
    public void bindOffer(Offer offer, int position) {
        bindOffer(offer);

        ((BasketRegisterButton) findViewById(R.id.basketRegisterButton)).setAutoHideEnabled(false);
        ((BasketCountEditText) findViewById(R.id.basketCount)).setAutoHideEnabled(false);
        Utils.setVisibility(false, findViewById(R.id.toBasketButton));
    }

    private class PostVkontaktHandler implements OnClickListener {
        /**
         * The offer is captured at bind time, so each bind installs a new handler for the new
         * offer.
         */
        private Offer offer;

        private PostVkontaktHandler(Offer offer) {
            this.offer = offer;
        }

        @Override
        public void onClick(View v) {
        }
    }
}
