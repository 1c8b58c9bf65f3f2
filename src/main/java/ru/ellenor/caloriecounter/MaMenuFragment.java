/*
 * Side menu of the main activity: onCreateView inflates the menu layout, tints its icons and
 * attaches a click handler to each item, and most handlers close the menu and then open a screen
 * or dialog through the owning activity. updateDataImpl refreshes the purchase state into
 * mPurchased, hides the purchase item once bought and sets the water item's icon to a lock or a
 * disclosure arrow. The sync and water handlers read mPurchased when clicked, so they follow the
 * state from the latest updateDataImpl. Update checks and the server-side reset run in AsyncTasks
 * and report back through NotifyDialog; picking a language restarts the activity.
 */
package ru.ellenor.caloriecounter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.settings.SettingsMwFragment;
import ru.ellenor.caloriecounter.settings.SettingsWaterMwFragment;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.sync.ui.LoginMwFragment;
import ru.ellenor.caloriecounter.sync.ui.RegisterMwFragment;
import ru.ellenor.caloriecounter.sync.ui.SyncSettingsMwFragment;
import ru.ellenor.caloriecounter.tips.TipsMwFragment;
import ru.ellenor.caloriecounter.utils.ConfirmDialog;
import ru.ellenor.caloriecounter.utils.LanguageDialog;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.NotifyDialogListener;
import ru.ellenor.caloriecounter.utils.Utils;

public class MaMenuFragment extends BaseFragment
	implements LanguageDialog.Listener
{	
	/**
	 * Water item icon; updateDataImpl sets it to a lock when water settings need a purchase,
	 * otherwise to a disclosure arrow.
	 */
	private ImageView mImageWater; 
	/**
	 * Purchase item, kept so updateDataImpl can hide it with GONE; nothing in this class makes it
	 * visible again.
	 */
	private View mMenuPurchase;
	private String oldAppUrl="https://downloads.example/CalorieCounter.4.38.apk";
	public MaMenuFragment(MainActivity owner)
	{
		super(owner);
	}
	
	/**
	 * Last known purchase state from Protect; false until updateDataImpl gets a result, and
	 * unchanged when that check throws NoInternetException. The sync and water handlers gate on it
	 * together with proFeaturesFree.
	 */
	private boolean mPurchased=false;

	/**
	 * Images tinted with R.color.bg_detail in onCreateView; each id must exist in the menu layout
	 * and hold a drawable, because the loop calls getDrawable on the found view.
	 */
	private int [] mDetailIds=
		{
			R.id.image_detail_1,R.id.image_detail_2,R.id.image_detail_3,
			R.id.image_detail_4,R.id.image_detail_5, R.id.image_detail_6,
			R.id.image_sync, R.id.image_detail_9,
			R.id.image_detail_10,R.id.image_detail_11
		};


	@Override
	public View onCreateView()
	{
		View view=View.inflate(getOwner(),R.layout.ma_fragment_menu,null);
		
		// Fonts
		
		TextView main_caption_text=(TextView)view.findViewById(R.id.main_caption_text);
		main_caption_text.setTypeface(Fonts.getRobotoLight());
		
		// Images
		
		for (int i=0;i<mDetailIds.length;i++)
		{
			ImageView iv=(ImageView)view.findViewById(mDetailIds[i]);
			
			// The layout image is swapped for the tinted result, so its color comes from
			// bg_detail.
			iv.setImageDrawable(TintedDrawable.getTintedDrawable(getOwner(),iv.getDrawable(),R.color.bg_detail));
		}
		
		mImageWater=(ImageView)view.findViewById(R.id.image_water);
		
		view.findViewById(R.id.button_close_menu).setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					getOwner().showMenu(false);
				}
			});
		
		// The menu is not closed here; onLanguageSelected closes it once the dialog reports a
		// choice.
		view.findViewById(R.id.menuitem_select_language).setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					LanguageDialog ld=new LanguageDialog(getOwner(), MaMenuFragment.this);
					ld.show();
				}
			});
		
		view.findViewById(R.id.menuitem_rate).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getOwner().showMenu(false);
					
					// Only the OK choice is handled: it calls Utils.rateApp.
					NotifyDialog dialog=new NotifyDialog(getOwner());
					dialog.setListener(new NotifyDialogListener()
						{
							@Override
							public void onNotifyDialogOk()
							{
								Utils.rateApp(getOwner());
							}
						});
					
					dialog.setText(getOwner().getString(R.string.rate_reminder));
					dialog.show();
				}
		});
		
		// Kept in mMenuPurchase for updateDataImpl; the label set below reads as removing ads
		// instead of purchasing when proFeaturesFree is true.
		mMenuPurchase=view.findViewById(R.id.menuitem_purchase);
		mMenuPurchase.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					getOwner().showMenu(false);

					PurchaseMwFragment purchaseFragment=
							(PurchaseMwFragment)getOwner().showFragment(PurchaseMwFragment.class);
					// The referer tells the purchase screen which item opened it; the water item
					// passes "Water" instead.
					purchaseFragment.setReferer("Menu");					
				}
			});

		((TextView)view.findViewById(R.id.menuitem_purchase_text)).setText(
				getOwner().getString(Logic.getInstance().proFeaturesFree() ? R.string.menu_remove_ads : R.string.menu_purchase));
		view.findViewById(R.id.menuitem_subscribe).setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					getOwner().showMenu(false);
					SubscribeDialog subDialog = new SubscribeDialog(getOwner());
					// The dialog is parented to the root fragment, not to this menu, which was
					// just closed.
					subDialog.setParent(getOwner().getRootFragment());
					subDialog.show();
				}
			
		});
		view.findViewById(R.id.menuitem_complaint).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						getOwner().showMenu(false);
						getOwner().showFragment(ComplaintMwFragment.class);
					}
				});
		
		view.findViewById(R.id.menuitem_tip).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						getOwner().showMenu(false);
						TipsMwFragment tipsFragment=(TipsMwFragment)getOwner().showFragment(TipsMwFragment.class);
						tipsFragment.generate(false);
					}
				});

		view.findViewById(R.id.menuitem_settings).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{
						getOwner().showMenu(false);
						getOwner().showFragment(SettingsMwFragment.class);
					}
				});

		view.findViewById(R.id.menuitem_sync).setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					getOwner().showMenu(false);
					
					// Example: not purchased and pro features not free opens login; otherwise an
					// empty stored sync_username opens registration and any other value opens sync
					// settings.
					if (!mPurchased && !Logic.getInstance().proFeaturesFree())
					{
						getOwner().showFragment(LoginMwFragment.class);
					}
					else
					{
						if (SettingsRecord.getValue("sync_username","").equals(""))
							getOwner().showFragment(RegisterMwFragment.class);
						else
							getOwner().showFragment(SyncSettingsMwFragment.class);
					}
				}
			});


		view.findViewById(R.id.menuitem_water).setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View view)
				{
					getOwner().showMenu(false);

					// A locked user gets the purchase screen tagged "Water"; an unlocked user goes
					// straight to the water settings.
					if (!mPurchased && !Logic.getInstance().proFeaturesFree())
					{
						PurchaseMwFragment purchaseFragment=
								(PurchaseMwFragment)getOwner().showFragment(PurchaseMwFragment.class);
						purchaseFragment.setReferer("Water");					
					}
					else
						getOwner().showFragment(SettingsWaterMwFragment.class);
				}
			});
		
		view.findViewById(R.id.menuitem_updates).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The check runs off the UI thread. Any exception is kept and shown to
						// the user instead of the "no updates" message.
						new AsyncTask<Void, Void, Void>()
						{
							// Set in doInBackground and read in onPostExecute, which AsyncTask
							// runs on the UI thread after the background step ends.
							boolean hasNewFoods=false;
							volatile Exception error=null;
							@Override
							protected Void doInBackground(Void... params)
							{
								hasNewFoods=false;
								
								try
								{
									UncategorizedFoodLoader loader=UncategorizedFoodLoader.getInstance();
									hasNewFoods=(loader.hasNewData(getOwner()));
								}
								catch (Exception e)
								{							
									error=e;
								}
								
								return null;
							}
							
							@Override
				         	protected void onPostExecute(Void v)
				         	{
								if (error!=null)
								{
									NotifyDialog dialog=new NotifyDialog(getOwner());
									dialog.setText(error.toString());
									dialog.show();
								}
								else if (hasNewFoods)
								{
									// The loader's update time is reset only when new foods were
									// found, before the user is told.
									UncategorizedFoodLoader.getInstance().resetUpdateTime();
									NotifyDialog dialog=new NotifyDialog(getOwner());
									dialog.setText(getOwner().getString(R.string.updates_found));
									dialog.show();
								}
								else
								{
									NotifyDialog dialog=new NotifyDialog(getOwner());
									dialog.setText(getOwner().getString(R.string.no_updates));
									dialog.show();
								}
				         	}
						}.execute();
					}
		});

		view.findViewById(R.id.menuitem_reset).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final ConfirmDialog dialog=new ConfirmDialog(getOwner());
						dialog.setText(getOwner().getString(R.string.reset_confirm));
						dialog.setOkButtonText(getOwner().getString(R.string.button_yes));
						dialog.setCancelButtonText(getOwner().getString(R.string.button_no));
						dialog.setListener(new ConfirmDialog.Listener()
							{
								@Override
								public void onConfirmDialogOk()
								{
									dialog.dismiss();
									// Sync counts as on when the setting equals 1; then the server
									// data is reset first, and local data is wiped only if that
									// succeeds.
									boolean sync=(SettingsRecord.getIntValue("synchronization",0)==1);
									
									if (sync)
									{
										final ProgressDialog mSpinner=new ProgressDialog(getOwner());
										mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
										mSpinner.setMessage(getOwner().getString(R.string.synchronizing));
										// Back and outside touches can't close the spinner, so the
										// user waits for the server reset; onPostExecute dismisses
										// it on both outcomes.
										mSpinner.setCancelable(false);
										mSpinner.setCanceledOnTouchOutside(false);
										mSpinner.show();
										
										new AsyncTask<Void, Void, Void>()
										{
											volatile boolean error=false;
											
											@Override
											protected Void doInBackground(Void... params)
											{
												try
												{
													SyncEngine.getInstance().reset();
												}
												catch (Exception e)
												{
													// Any failure becomes a flag; the user then sees the
													// no-connection text whatever the cause, and local
													// data stays as it was.
													error=true;
												}
												
												return null;
											}
											
											 @Override
								         	protected void onPostExecute(Void v)
								         	{
												 mSpinner.dismiss();
												 
												 if (error)
												 {
													NotifyDialog errorDialog=new NotifyDialog(getOwner());
													errorDialog.setText(getOwner().getString(R.string.reset_no_connection));
													errorDialog.show();
												 }
												 else
												 {
													 // Same local reset as the no-sync branch: close the
													 // menu, set program 0, reset all history, then
													 // refresh every fragment so it shows the emptied
													 // data.
													 getOwner().showMenu(false);
													 Configuration.getInstance().setProgram(0);
													History.getInstance().resetAll();
													getOwner().refreshAllFragments();
												 }
								         	}
										}.execute();
									}
									else
									{
										// Without sync the local reset runs at once on the UI
										// thread.
										getOwner().showMenu(false);
										Configuration.getInstance().setProgram(0);
										History.getInstance().resetAll();
										getOwner().refreshAllFragments();
									}										
								}
								
								@Override
								public void onConfirmDialogCancel()
								{
									dialog.dismiss();
								}
							});
						dialog.show();
					}
				});
		
		view.findViewById(R.id.menuitem_bonusreset).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final ConfirmDialog dialog=
								new ConfirmDialog(getOwner());
						dialog.setText(getOwner().getString(R.string.bonus_reset_prompt));
						dialog.setOkButtonText(getOwner().getString(R.string.button_yes));
						dialog.setCancelButtonText(getOwner().getString(R.string.button_no));
						dialog.setListener(new ConfirmDialog.Listener()
							{
								@Override
								public void onConfirmDialogOk()
								{
									dialog.dismiss();
									// Bonuses, install time and the root fragment's first-start
									// state are all reset before the refresh, so the refreshed
									// fragments see the new state.
									Bonus.clearBonuses();
									Protect.getInstance().resetInstallTime();
									getOwner().getRootFragment().setFirstStart();
									getOwner().refreshAllFragments();
									getOwner().showMenu(false);
								}
								
								@Override
								public void onConfirmDialogCancel()
								{
									dialog.dismiss();
								}
							});
						dialog.show();
					}
				});
		
		return view;
	}

	@Override
	protected void updateDataImpl()
	{
		try
		{
			// An offline check leaves mPurchased as it was, so a NoInternetException never turns
			// an earlier true into false.
			mPurchased=Protect.getInstance().isPurchased(getOwner());
		}
		catch (Protect.NoInternetException e)
		{
		}
		
		if (mPurchased)
		{
			// Already purchased: hide the purchase menu item
			
			mMenuPurchase.setVisibility(View.GONE);
		}

		// Example: not purchased and proFeaturesFree false gives the lock icon; either being true
		// gives the disclosure icon.
		int iconId=(mPurchased || Logic.getInstance().proFeaturesFree()) ?
				R.drawable.mask_icon_disclosure : R.drawable.mask_icon_lock;
		Drawable d=this.getOwner().getResources().getDrawable(iconId);
		
		mImageWater.setImageDrawable(
				TintedDrawable.getTintedDrawable(
						getOwner(),d, R.color.bg_detail));
	}

	@Override
	public void onLanguageSelected(String language)
	{
		// A null language skips setting it, but the menu still closes and the activity still
		// restarts.
		if (language!=null)
			LanguageUtils.setLanguage(language,getOwner());
		
		getOwner().showMenu(false);
		// The activity finishes and is started again from its own intent, so every view is built
		// anew.
		Intent intent = getOwner().getIntent();
		getOwner().finish();
		getOwner().startActivity(intent);	
	}
}
