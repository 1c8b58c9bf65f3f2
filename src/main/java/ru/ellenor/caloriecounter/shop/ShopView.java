/*
 * Builds the shop screen from the shop_view layout and starts loading its data as soon as it is
 * constructed. When offers are already stored, the catalog is shown at once, a background sync
 * runs if the offer service asks for one, and ShopWindowLoader fills the shop window. Otherwise
 * ItemsLoader first loads the shop from local storage, then sets up the catalog and chains
 * ShopWindowLoader. ShopWindowLoader's completion also opens the offer requested through
 * setInitialOffer and runs the shopping bonus check. Every loader works through the one
 * offerService taken from the application instance.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.shop.basket.BasketView;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.utils.ProgressedAsyncTask;
import ru.ellenor.caloriecounter.utils.SimpleTabLayout;

public class ShopView extends LinearLayout {

    private SimpleTabLayout tabLayout;
    private ShopWindowView shopWindow;
    private CatalogView catalogView;
    private OfferService offerService = WeightApp.getInstance().getOfferService();
    private BasketView basketView;
    /**
     * Offer id to open once the shop window has loaded, with 0 meaning none; it is read in
     * ShopWindowLoader's completion and not during init.
     */
    private int mInitialOffer;

    public ShopView(Context context) {
        super(context);
        init();
    }

    public ShopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Path used when no offers are stored: it loads the shop in the background and only then sets
     * the catalog's initial view and starts ShopWindowLoader, so here the window loads after the
     * items exist.
     */
    private class ItemsLoader extends ProgressedAsyncTask {

        public ItemsLoader(Context context) {
            super(context);
        }

        @Override
        protected Object executeInBackground(Object... objects) throws Exception {
            offerService.loadShopFromLocal();
            return null;
        }

        @Override
        protected void onAfterExecute(Object retval) {
            catalogView.setInitialView();
            new ShopWindowLoader(getContext()).execute();
        }
    }

    private class ShopWindowLoader extends ProgressedAsyncTask {

        public ShopWindowLoader(Context context) {
            super(context);
        }

        @Override
        protected Object executeInBackground(Object... objects) throws Exception {
            offerService.loadShopWindow();
            return null;
        }

        @Override
        protected void onAfterExecute(Object retval) {
            shopWindow.updateData();
            // The requested offer is opened after updateData, so its card is pushed above the
            // freshly filled offers list.
            if (mInitialOffer != 0) {
                shopWindow.openOffer(mInitialOffer);
            }
            checkBonuses();
        }
    }

    private void init() {
        mInitialOffer = 0;
        LayoutInflater.from(getContext()).inflate(R.layout.shop_view, this);
        shopWindow = (ShopWindowView) findViewById(R.id.shopWindow);
        catalogView = (CatalogView) findViewById(R.id.catalogFrame);
        basketView = (BasketView) findViewById(R.id.basketView);
        tabLayout = (SimpleTabLayout) findViewById(R.id.tabLayout);
        if (Offer.isOffersExist()) {
            catalogView.setInitialView();
            // The sync runs only when needSync asks for it, and the three views are refreshed in
            // onPostExecute only if syncItems returned true, so a sync that changed nothing leaves
            // them as they are.
            if (offerService.needSync()) {
                new AsyncTask<Void, Void, Void> () {
                    boolean needRefresh = false;
                    @Override
                    protected Void doInBackground(Void... params) {
                        needRefresh = offerService.syncItems();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        if (needRefresh) {
                            catalogView.refresh();
                            basketView.refresh();
                            shopWindow.refresh();
                        }
                    }
                }.execute();
            }
            // ShopWindowLoader starts without waiting for the sync, so the window can show
            // pre-sync data until the refresh above runs.
            new ShopWindowLoader(getContext()).execute();

        } else {
            new ItemsLoader(getContext()).execute();
            // This bonus check runs right away, before ItemsLoader has finished.
            checkBonuses();
        }
    }

    /**
     * Hands back navigation to the current tab's view when it keeps its own history; returns false
     * when the current view is not a BaseHistoryView.
     */
    public boolean doBack() {
        View currentView = tabLayout.getCurrentView();
        if (currentView instanceof BaseHistoryView) {
            return ((BaseHistoryView) currentView).onBack();
        }
        return false;
    }

    private void checkBonuses() {
        // The FOR_SHOPPING bonus is granted only when Bonus.checkBonuses returns 0 for the
        // arguments 2 * 24 * 3600 = 172800 and INTERVAL_DAY.
        if (Bonus.checkBonuses(Bonus.FOR_SHOPPING, 2 * 24 * 3600, Bonus.INTERVAL_DAY) == 0) {
            BonusDialog.addBonus(getContext(), Bonus.FOR_SHOPPING);
        }
    }

    public void setInitialOffer(int offer) {
        mInitialOffer = offer;
    }
}
