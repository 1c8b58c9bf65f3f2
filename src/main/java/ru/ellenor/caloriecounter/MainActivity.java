/*
 * Runs the app's single screen: it orders the startup steps, then hosts the root, menu and
 * disclaimer views by adding and removing them in one FrameLayout. Startup is a chain of
 * callbacks: language choice, then a disclaimer on the first run, then an optional update of
 * uncategorized foods, then a background task that prepares data and purchase state before the
 * root view is attached and sync and ads are set up. Background work reports progress through a
 * Handler that owns a progress dialog. Until startup finishes, the shared mInteractionEnabled flag
 * makes the dispatch overrides swallow all input. After startup, sync callbacks and incoming
 * intents drive the dialogs, refreshes and fragment navigation.
 */
package ru.ellenor.caloriecounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ellenor.caloriecounter.food.FoodEatingDialog;
import ru.ellenor.caloriecounter.food.FoodMwFragment;
import ru.ellenor.caloriecounter.food.FoodMwFragmentFood;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.MoodRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.mood.MoodMwFragment;
import ru.ellenor.caloriecounter.notification.NotificationLoader;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.reminder.ReminderHelper;
import ru.ellenor.caloriecounter.social.FacebookHelper;
import ru.ellenor.caloriecounter.social.ShareProgress;
import ru.ellenor.caloriecounter.social.SocialMwFragment;
import ru.ellenor.caloriecounter.social.SocialMwFragmentTwitter;
import ru.ellenor.caloriecounter.social.SocialMwFragmentVk;
import ru.ellenor.caloriecounter.start.DisclaimerMwFragment;
import ru.ellenor.caloriecounter.sync.SyncEngine;
import ru.ellenor.caloriecounter.utils.ConfirmDialog;
import ru.ellenor.caloriecounter.utils.ImageLoader;
import ru.ellenor.caloriecounter.utils.LanguageDialog;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.PhotoCompleter;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Views are swapped in mFrameMain by hand, so methods that touch mRootFragment expect the startup
 * chain to have created it, except where they check for null.
 */
public class MainActivity extends Activity implements LanguageDialog.Listener, SyncEngine.SyncListener {
    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Request code for a photo taken from the food screen; onActivityResult sends the decoded
     * bitmap to FoodMwFragment.
     */
    public static final int REQUEST_PHOTO_FROM_FOOD = 10101;
    /**
     * Request code for a photo taken from the mood screen; the bitmap goes to MoodMwFragment.
     */
    public static final int REQUEST_PHOTO_FROM_MOOD = 10102;

    /**
     * Created in onCreate, so it is bound to the main thread's looper; background tasks and
     * History post UPDATE_PROGRESS messages to it, and those messages update mSpinner on the UI
     * thread.
     */
    private Handler mProgressHandler;
    /**
     * Shared by first-start progress and sync progress; each use replaces the dialog, and each
     * dismiss is wrapped in try because the old dialog may no longer be attached to a window.
     */
    private ProgressDialog mSpinner;
    private FrameLayout mFrameMain;
    private MaRootFragment mRootFragment;
    private MaMenuFragment mMenuFragment;
    private DisclaimerMwFragment mDisclaimerFragment;
    /**
     * True while the menu view has replaced the root view; set as soon as an animation starts, so
     * a second call during the animation does nothing.
     */
    private boolean mMenuShowed;
    /**
     * While false, every dispatch override below consumes the event, so no key, touch, trackball
     * or accessibility event reaches the views.
     */
    private boolean mInteractionEnabled;
    private HelpDialog mHelpDialog;

    /**
     * Time in milliseconds of the last sync error toast; 0 lets the first error through at once.
     */
    private long mSyncErrorShowTime = 0;

    /**
     * Held until the root fragment exists, then passed to it once and cleared.
     */
    private Bonus mAdminBonus;
    
    protected void enableMainProgress(boolean enable) {
    	mFrameMain.findViewById(R.id.progressBar).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The stored language is applied before the layout is inflated.
    	LanguageUtils.setContextLanguage(LanguageUtils.getLanguage(this), this);
    	
        Fonts.init(this);
    	setContentView(R.layout.activity_main);

    	FacebookSdk.setClientToken("YOUR_FACEBOOK_CLIENT_TOKEN");
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookHelper.instance().init(this);
    	
    	// Message protocol: arg1 is progress out of 100, and arg1 == 0 means a new stage, so any
    	// old dialog is dismissed and a fresh one is opened; a nonzero arg2 is a string resource
    	// id that replaces the message text. For example, arg1=0, arg2=R.string.downloading_update
    	// opens a new dialog that says the update is downloading, at progress 0.
    	mProgressHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case History.UPDATE_PROGRESS:
                	// A new stage hides the inline progress bar because the dialog now shows the
                	// progress.
                	if (msg.arg1 == 0) {
                		enableMainProgress(false);
                		
                    	try {
	                		if  (mSpinner != null)
	                			mSpinner.dismiss();
                    	} catch (Exception e) { }
                    	
                		mSpinner = new ProgressDialog(MainActivity.this);
                		mSpinner.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                	    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
                	    mSpinner.setMessage(getString(R.string.first_start));
                	    mSpinner.setMax(100);
                	    mSpinner.setCancelable(false);
                	    mSpinner.setCanceledOnTouchOutside(false);
                	    try {
                	    	mSpinner.show();
                	    } catch (Exception e) { }
                	}

                	// The message is changed after the dialog opens, so the default first_start
                	// text stays only when arg2 is 0.
                	if (msg.arg2 != 0 && mSpinner != null)
                		mSpinner.setMessage(getString(msg.arg2));
                	
                	if (mSpinner != null)
                		mSpinner.setProgress(msg.arg1);
                	
                	break;
                }
                super.handleMessage(msg);
            }
        };    	

    	// No stored language means this is the first launch; the dialog calls onLanguageSelected
    	// with the choice, while later launches pass null and go straight on with startup.
    	if (LanguageUtils.getLanguage(this) == null) {
    		Utils.trackScreen(this, "Initial");
    		new LanguageDialog(this, this).show();
    	} else {
    		onLanguageSelected(null);
    	}
    }
    
    public void onLanguageSelected(String language) {
    	// A new language is saved and the activity is restarted with its own intent; the new
    	// instance does the rest of the start.
    	if (language != null) {
	    	LanguageUtils.setLanguage(language, this);

	    	Intent intent = getIntent();
	    	finish();
	    	startActivity(intent);
	    	return;
    	}
    	
    	// With a null language the rest of startup runs here.
    	mFrameMain = (FrameLayout) findViewById(R.id.root_frame);
        
    	// History gets the handler so its long operations can drive the progress dialog.
    	History.init(getApplicationContext(), mProgressHandler);
    	
    	Protect.getInstance().setContext(getApplicationContext());

        // "runs" is raised only at the end of a full start, so 0 means the disclaimer has never
        // been passed; closeDisclaimer leads back into onDisclaimerClosed.
        int runs = SettingsRecord.getIntValue("runs", 0);
        
    	if (runs <= 0) {
        	mDisclaimerFragment = new DisclaimerMwFragment(this);
        	openDisclaimer();
    	} else {
    		onDisclaimerClosed();
    	}    	
    }
    
    public void onDisclaimerClosed() {
    	// The update time is stored before the network check starts, whatever the check later
    	// returns.
    	if (UncategorizedFoodLoader.getInstance().needCheckUpdates()) {
    		UncategorizedFoodLoader.getInstance().saveUpdateTime();
    		
    		new AsyncTask<Void, Void, Void>() {
    			boolean hasNewFoods = false;

				@Override
				protected Void doInBackground(Void... params) {
					hasNewFoods = false;
					
					// Any failure of the check counts as "no new foods", so startup goes on.
					try {
						hasNewFoods = UncategorizedFoodLoader.getInstance().hasNewData(MainActivity.this);
					} catch (Exception e) { }
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Every branch ends in onUncategorizedFoodUpdated: at once when there is
					// nothing new or the user cancels, or after the download when the user
					// confirms.
					if (hasNewFoods) {
						ConfirmDialog dialog = new ConfirmDialog(MainActivity.this);
						dialog.setText(getString(R.string.new_foods_available));
						dialog.setListener(new ConfirmDialog.Listener() {
							
							@Override
							public void onConfirmDialogOk() {
								updateUncategorizedFood();
							}
							
							@Override
							public void onConfirmDialogCancel() {
								onUncategorizedFoodUpdated();
							}
						});
						dialog.show();
					} else {
						onUncategorizedFoodUpdated();
					}
				}
			}.execute();
		} else {
	    	onUncategorizedFoodUpdated();
		}
    }
    
    /**
     * Downloads and then parses the uncategorized food list on a background thread. Each phase
     * sends arg1=0 so the handler opens a fresh dialog with that phase's text. A download failure
     * skips parsing. Either failure shows a toast, and startup goes on in every case.
     */
    public void updateUncategorizedFood() {
		new AsyncTask<Void, Void, Void>() {
			boolean error = false;
			
			@Override
			protected Void doInBackground(Void... params) {
				error = false;
				
    			Message msg = new Message();
    			msg.what = History.UPDATE_PROGRESS;
    			msg.arg1 = 0;
    			msg.arg2 = R.string.downloading_update;
    			mProgressHandler.sendMessage(msg);

				try {
					UncategorizedFoodLoader.getInstance().loadFood(MainActivity.this);
				} catch (Exception e) {
					error = true;
					return null;
				}

				msg = new Message();
    			msg.what = History.UPDATE_PROGRESS;
    			msg.arg1 = 0;
    			msg.arg2 = R.string.first_start;
    			mProgressHandler.sendMessage(msg);
				
				try {
					UncategorizedFoodLoader.getInstance().parseFood(MainActivity.this);
				} catch (Exception e) {
					error = true;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (error)
					Toast.makeText(MainActivity.this, getString(R.string.request_gift_failed), Toast.LENGTH_LONG).show();
				
            	// The inline progress bar comes back while the next startup task runs; that task
            	// hides it again when it finishes.
            	try {
            		if  (mSpinner != null)
            			mSpinner.dismiss();
            		enableMainProgress(true);
            	} catch (Exception e) { }
            	
            	onUncategorizedFoodUpdated();
			}
		}.execute();
    }
    
    /**
     * Finishes startup. The background part prepares data, counts the run and checks purchase
     * state. onPostExecute then attaches the root view, turns on interaction, and sets up sync,
     * notifications and ads on the UI thread.
     */
    public void onUncategorizedFoodUpdated() {
    	AdData.getInstance().setFirstStart();
    	
    	AdData.getInstance().loadAdmobInterstitialAd(this);
        
    	new AsyncTask<Void, Void, Void>() { 
            @Override
			protected Void doInBackground(Void... params) {

            	
            	// An empty food table means the database is being filled from nothing, so a
            	// progress dialog is opened for the first-start stage.
            	if (Food.getFoodsCount() == 0) {
	                Message msg = new Message();
	                msg.what = History.UPDATE_PROGRESS;
	                msg.arg1 = 0;
	                mProgressHandler.sendMessage(msg);
            	}
            	
            	// Configuration and Logic are set up here, before Logic.getInstance() is queried
            	// further down in this task and in onPostExecute.
            	Configuration.init(MainActivity.this);
            	Logic.init(MainActivity.this);
            	
            	OnlineSearch.getInstance().loadMissingFoods(MainActivity.this);

            	Protect.getInstance().initIABHelper();
            	
                mRootFragment = new MaRootFragment(MainActivity.this);
                mMenuFragment = new MaMenuFragment(MainActivity.this);
                
                // Each full start adds one to the run count. On the very first (runs == 1) the
                // installed versionCode is stored under "newVersion"; a failed package lookup just
                // skips this.
                int runs = SettingsRecord.getIntValue("runs", 0);
                runs++;
                SettingsRecord.setIntValue("runs", runs);
                if (runs == 1) {
                	try {
	                	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	                	SettingsRecord.setIntValue("newVersion", pinfo.versionCode);
	                } catch (Exception e) { }
                }

            	// Unpurchased users get the purchase screen on every fourth run after the fourth
            	// (8, 12, 16, ...), unless pro features are free or a recent external payment
            	// proves a purchase. A NoInternetException skips the whole check for this start.
            	try {
            		if (!Protect.getInstance().isPurchased(MainActivity.this)) {
            			boolean byPayment = false;
            			// External payment made within the last day
            			if (SettingsRecord.getIntValue("external_payment_time", 0)
            					> Calendar.getInstance().getTimeInMillis() / 1000 - 86400) {
            				Protect.getInstance().firstStartCheck(MainActivity.this);
            				byPayment = Protect.getInstance().isPurchased(MainActivity.this);
            			}
            			
            			if ((!byPayment) && (!Logic.getInstance().proFeaturesFree()))
            				if ((runs > 4) && (runs % 4 == 0))
            					(mRootFragment).showPurchase(true);
            		}
            	} catch (Protect.NoInternetException e) { }

            	// Day info for the whole history is recalculated once; the flag is set only after
            	// the update returns, so an interrupted run repeats it on the next start.
            	if (!SettingsRecord.getBoolValue("dayinfo", false)) {
            		History.getInstance().updateAllDayInfo(mProgressHandler);
            		SettingsRecord.setBoolValue("dayinfo", true);
            	}
            	
                startAlarms();
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
            	// Runs on the UI thread after the background preparation, so view changes and
            	// listener setup happen here.
            	enableMainProgress(false);
            	
            	try {
            		if  (mSpinner != null)
            			mSpinner.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            	
            	// A launch from a reminder notification hands the reminder type (0 when missing)
            	// to the root fragment and asks it to check for a notification bonus.
            	if (getIntent().hasExtra("service")) {
                	mRootFragment.setReminderType(
	            			  getIntent().getIntExtra("reminderType", 0) );
            				
            		mRootFragment.setCheckNotificationBonus(true);
            	}

            	if (mAdminBonus != null) {
					mRootFragment.setAdminBonus(mAdminBonus);
					mAdminBonus = null;
            	}

            	History.getInstance().updateUserTimestamp();
            	
                // The startup background is hidden before the root view is added in its place.
                mFrameMain.findViewById(R.id.background).setVisibility(View.GONE);

                mFrameMain.addView(mRootFragment.getView());
                
                // From here on, input reaches the views.
                mInteractionEnabled = true;
                
                // SyncEngine reports to this activity through the SyncListener methods below. Each
                // table is registered with a prototype object, and sync is on only when the
                // "synchronization" setting is exactly 1; the unset default of -1 leaves it off.
                SyncEngine.getInstance().init(MainActivity.this, MainActivity.this);
                SyncEngine.getInstance().register(new Bonus());
                SyncEngine.getInstance().register(new DishRecord());
                SyncEngine.getInstance().register(new DishRecordItem());
                SyncEngine.getInstance().register(new Food(MainActivity.this));
                SyncEngine.getInstance().register(new MeasuresRecord());
                SyncEngine.getInstance().register(new MoodRecord());
                SyncEngine.getInstance().register(new SettingsRecord());
                SyncEngine.getInstance().register(new Training(MainActivity.this));
                SyncEngine.getInstance().register(new TrainingRecord());
                SyncEngine.getInstance().register(new UserRecord());
                SyncEngine.getInstance().register(new WeightRecord());
                
                SyncEngine.getInstance().setSyncState(SettingsRecord.getIntValue(
                		"synchronization", -1) 
                		== 1);

                // Tables are synced in this order: user and settings first, then foods and
                // trainings, then the record tables.
                SyncEngine.getInstance().setSyncOrder(new String[] {
                		UserRecord.getTableName(),
                		SettingsRecord.getTableName(),
                		Food.getTableName(),
                		Training.getTableName(),
                		Bonus.getTableName(),
                		DishRecord.getTableName(),
                		DishRecordItem.getTableName(),
                		TrainingRecord.getTableName(),
                		MeasuresRecord.getTableName(),
                		WeightRecord.getTableName(),
                		MoodRecord.getTableName()                		
                });

                SyncEngine.getInstance().requestSyncAll(false);

                
                // Notifications are loaded only after the root view is in place.
                NotificationLoader.getInstance().loadNotifications(MainActivity.this);
                
                // Ads are wired only for unpurchased users. The remove-ad button opens the
                // purchase screen with referer "RemoveAd", AdData receives the button and banner
                // view, and the listener forwards load results. The banner is requested only when
                // Logic asks for it. A NoInternetException leaves all ad views unconfigured.
                try {
					if (!Protect.getInstance().isPurchased(MainActivity.this)) {
						Button removeAdd = (Button)
		                		mRootFragment.getView().findViewById(R.id.remove_ad);
						removeAdd.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
		                		PurchaseMwFragment fragment = (PurchaseMwFragment)
		                				showFragment(PurchaseMwFragment.class);
		                		fragment.setReferer("RemoveAd");
							}
		                	
		                });
						
						AdData.getInstance().setRemoveAdButton(removeAdd);
						AdData.getInstance().setRemoveAdButtonVisible(true, false);
						
						AdData.getInstance().setAdmobAdView(
								(AdView) mRootFragment.getView().findViewById(R.id.admobAdView));
						
						AdData.getInstance().getAdmobAdView().setAdListener(
									new AdListener() {

								@Override
								public void onAdLoaded() {
									AdData.getInstance().onAdmobAdLoaded();
								}

								@Override
								public void onAdFailedToLoad(LoadAdError errorCode) {
									AdData.getInstance().onAdmobAdFailedToLoad();
								}
						});
						
						if (Logic.getInstance().needShowBannerAds())
							AdData.getInstance().loadAdmobAdView(MainActivity.this);
					}
				} catch (Protect.NoInternetException e) { }

            	
            	
            }
        }.execute();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    	// The chosen language is applied again on each resume, not only at creation.
    	LanguageUtils.setContextLanguage(LanguageUtils.getLanguage(this), this);

    	// Refresh data from the server
    	if (SyncEngine.getInstance().isInitialized())
    		SyncEngine.getInstance().requestSyncAll(false);
    	
    	// onResume also runs before startup has built the root fragment, so the refresh is skipped
    	// until it exists.
    	if (mRootFragment != null)
            if (mRootFragment.getRootFragment() != null)
          	    (mRootFragment).refreshAllFragments();
    	
    	// Notification images are loaded only once History has an open database.
    	if (History.getInstance() != null)
    		if (History.getInstance().getDatabase() != null)
    		    NotificationLoader.getInstance().loadImages(this);
    	
    	// The ad views are null for purchased users or before setup; the NullPointerException is
    	// caught for that case.
    	try {
    		AdData.getInstance().getAdmobAdView().resume();
    		AdData.getInstance().getIvengoAdView().onResume();
    	} catch (NullPointerException ee) { }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	try {
    		// Same null case as in onResume.
    		AdData.getInstance().getAdmobAdView().pause();
    	} catch (NullPointerException ee) { }
    }

    /**
     * Expects mSpinner to have been created by an earlier progress message.
     */
    public void onProgressUpdate(int progress) {
        mSpinner.setProgress(progress);
    }

    /**
     * Reminders are scheduled again on every full start.
     */
    private void startAlarms() {
    	ReminderHelper.instance().updateReminders(this);
    }
    
    /**
     * Asks the user to get online, with three choices. "Internet settings" opens the wireless
     * settings and shows the dialog again from the same builder, so the prompt is still there on
     * return. "Retry" re-checks the trial and reopens this dialog if there is still no internet.
     * "Exit" finishes the activity.
     */
    private void requestInternet() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.no_internet));
    	builder.setMessage(getString(R.string.first_start_message));
    	builder.setCancelable(false);
    	builder.setPositiveButton(getString(R.string.internet_settings), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    		builder.show();
	    		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	    		}
    		});
    	
    	builder.setNeutralButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    		
	    		// Once the trial has expired and pro features are not free, the root fragment is
	    		// told that a purchase is needed, before its view is shown.
	    		try {
		    		if ((!Logic.getInstance().proFeaturesFree())
		    				&& Protect.getInstance().isTrialExpired(MainActivity.this))
		    			(mRootFragment).setNeedPurchase(true);
	    		} catch (Protect.NoInternetException e) {
	    			requestInternet();
	    			return;
	    		}

	    		// After a retry succeeds, the reminders are scheduled, the root view is attached
	    		// and input is enabled, as at the end of a normal start.
	    		startAlarms();

	    		mFrameMain.addView(mRootFragment.getView());
	            
	    		mInteractionEnabled = true;
	    		}
    		});

    	builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    		finish();
	    		}
    		});
    	
    	builder.show();
    }

    @Override
    protected void onStart() {
      super.onStart();
      // Reported in pairs with onStop so analytics can measure time spent on screen.
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	/**
	 * Closes any sync dialog and shows at most one error toast every 30 seconds. With the last
	 * toast at 100,000 ms, an error at 120,000 is suppressed (100,000 is not below 90,000), while
	 * one at 131,000 is shown. The fragments are refreshed in both cases.
	 */
	@Override
	public void syncError(String errorDescription) {
        try {
    		if  (mSpinner != null)
    			mSpinner.dismiss();
        } catch (Exception e) { }
        
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
        if (mSyncErrorShowTime < currentTime - 30000) {
        	Toast.makeText(this, 
        			getString(R.string.sync_error) + " " + 
        					errorDescription + " " +
        					getString(R.string.sync_error_note),
        					Toast.LENGTH_LONG).show();
        	mSyncErrorShowTime = currentTime;
        }
        
		mRootFragment.refreshAllFragments();
	}
	
	/**
	 * Opens the screen that matches a reminder type. A food reminder opens the eating dialog. A
	 * water reminder opens the food screen for the current "other" dish, then stacks the item
	 * screen with a water item over it and registers the food screen as the add listener, so the
	 * water goes into that dish. Any other type is only tracked.
	 */
	protected void processServiceNotification(int type) {
		if (type == ReminderHelper.NOTIFICATION_FOOD) {
			Utils.trackScreen(this, "FoodNotification");
			new FoodEatingDialog(this).show();
		} else if (type == ReminderHelper.NOTIFICATION_WATER) {
			Utils.trackScreen(this, "WaterNotification");
			
			Calendar dishCal = Calendar.getInstance();

			DishRecord dishRecord = DishRecord.getDish(
					Eating.OTHER, dishCal);
			
			// When no "other" dish exists yet for the current time, an unsaved one is made with
			// that time and type.
			if (dishRecord == null) { // Create new
				dishRecord = new DishRecord();
				dishRecord.setTimestamp(dishCal.getTime());
				dishRecord.setEating(Eating.OTHER);
			}
			
			FoodMwFragment fragment = (FoodMwFragment) showFragment(FoodMwFragment.class);
			fragment.setDish(dishRecord);

			Food waterFood = Food.getFoodById(Food.WATER_ID);
			
			DishRecordItem recordItem = new DishRecordItem(waterFood);
			FoodMwFragmentFood fragmentFood = (FoodMwFragmentFood) showFragment(FoodMwFragmentFood.class);
			fragmentFood.setDishItem(recordItem);
			fragmentFood.setFoodAddListener(fragment);
		
		} else
			Utils.trackScreen(this, "AppNotification");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reminder intents are handled only once startup has built the root fragment.
		if ((intent.hasExtra("service")) && (mRootFragment != null)) {
			processServiceNotification(intent.getIntExtra("reminderType", 0));
		}

		// "purchase", "share" and "shareType" are checked in that order, and only the first one
		// present is handled.
		if (intent.hasExtra("purchase")) {
    		PurchaseMwFragment fragment = (PurchaseMwFragment)
            		(mRootFragment).showFragment(PurchaseMwFragment.class);
    		fragment.setReferer("Bonus");
        } else if (intent.hasExtra("share")) { 
    		showFragment(SocialMwFragment.class);
        } else if (intent.hasExtra("shareType")) {
        	// shareType 2 shares through Facebook, 3 opens the Twitter fragment and 1 opens the Vk
        	// fragment, each with the text built from the share and progress types; any other
        	// value only builds the text.
        	int type = intent.getIntExtra("shareType", 0);
        	int progressType = intent.getIntExtra("progressType", 0);
        	String shareText = ShareProgress.getShareText(MainActivity.this, type, progressType);
        	
    		switch (type) {
    		case 2: {
    			FacebookHelper.instance().openShareDialog(shareText);
    			break;
    		}
    		case 3: {
    			SocialMwFragmentTwitter fragment = (SocialMwFragmentTwitter)
    					showFragment(SocialMwFragmentTwitter.class);
    			fragment.setShareText(shareText);
    			break;
    		}
    		case 1: {
    			SocialMwFragmentVk fragment = (SocialMwFragmentVk)
    					showFragment(SocialMwFragmentVk.class);
    			fragment.setShareText(shareText);
    			break;
    		}
    		}
        }
	}

	/**
	 * The disclaimer is put at index 0 and the background and progress bar are hidden, so it is
	 * the only thing visible; input is enabled so the user can accept it.
	 */
	public void openDisclaimer() {
    	mFrameMain.findViewById(R.id.background).setVisibility(View.GONE);
    	mFrameMain.findViewById(R.id.progressBar).setVisibility(View.GONE);
    	mFrameMain.addView(mDisclaimerFragment.getView(), 0);
    	
    	mInteractionEnabled = true;
	}
	
	/**
	 * Input is turned off and the background and progress bar return before startup goes on; they
	 * stay until onUncategorizedFoodUpdated attaches the root view.
	 */
	public void closeDisclaimer() {
		mInteractionEnabled = false;
		mFrameMain.removeView(mDisclaimerFragment.getView());
    	mFrameMain.findViewById(R.id.background).setVisibility(View.VISIBLE);
    	mFrameMain.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    	
		onDisclaimerClosed();
	}
	
	/**
	 * true slides the root view out over the menu and false slides it back; each direction does
	 * nothing if the menu is already in that state. When opening, the menu is refreshed and added
	 * at index 0 under the root view, and the root view is removed when its animation ends. When
	 * closing, the root view is added back before it slides in, and the menu is removed when the
	 * animation ends.
	 */
	public void showMenu(boolean animate) {
		if (animate) {
			if (!mMenuShowed) {
				Animation slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_right);
				slideLeft.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						Utils.safeRemoveView(mFrameMain, mRootFragment.getView(), MainActivity.this);
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationStart(Animation animation) { }
					});

				mMenuFragment.updateData();
				Utils.safeAddView(mFrameMain, mMenuFragment.getView(), this, 0);
				mRootFragment.getView().startAnimation(slideLeft);
				
				mMenuShowed = true;
			}
		} else {
			if (mMenuShowed) {
				Animation slideRight = AnimationUtils.loadAnimation(this, R.anim.unslide_right);
				slideRight.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						Utils.safeRemoveView(mFrameMain, mMenuFragment.getView(), MainActivity.this);
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationStart(Animation animation) { }
					});

				Utils.safeAddView(mFrameMain, mRootFragment.getView(), this, -1);
				mRootFragment.getView().startAnimation(slideRight);
				
				mMenuShowed = false;
			}
		}
	}

	/**
	 * These navigation methods hand off to the root fragment, so they need startup to have created
	 * it.
	 */
	public BaseMwFragment showFragment(Class<? extends BaseMwFragment> cls) {
		return mRootFragment.showFragment(cls);
	}

	public void popFragment() {
		mRootFragment.popFragment();
	}

	public void popFragment(int returnCode) {
		mRootFragment.popFragment(returnCode);
	}

	public void refreshCaption() {
		mRootFragment.refreshCaption();
	}
	
	/**
	 * While interaction is off, returning true marks the event as handled, so it never reaches a
	 * view.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mInteractionEnabled)
			return super.dispatchKeyEvent(event);
		
		return true;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		if (mInteractionEnabled)
			return super.dispatchPopulateAccessibilityEvent(event);
		
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mInteractionEnabled)
			return super.dispatchTouchEvent(ev);
		
		return true;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		if (mInteractionEnabled)
			return super.dispatchTrackballEvent(ev);
		
		return true;
	}
	
	/**
	 * The back key is always consumed: it closes an open menu, or else the root fragment goes back
	 * one step unless it is already at its start, so this key never finishes the activity through
	 * the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Если нажата кнопка НАЗАД
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	if (mMenuShowed)
        		showMenu(false);
        	else {
        		if (mRootFragment != null)
        		    if (!mRootFragment.isStart())
        		    	mRootFragment.onBackPressed();
        	}
        	
            return true;
        } // Обрабатываем дальше
        return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stops the sync engine from running on after the activity is destroyed.
        SyncEngine.getInstance().setRunState(false);
    }
	
	public void setInteractionEnabled(boolean enabled) {
		mInteractionEnabled = enabled;
	}
	
	/**
	 * Returns false without showing anything when there are no pages, when a help dialog is
	 * already showing, or when creating or showing the dialog fails (an inflation error, out of
	 * memory, or a bad window token). The dark flag selects DialogTheme, otherwise
	 * HelpDialogTheme. A positive duration closes the dialog after that many seconds, so 5 waits
	 * 5000 ms; zero or less leaves it open until the user closes it.
	 */
	public boolean showHelp(final HelpDialog.Help[] shows, 
			final int showDurationSec, boolean darkTheme) {
		if ((shows == null) || (shows.length == 0))
			return false;
		
		if (mHelpDialog != null)
			if (mHelpDialog.isShowing())
				return false;
		
		int theme = darkTheme ? R.style.DialogTheme : R.style.HelpDialogTheme;
		
		try {
			mHelpDialog = new HelpDialog(this, theme, shows);
		} catch (InflateException e) {
			mHelpDialog = null;
			System.gc();
			return false;
		} catch (OutOfMemoryError e) {
			mHelpDialog = null;
			System.gc();
			return false;
		}
		
		try {	
			mHelpDialog.show();
		} catch (WindowManager.BadTokenException e) {
			mHelpDialog = null;
			return false;
		}
		
		if (showDurationSec > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(showDurationSec * 1000L);
					} catch (InterruptedException e) { }
					
					mHelpDialog.dismiss();
				}
				
			}).start();
		}
		
		return true;
	}

	public RootMwFragment getRootFragment() {
		return mRootFragment.getRootFragment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For either photo request, the picture arrives through CameraDataTransfer rather than the
        // result intent.
        if(resultCode == RESULT_OK) {
	    	if ((requestCode == REQUEST_PHOTO_FROM_FOOD) || (requestCode == REQUEST_PHOTO_FROM_MOOD)) {
		    	byte[] photoData = CameraDataTransfer.getInstance().getCameraData();
		    	Bitmap bitmap = null;

			    try {
			    	System.gc();
			    	
	                bitmap = ImageLoader.getBitmapFromStream(
	                		this, new ByteArrayInputStream(photoData));
	                
			    	// A failed decode is handled like running out of memory, so the user sees the
			    	// same photo error toast.
			    	if (bitmap == null)
			    		throw new OutOfMemoryError();

		        	PhotoCompleter completer = null;
		        	
		            // The bitmap goes to the food or mood fragment as a PhotoCompleter, and is
		            // dropped when that fragment is not present.
		            if (requestCode == REQUEST_PHOTO_FROM_FOOD)
		            	completer = (PhotoCompleter) (mRootFragment.getFragment(FoodMwFragment.class));
		            else
		            if (requestCode == REQUEST_PHOTO_FROM_MOOD)
		            	completer = (PhotoCompleter) (mRootFragment.getFragment(MoodMwFragment.class));
		            
		            if (completer != null)
		                completer.completed(bitmap);
			    } catch (OutOfMemoryError e) {
			    	Toast.makeText(this, getResources().getString(R.string.photo_error), Toast.LENGTH_LONG).show();
			    }
	    	}
        	
        }

		// Every result, photo or not and whatever its result code, is also passed to the Facebook
		// helper.
		FacebookHelper.instance().onActivityResult(requestCode, resultCode, data);
	}

	public void refreshAllFragments() {
		mRootFragment.refreshAllFragments();
	}

	/**
	 * The dialog is opened only while a sync is really running. cancelable controls the back key,
	 * and a touch outside always closes it.
	 */
	@Override
	public void syncProgressRequired(boolean cancelable) {
		if ((!SyncEngine.getInstance().isSyncingAll()) && (!SyncEngine.getInstance().isSyncing()))
			return;
		
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(R.string.synchronizing));
		mSpinner.setCancelable(cancelable);
		mSpinner.setCanceledOnTouchOutside(true);
		try {
		    mSpinner.show();
		} catch (Exception e) { }
	}

	/**
	 * Closes the sync dialog and refreshes every fragment so the synced data is shown.
	 */
	@Override
	public void syncCompleted() {
        try {
    		if  (mSpinner != null)
    			mSpinner.dismiss();
        } catch (Exception e) { }

        
		mRootFragment.refreshAllFragments();
	}

	@Override
	public void syncPending() {
		mRootFragment.refreshCaption();
	}

	public boolean isTop(BaseMwFragment fragment) {
		return mRootFragment.isTop(fragment);
	}
}
