/*
 * Drives shop catalog navigation on top of the history stack of BaseHistoryView. setInitialView
 * pushes the top-level category list. Clicking a category pushes its subcategories or, when it has
 * none, the offers in it. Clicking an offer in either kind of list pushes an offer card. The last
 * offers list pushed and its category are remembered, so refresh can reload that list's data in
 * place.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.model.Category;
import ru.ellenor.caloriecounter.shop.model.Offer;

public class CatalogView extends BaseHistoryView {

    private OfferService offerService = WeightApp.getInstance().getOfferService();

    private OffersView currentOffersView;
    private Category currentCategory;

    public CatalogView(Context context) {
        super(context);
        init();
    }

    public CatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setInitialView() {
        addCategoryView(Category.getTopLevelCategories());
    }

    private void addCategoryView(List<Category> topLevelCategories) {
        CategoryView categoryView = new CategoryView(getContext());
        categoryView.setData(topLevelCategories);
        categoryView.setOnCategoryClicked(new CategoryClickHandler());
        addChild(categoryView);
    }

    private void addOffersView(Category category) {
        // These are remembered for refresh, which reloads this list instead of pushing a new view.
        currentCategory = category;
        currentOffersView = new OffersView(getContext());
        currentOffersView.setData(Offer.getOffersInCategory(category.getId()));
        currentOffersView.setOnOfferClicked(new OfferClickHandler());
        addChild(currentOffersView);
    }

    private void addOfferCardView(Offer offer) {
        OfferCardView offerCardView = new OfferCardView(getContext());
        offerCardView.bindOffer(offer);
        addChild(offerCardView);
    }

    public void refresh() {
        // Both fields stay null until a category with no subcategories has been opened, so nothing
        // happens before that.
        if (currentOffersView != null && currentCategory != null) {
            currentOffersView.setData(Offer.getOffersInCategory(currentCategory.getId()));
            currentOffersView.setOnOfferClicked(new OfferClickHandler());
            currentOffersView.refresh();
        }
    }

    private void init() {

    }

    private class CategoryClickHandler implements CategoryView.OnCategoryClicked {

        @Override
        public void onCategoryClicked(Category category) {
            List<Category> subCategories = Category.getSubCategories(category.getId());

            // A leaf category opens its offers, and any other category opens one more category
            // level, so each click grows the stack by one view.
            if (subCategories.isEmpty()) {
                addOffersView(category);
            } else {
                addCategoryView(subCategories);
            }
        }

        @Override
        public void onOfferClicked(Offer offer) {
            // A filtered category list can also contain offers, so a click on one of those opens
            // the card the same way it does from an offers list.
            CatalogView.this.addOfferCardView(offer);
        }
    }

    private class OfferClickHandler implements OffersView.OnOfferClicked {

        @Override
        public void onOfferClicked(Offer offer) {
            addOfferCardView(offer);
        }
    }
}
