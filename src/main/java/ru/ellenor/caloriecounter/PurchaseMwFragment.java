/*
 * Builds the purchase screen and handles what follows from it. updateDataImpl fills in a random
 * banner, the bonus total, the trial, discount and price texts. The purchase button starts the
 * billing flow, whose result comes back through onIabPurchaseFinished. Two long-press gestures add
 * more paths: one on the price opens a code entry that credits bonus pearls, and one on the bonus
 * image rechecks the purchase state in the background. onOpen saves and hides the remove-ad button
 * state, and onClose restores it from mAdVisibility. The success paths clear mAdVisibility so the
 * button stays hidden after leaving.
 */
package ru.ellenor.caloriecounter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.bonus.BonusDialogListener;
import ru.ellenor.caloriecounter.iaputil.BillingHelper;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.ImageLoader;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.SimpleEditDialog;
import ru.ellenor.caloriecounter.utils.Utils;

public class PurchaseMwFragment extends BaseMwFragment implements
		BillingHelper.OnIabPurchaseFinishedListener, PurchaseListener {
	private static final Logger LOG = LoggerFactory.getLogger(PurchaseMwFragment.class);
	
	/**
	 * Remove-ad button visibility captured in onOpen and written back in onClose; success paths
	 * set it to false so the restored state keeps the button hidden.
	 */
	private boolean mAdVisibility;
	/**
	 * True between the first back press and either the second press or the 10-second reset in
	 * onLeftButtonClick.
	 */
	private boolean mExitToastShowed;
	private ImageView mBanner;
	private TextView mRemainingTip;
	private TextView mDiscountTip;
	private TextView mPrice;
	/**
	 * Appended to the tracked event name in onPurchase, so by default the event is
	 * "DoPurchaseFromStart" until setReferer replaces it.
	 */
	private String mReferer = "Start";
	private Button mMarketPurchaseButton;
	private TextView mProFeatures;
	private TextView mTextBonus;
	/**
	 * When true, back no longer pops this screen but needs a double press to finish the activity.
	 */
	private boolean mNeedPurchase;
	private TextView mContactUs;
	private TextView mExpensiveText;
	
	public PurchaseMwFragment(MainActivity parent) {
		super(parent);
	}

	/**
	 * Read only in onLeftButtonClick, so it can be set at any time before back is pressed.
	 */
	public void setNeedPurchase(boolean value) {
		mNeedPurchase = value;
	}

	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.purchase_mw_fragment, null);

		mTextBonus = (TextView)v.findViewById(R.id.text_bonus);
		
		mRemainingTip = (TextView) v.findViewById(R.id.purchase_time);
		// Tapping the trial text explains bonuses in a dialog instead of acting on the trial
		// itself.
		mRemainingTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotifyDialog dlg = new NotifyDialog(
						PurchaseMwFragment.this.getOwner());
				dlg.setText(PurchaseMwFragment.this.getOwner().getString(
						R.string.bonus_info));
				dlg.setTextSize(PurchaseMwFragment.this.getOwner()
						.getResources().getDimension(R.dimen.text24));
				dlg.show();
			}
		});

		mDiscountTip = (TextView) v.findViewById(R.id.discount);

		mPrice = (TextView) v.findViewById(R.id.program_price);
		// A long press on the price is the only way into code entry; returning false leaves the
		// event unconsumed for the view's own long-click handling.
		mPrice.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SimpleEditDialog dialogInput = new SimpleEditDialog(
						PurchaseMwFragment.this.getOwner());
				dialogInput
						.setListener(new SimpleEditDialog.Listener() {
							@Override
							public void onEditDialogOk(String text) {
								// Validation, duplicate detection and crediting all happen in
								// onEnterCode; cancel does nothing.
								onEnterCode(text);
							}

							@Override
							public void onEditDialogCancel() {
							}
						});
				dialogInput
						.setTitle(PurchaseMwFragment.this.getOwner()
								.getString(R.string.get_bonus_pearls));
				dialogInput.setLegend(PurchaseMwFragment.this.getOwner()
						.getString(R.string.enter_code));
				dialogInput.show();
				return false;
			}
		});

		mBanner = (ImageView) v.findViewById(R.id.image_banner);

		mContactUs = (TextView) v.findViewById(R.id.contact_us);
		mContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getOwner().showFragment(ContactMwFragment.class);
			}
		});
		
		ImageView imageBonus = (ImageView)v.findViewById(R.id.image_bonus);
		imageBonus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The purchase check runs on a background thread because isPurchased can fail with
				// NoInternetException; the two flags carry its outcome to onPostExecute on the UI
				// thread.
				new AsyncTask<Void, Void, Void>() {
					volatile boolean error = false;
					volatile boolean purchased = false;
					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Reset the stored state and check the purchase again
							SettingsRecord.setIntValue("purchased", -1);
							purchased = Protect.getInstance().isPurchased(
									getOwner());
						} catch (Protect.NoInternetException e) {
							error = true;
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Order matters: a connection error wins, then a confirmed non-purchase
						// offers the gift request, and only a confirmed purchase runs the success
						// path.
						if (error) {
							Toast.makeText(
									getOwner(),
									getOwner().getString(
											R.string.error_noconnection),
									Toast.LENGTH_LONG).show();
						} else if (!purchased) {
							requestGift();
						} else {
							getOwner().popFragment();
							AdData.getInstance().disableAd();
							// Cleared so that onClose keeps the remove-ad button hidden after the
							// purchase is confirmed.
							mAdVisibility = false;
							new PurchaseSuccessDialog(getOwner()).show();
						}
					}
				}.execute();
				return false;
			}
		});
		mMarketPurchaseButton = (Button)v.findViewById(R.id.button_purchase_play);
		mMarketPurchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPurchase();
			}
		});
		
		mProFeatures = (TextView)v.findViewById(R.id.pro_features);
		// The features link is wired only when pro features are paid; otherwise the text is hidden
		// entirely.
		if (!Logic.getInstance().proFeaturesFree()) {
			// View.findViewById returns the view itself when its own id matches, so the listener
			// is set on mProFeatures.
			mProFeatures.findViewById(R.id.pro_features).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NotifyDialog dlg = new NotifyDialog(getOwner());
							dlg.setText(getOwner().getString(
									R.string.full_version_features)
									+ "\n"
									+ getOwner().getString(
											R.string.full_version_feature_list));
							dlg.show();
						}
					});
		} else {
			mProFeatures.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Asks for confirmation, then on OK posts the install data to the server's "requestGift" call,
	 * signed with a secret derived from the "tel" entry; success and failure only show a toast.
	 */
	private void requestGift() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getOwner());
		builder.setTitle(getOwner().getString(R.string.request_gift_title));
		builder.setMessage(getOwner().getString(
				R.string.request_gift));
		builder.setPositiveButton(getOwner().getString(R.string.button_ok),
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					ServerApi api = ServerApi.getInstance();
					
					Hashtable<String, String> data = Protect.getInstance().getInstallData(getOwner());
					api.requestWithWaitDialog(
							getOwner(), "requestGift",
							data, api.getSecret(data.get("tel")),
							new ServerApi.ServerApiListener() {
								@Override
								public void onCompleted(
										Hashtable<String, String> result) {
									Toast.makeText(
											getOwner(),
											getOwner().getString(
													R.string.request_gift_sent),
											Toast.LENGTH_LONG).show();
								}
								
								@Override
								public void onError(int code, String error) {
									Toast.makeText(
											getOwner(),
											getOwner().getString(
													R.string.request_gift_failed),
											Toast.LENGTH_LONG).show();
								}
							});
				}
			});
		builder.setNegativeButton(getOwner().getString(R.string.button_cancel),
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.show();
		// Stored when the dialog appears, whatever the user picks, as whole seconds; for example
		// 1,700,000,000,000 ms becomes 1,700,000,000, which fits in an int.
		SettingsRecord.setIntValue("external_payment_time", 
					(int)(Calendar.getInstance().getTimeInMillis() / 1000));
	}

	/**
	 * Checks the text against three tiers of four patterns each, worth 30, 50 and 150 pearls,
	 * stopping at the first match. A match sets id to 200, 300 or 400 plus the pattern index, so
	 * ids never overlap across tiers.
	 */
	private void onEnterCode(String text) {
		String[] codes30 = {
			"4621%02d91",
			"04%02d5578",
			"6%02d01182",
			"028%02d449",
		};
		
		int value = 0;
		int id = 0;
		// Codes embed the current month number
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		for (int ii = 0; ii < codes30.length; ++ii) {
			// Calendar.MONTH is zero-based, hence the +1 above; %02d pads it, so in the third
			// month the placeholder becomes "03" and codes from other months fail.
			String code = String.format(codes30[ii], month);
			if (code.equals(text)) {
				// For example, a match on the second 30-pearl pattern gives id 201 and value 30.
				id = 200 + ii;
				value = 30;
				break;
			}
		}
		
		String[] codes50 = {
			"9173%02d11",
			"64%02d1138",
			"0%02d70532",
			"421%02d144",
		};
		
		// Later tiers are scanned only while nothing has matched yet.
		if (value == 0) {
			for (int ii = 0; ii < codes50.length; ++ii) {
				String code = String.format(codes50[ii], month);
				if (code.equals(text)) {
					id = 300 + ii;
					value = 50;
					break;
				}
			}
		}
		
		String[] codes150 = {
			"9384%02d01",
			"55%02d4855",
			"3%02d00281",
			"331%02d559",
		};
		
		if (value == 0) {
			for (int ii = 0; ii < codes150.length; ++ii) {
				String code = String.format(codes150[ii], month);
				if (code.equals(text)) {
					id = 400 + ii;
					value = 150;
					break;
				}
			}
		}
		
		if (value == 0) {
			Toast.makeText(getOwner(), 
					getOwner().getString(R.string.code_invalid), 
					Toast.LENGTH_LONG).show(); 
		} else if (Bonus.checkBonuses(id, 0, 0) != 0) {
			Toast.makeText(getOwner(), 
					getOwner().getString(R.string.code_already_used), 
					Toast.LENGTH_LONG).show(); 
		} else {
			// Stamped with the current time in milliseconds; the id goes in as a string such as
			// "201".
			Bonus bonus = new Bonus(Calendar.getInstance().getTime().getTime(),
				"" + id, value);
			bonus.setDescription(getOwner().getString(R.string.bonus_pearls));
			BonusDialog.addBonus(getOwner(), bonus, new BonusDialogListener() {
				@Override
				public void onBonusWindowClosed() {
					// Once the total reaches 150, the largest single code value, ads are disabled
					// and the screen closes as after a purchase; below that only the displayed
					// numbers refresh.
					if (Bonus.getBonusTotal() >= 150) {
						mAdVisibility = false;
						AdData.getInstance().disableAd();
						getOwner().popFragment();
					} else {
						updateData();
					}
				}
			});
		}
		
	}

	@Override
	protected void updateDataImpl() {
		String[] banners = { "fitness1.jpg", "fitness2.jpg", "fitness3.jpg",
				"fitness4.jpg", "fitness5.jpg", "fitness6.jpg", };
		// A new banner is picked on each refresh from six assets; if loading fails, the previous
		// image stays.
		Random rand = new Random();
		int index = rand.nextInt(banners.length);
		Bitmap bmp = ImageLoader.getBitmapFromAsset(getOwner(), banners[index]);
		if (bmp != null) {
			mBanner.setImageDrawable(new BitmapDrawable(getOwner()
					.getResources(), bmp));
		}
		
		mTextBonus.setText("" + Bonus.getBonusTotal());
		
		// Defaults to true, so when the check fails for lack of connection the screen shows the
		// expired text rather than a day count.
		boolean trialExpired = true;
		try {
			trialExpired = Protect.getInstance().isTrialExpired(getOwner());
		} catch (Protect.NoInternetException e) {
		}
		if (trialExpired) {
			mRemainingTip.setText(getOwner().getString(R.string.trial_expired));
		} else {
			mRemainingTip.setText(Protect.getInstance().getRemainingDaysText(
					getOwner()));
		}
		mDiscountTip.setText(Protect.getInstance().getDiscountText(getOwner()));
		mPrice.setText(Protect.getInstance().getPriceText(getOwner()));
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.purchase_caption);
	}

	@Override
	public void onLeftButtonClick() {
		// With a required purchase, the first back press only warns, and a second press within 10
		// seconds finishes the whole activity.
		if (mNeedPurchase) {
			if (mExitToastShowed) {
				getOwner().finish();
			} else {
				Toast.makeText(getOwner(), R.string.root_toast_repete_for_exit,
						Toast.LENGTH_LONG).show();
				mExitToastShowed = true;
				// Resets the flag after 10 seconds, so a later single press warns again instead of
				// exiting.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
						mExitToastShowed = false;
					}
				}).start();
			}
		} else {
			getOwner().popFragment();
		}
	}

	private void showError(String error) {
		NotifyDialog dlg = new NotifyDialog(getOwner());
		dlg.setText(error);
		dlg.show();
	}

	@Override
	public void onIabPurchaseFinished(BillingResult result, List<Purchase> info) {
		// USER_CANCELED is not treated as an error; with no purchase list it simply does nothing.
		if (result.getResponseCode() != BillingResponseCode.OK
				&& result.getResponseCode() != BillingResponseCode.USER_CANCELED) {
			LOG.error("Error purchasing: " + result.getDebugMessage());
			showError(getOwner().getString(R.string.purchase_error));
		}
		else if (info != null) {
			for (Purchase purchase : info) {
				// Purchases in any state other than PURCHASED, such as pending ones, are only
				// logged and skipped.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					LOG.info("Purchase not completed, state "
							+ purchase.getPurchaseState());
					continue;
				}
				LOG.debug("Purchase successful.");
				int discount = Protect.getInstance().getDiscount(getOwner());
				// Only the first product of each purchase is checked.
				String sku = purchase.getProducts().get(0);
				// The base product is always accepted; a discounted product needs enough discount
				// level, so discount25 needs at least 2, discount50 at least 3 and discount75 at
				// least 4. For example, discount50 bought at level 2 is rejected with an error.
				if (sku.equals("full_key_base")
						|| (sku.equals("full_key_discount25") && discount >= 2)
						|| (sku.equals("full_key_discount50") && discount >= 3)
						|| (sku.equals("full_key_discount75") && discount >= 4)) {
					Protect.getInstance().markPurchased(sku, getOwner());
					LOG.info("Purchase successful");
					getOwner().popFragment();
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

	@Override
	public void onPurchase() {
		Utils.trackScreen(getOwner(), "DoPurchaseFrom" + mReferer);
		try {
			// Passing this as the listener routes the billing result to onIabPurchaseFinished; an
			// IllegalStateException from the helper is shown as a purchase error.
			Protect.getInstance().helper().launchPurchaseFlow(getOwner(),
				Protect.getInstance().getSku(getOwner()), this);
		} catch (IllegalStateException e) {
			LOG.error("Error purchasing: " + e.getMessage());
			showError(getOwner().getString(R.string.purchase_error));
		}
	}

	@Override
	public void onOpen() {
		// Saves the current remove-ad button state before hiding it, so onClose can put it back.
		mAdVisibility = AdData.getInstance().getRemoveAdButtonVisible();
		AdData.getInstance().setRemoveAdButtonVisible(false, true);
		Utils.trackScreen(getOwner(), "Purchase");
	}

	@Override
	public void onClose() {
		AdData.getInstance().setRemoveAdButtonVisible(mAdVisibility, true);
	}

	/**
	 * Only affects the tracking name, so it must be set before onPurchase to take effect.
	 */
	public void setReferer(String value) {
		mReferer = value;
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
