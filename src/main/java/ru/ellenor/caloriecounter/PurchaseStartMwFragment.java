/*
 * Builds the first-start purchase screen with a random banner, the price, a purchase button and a
 * skip button. The skip button and back both just pop the screen. Billing results go through the
 * same product and discount checks as in PurchaseMwFragment. On success it pops itself, then opens
 * registration and water settings. onCreateView calls onOpen itself, so the remove-ad button state
 * is saved and hidden before the view exists.
 */
package ru.ellenor.caloriecounter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ellenor.caloriecounter.iaputil.BillingHelper;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.settings.SettingsWaterMwFragment;
import ru.ellenor.caloriecounter.sync.ui.RegisterMwFragment;
import ru.ellenor.caloriecounter.utils.ImageLoader;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class PurchaseStartMwFragment extends BaseMwFragment implements BillingHelper.OnIabPurchaseFinishedListener,
		PurchaseListener {
	private static final Logger LOG = LoggerFactory.getLogger(PurchaseStartMwFragment.class);
	
	/**
	 * Remove-ad button state saved in onOpen and restored in onClose.
	 */
	private boolean mAdVisibility;
	private boolean mExitToastShowed;
	private ImageView mBanner;
	private TextView mPrice;
	private Button mMarketPurchaseButton;
	
	public PurchaseStartMwFragment(MainActivity parent) {
		super(parent);
	}

	@Override
	public View onCreateView() {
		// Called here so the saved button state and the hiding happen as the view is built.
		onOpen();
		
		View v = View.inflate(getOwner(), R.layout.purchase_start_mw_fragment, null);

		mPrice = (TextView) v.findViewById(R.id.program_price);

		mBanner = (ImageView) v.findViewById(R.id.image_banner);

		mMarketPurchaseButton = (Button)v.findViewById(R.id.button_purchase_play);
		mMarketPurchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPurchase();
			}
		});
		
		// Skipping leaves without purchasing and shows no further screens.
		v.findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOwner().popFragment();
			}
		});
		
		return v;
	}

	@Override
	protected void updateDataImpl() {
		String[] banners = { "fitness1.jpg", "fitness2.jpg", "fitness3.jpg",
				"fitness4.jpg", "fitness5.jpg", "fitness6.jpg", };
		Random rand = new Random();
		int index = rand.nextInt(banners.length);
		Bitmap bmp = ImageLoader.getBitmapFromAsset(getOwner(), banners[index]);
		if (bmp != null) {
			mBanner.setImageDrawable(new BitmapDrawable(getOwner()
					.getResources(), bmp));
		}
		
		// Only the price is shown here, with no trial, discount or bonus texts.
		mPrice.setText(Protect.getInstance().getPriceText(getOwner()));
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.purchase_caption);
	}

	@Override
	public void onLeftButtonClick() {
		getOwner().popFragment();
	}

	private void showError(String error) {
		NotifyDialog dlg = new NotifyDialog(getOwner());
		dlg.setText(error);
		dlg.show();
	}

	@Override
	public void onIabPurchaseFinished(BillingResult result, List<Purchase> info) {
		if (result.getResponseCode() != BillingResponseCode.OK
				&& result.getResponseCode() != BillingResponseCode.USER_CANCELED) {
			LOG.error("Error purchasing: " + result.getDebugMessage());
			showError(getOwner().getString(R.string.purchase_error));
		}
		else if (info != null) {
			for (Purchase purchase : info) {
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					LOG.info("Purchase not completed, state "
							+ purchase.getPurchaseState());
					continue;
				}
				LOG.debug("Purchase successful.");
				int discount = Protect.getInstance().getDiscount(getOwner());
				String sku = purchase.getProducts().get(0);
				// Same acceptance rule as the other purchase screen: base always, discounted
				// products only at discount levels 2, 3 and 4 or above.
				if (sku.equals("full_key_base")
						|| (sku.equals("full_key_discount25") && discount >= 2)
						|| (sku.equals("full_key_discount50") && discount >= 3)
						|| (sku.equals("full_key_discount75") && discount >= 4)) {
					Protect.getInstance().markPurchased(sku, getOwner());
					LOG.info("Purchase successful");
					// After this screen is popped, registration and then water settings are shown
					// in that order, followed by the success dialog.
					getOwner().popFragment();
					getOwner().showFragment(RegisterMwFragment.class);
					getOwner().showFragment(SettingsWaterMwFragment.class);
					new PurchaseSuccessDialog(getOwner()).show();

					AdData.getInstance().disableAd();
				} else {
					showError(getOwner().getString(R.string.purchase_error));
					LOG.info("Wrong product: " + sku + ", discount "
							+ discount);
				}
			}
		}
	}

	/**
	 * Runs the success navigation of onIabPurchaseFinished without going through billing and
	 * without markPurchased.
	 */
	private void testPurchaseFlowOk() {
		getOwner().popFragment();
		getOwner().showFragment(RegisterMwFragment.class);
		getOwner().showFragment(SettingsWaterMwFragment.class);
		new PurchaseSuccessDialog(getOwner()).show();
		
		AdData.getInstance().disableAd();
	}

	@Override
	public void onPurchase() {
		// Tracked under a fixed name, since this screen has no referer.
		Utils.trackScreen(getOwner(), "DoPurchaseFromFirstStart");
		try {
			Protect.getInstance().helper().launchPurchaseFlow(getOwner(),
				Protect.getInstance().getSku(getOwner()), this);
		} catch (IllegalStateException e) {
			LOG.error("Error purchasing: " + e.getMessage());
			showError(getOwner().getString(R.string.purchase_error));
		}
	}

	@Override
	public void onOpen() {
		mAdVisibility = AdData.getInstance().getRemoveAdButtonVisible();
		AdData.getInstance().setRemoveAdButtonVisible(false, true);
	}

	@Override
	public void onClose() {
		AdData.getInstance().setRemoveAdButtonVisible(mAdVisibility, true);
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
}
