/*
 * Hosts the app's main screen: a caption bar with a left and a right button, and a frame that
 * shows the top entry of a stack of pre-built screen objects. The constructor creates one instance
 * per screen class, and getFragment maps a class to that instance. showFragment,
 * showFragmentInstant and popFragment push onto, rewind or pop the stack, adding, animating and
 * removing views as they go. onCreateView builds the first stack from the reminder type, whether a
 * user record exists, the purchase flags and stored settings, then puts only the top view on
 * screen. After each stack change the caption is redrawn from the top entry, and caption button
 * clicks are passed to that entry, so the flags read in onCreateView only matter when set before
 * it runs.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import ru.ellenor.caloriecounter.bonus.BonusMwFragment;
import ru.ellenor.caloriecounter.chart.DiaryMwFragmentChart;
import ru.ellenor.caloriecounter.diary.DiaryMwFragment;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentDay;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentMeasures;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentWeigh;
import ru.ellenor.caloriecounter.food.FoodEatingDialog;
import ru.ellenor.caloriecounter.food.FoodMwFragment;
import ru.ellenor.caloriecounter.food.FoodMwFragmentFood;
import ru.ellenor.caloriecounter.food.FoodMwFragmentNodish;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.mood.MoodMwFragment;
import ru.ellenor.caloriecounter.notification.NotificationLoader;
import ru.ellenor.caloriecounter.notification.NotificationMwFragment;
import ru.ellenor.caloriecounter.notification.ServerNotification;
import ru.ellenor.caloriecounter.programs.ProgramMwFragment;
import ru.ellenor.caloriecounter.programs.ProgramPlanMwFragment;
import ru.ellenor.caloriecounter.programs.ProgramsListMwFragment;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.settings.SettingsMwFragment;
import ru.ellenor.caloriecounter.settings.SettingsWaterMwFragment;
import ru.ellenor.caloriecounter.shop.OrderConfirmFragment;
import ru.ellenor.caloriecounter.shop.PaymentAndDeliveryChooserFragment;
import ru.ellenor.caloriecounter.shop.ShopMwFragment;
import ru.ellenor.caloriecounter.shop.UserInfoChooserFragment;
import ru.ellenor.caloriecounter.social.SocialMwFragment;
import ru.ellenor.caloriecounter.social.SocialMwFragmentAddress;
import ru.ellenor.caloriecounter.social.SocialMwFragmentEmail;
import ru.ellenor.caloriecounter.social.SocialMwFragmentOpinion;
import ru.ellenor.caloriecounter.social.SocialMwFragmentSms;
import ru.ellenor.caloriecounter.social.SocialMwFragmentTwitter;
import ru.ellenor.caloriecounter.social.SocialMwFragmentVk;
import ru.ellenor.caloriecounter.start.DisclaimerMwFragment;
import ru.ellenor.caloriecounter.start.StartMwFragment;
import ru.ellenor.caloriecounter.start.StartTipMwFragment;
import ru.ellenor.caloriecounter.sync.ui.LoginMwFragment;
import ru.ellenor.caloriecounter.sync.ui.RegisterMwFragment;
import ru.ellenor.caloriecounter.sync.ui.SyncSettingsMwFragment;
import ru.ellenor.caloriecounter.tips.TipsMwFragment;
import ru.ellenor.caloriecounter.training.TrainingMwFragment;
import ru.ellenor.caloriecounter.training.TrainingMwFragmentIntens;
import ru.ellenor.caloriecounter.training.TrainingMwFragmentNew;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Every entry in the stack is one of the instances built in the constructor, so a screen keeps its
 * state between visits. showFragment never pushes a screen that is already in the stack, but
 * showFragmentInstant pushes whatever it is given.
 */
public class MaRootFragment extends BaseFragment
{
	// Управление
    private ImageButton mCaptionLeftButton, mCaptionRightButton;
    private View mCaptionLeftItem, mCaptionRightItem;
    private TextView mCaptionText;
    private FrameLayout mFrameMain;
    private View mView;
    /**
     * When true, onCreateView pushes the purchase screen marked as required, and isStart reports
     * false.
     */
    private boolean mNeedPurchase = false;
    /**
     * Pushes the purchase screen without the required mark, and only when mNeedPurchase is false.
     */
    private boolean mShowPurchase = false;
    /**
     * Set by onCreateView when no user record exists. popFragment clears it once a screen other
     * than the start, start-tip or disclaimer screen is popped off the top.
     */
    private boolean mStart = false;
    /**
     * Read only in onCreateView: 2 opens the eating dialog, 3 opens the water entry, 1 only logs a
     * screen event before the normal path, and any other value takes the normal path with no
     * event.
     */
    private int mReminderType = 0;
    /**
     * The screen revealed by the latest popFragment, that is, the new top of the stack.
     */
    private BaseMwFragment mNewFragment;
    
    /**
     * The last element is the visible screen: its caption is shown and it receives caption button
     * clicks. The click handlers, showFragment, popFragment and isTop read the last element
     * without checking size, so they rely on onCreateView having pushed the root first.
     */
    private ArrayList<BaseMwFragment> mFragmentStack = new ArrayList<BaseMwFragment>();
    
    // Фрагменты
    
    private DisclaimerMwFragment mDisclaimerFragment;
    private RootMwFragment mRootFragment;
    private DiaryMwFragment mDiaryFragment;
    private DiaryMwFragmentDay mDiaryDayFragment;
    private DiaryMwFragmentChart mDiaryChartFragment;
    private DiaryMwFragmentWeigh mDiaryWeighFragment;
    private DiaryMwFragmentMeasures mDiaryMeasuresFragment;
    private ComplaintMwFragment mComplaintFragment;
    private ContactMwFragment mContactFragment;
    private MoodMwFragment mMoodFragment;
    private FoodMwFragment mFoodFragment;
    private FoodMwFragmentFood mFoodFoodFragment;
    private FoodMwFragmentNodish mFoodFragmentNodish;
    private TrainingMwFragment mTrainingFragment;
    private TrainingMwFragmentIntens mTrainingIntensFragment;
    private TrainingMwFragmentNew mTrainingNewFragment;
    private SocialMwFragment mSocialFragment;
    private SocialMwFragmentOpinion mSocialFragmentOpinion;
    private SocialMwFragmentTwitter mSocialFragmentTwitter;
    private SocialMwFragmentVk mSocialFragmentVk;
    private SocialMwFragmentSms mSocialFragmentSms;
    private SocialMwFragmentEmail mSocialFragmentEmail;
    private SocialMwFragmentAddress mSocialFragmentAddress;
    private StartTipMwFragment mStartTipFragment;
    private RegisterMwFragment mRegisterFragment;
    private SyncSettingsMwFragment mSyncSettingsFragment;
    private LoginMwFragment mLoginFragment;
	private TipsMwFragment mTipsFragment;
	private StartMwFragment mStartFragment;
	private BonusMwFragment mBonusFragment;
	private SettingsMwFragment mSettingsFragment;
	private SettingsWaterMwFragment mSettingsWaterFragment;
	private ShopMwFragment shopMwFragment;
	private UserInfoChooserFragment userInfoChooserFragment;
	private PaymentAndDeliveryChooserFragment paymentAndDeliveryChooserFragment;
	private OrderConfirmFragment orderConfirmFragment;
	private PurchaseMwFragment mPurchaseFragment;
	private PurchaseStartMwFragment mPurchaseStartFragment;
	private ProgramsListMwFragment mProgramsListFragment;
	private ProgramPlanMwFragment mProgramPlanFragment;
	private ProgramMwFragment mProgramFragment;
	private NotificationMwFragment mNotificationFragment;
	
	// Служебные поля
	
	private volatile boolean mExitToastShowed;
	
	// Конструктор
	
	public MaRootFragment(MainActivity activity)
	{
	    // Each screen is built once here. getFragment then returns the same object every time its
	    // class is requested.
	    super(activity);
	    mRootFragment = new RootMwFragment(activity);
	    mDiaryFragment = new DiaryMwFragment(activity);
	    mDiaryDayFragment = new DiaryMwFragmentDay(activity);
	    mDiaryChartFragment = new DiaryMwFragmentChart(activity);
	    mDiaryWeighFragment = new DiaryMwFragmentWeigh(activity);
	    mDiaryMeasuresFragment = new DiaryMwFragmentMeasures(activity);
	    mComplaintFragment = new ComplaintMwFragment(activity);
	    mContactFragment = new ContactMwFragment(activity);
	    mMoodFragment = new MoodMwFragment(activity);
	    mFoodFragment = new FoodMwFragment(activity);
	    mFoodFoodFragment = new FoodMwFragmentFood(activity);
	    mFoodFragmentNodish = new FoodMwFragmentNodish(activity);
	    mTrainingFragment = new TrainingMwFragment(activity);
	    mTrainingIntensFragment = new TrainingMwFragmentIntens(activity);
	    mTrainingNewFragment = new TrainingMwFragmentNew(activity);
	    mSocialFragment = new SocialMwFragment(activity);
	    mSocialFragmentOpinion = new SocialMwFragmentOpinion(activity);
	    mSocialFragmentTwitter = new SocialMwFragmentTwitter(activity);
	    mSocialFragmentVk = new SocialMwFragmentVk(activity);
	    mSocialFragmentSms = new SocialMwFragmentSms(activity);
	    mSocialFragmentEmail = new SocialMwFragmentEmail(activity);
	    mSocialFragmentAddress = new SocialMwFragmentAddress(activity);
	    mStartTipFragment = new StartTipMwFragment(activity);
	    mRegisterFragment = new RegisterMwFragment(activity);
	    mSyncSettingsFragment = new SyncSettingsMwFragment(activity);
	    mLoginFragment = new LoginMwFragment(activity);
	    mStartFragment = new StartMwFragment(activity);
	    mTipsFragment = new TipsMwFragment(activity);
	    mBonusFragment = new BonusMwFragment(activity);
	    mSettingsFragment = new SettingsMwFragment(activity);
	    mSettingsWaterFragment = new SettingsWaterMwFragment(activity);
	    shopMwFragment = new ShopMwFragment(activity);
	    userInfoChooserFragment = new UserInfoChooserFragment(activity);
	    paymentAndDeliveryChooserFragment = new PaymentAndDeliveryChooserFragment(activity);
	    orderConfirmFragment = new OrderConfirmFragment(activity);
	    mPurchaseFragment = new PurchaseMwFragment(activity);
	    mPurchaseStartFragment= new PurchaseStartMwFragment(activity);
	    mProgramsListFragment= new ProgramsListMwFragment(activity);
	    mProgramPlanFragment= new ProgramPlanMwFragment(activity);
	    mProgramFragment = new ProgramMwFragment(activity);
	    mNotificationFragment = new NotificationMwFragment(activity);
	}
	
	public boolean isStart() {
		// Example: on a first start that also needs a purchase, mStart is true but this returns
		// false.
		return mStart && (!mNeedPurchase);		// Если надо идти на покупку, то это не старт
	}
	
	// Методы
	
	@Override
	public View onCreateView() {
		// The view is inflated without a parent. The caller attaches the returned view.
		mView = View.inflate(getOwner(), R.layout.ma_fragment_root, null);
		
	    mCaptionText = (TextView) mView.findViewById(R.id.main_caption_text);
	    mCaptionText.setTypeface(Fonts.getRobotoLight());
	    
	    mCaptionLeftItem = mView.findViewById(R.id.view_caption_left);
	    mCaptionRightItem = mView.findViewById(R.id.view_caption_right);
	    mCaptionLeftButton = (ImageButton) mView.findViewById(R.id.button_caption_left);
	    // The click's action depends on the left button type of the top entry. The menu type opens
	    // the owner's menu, the back type lets the entry handle it, and any other value does
	    // nothing.
	    mCaptionLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int button = mFragmentStack.get(mFragmentStack.size() - 1).getLeftButton();
				if (button == BaseMwFragment.LEFT_BUTTON_MENU) {
				    getOwner().showMenu(true);
				}
				else if (button == BaseMwFragment.LEFT_BUTTON_BACK) {
				    mFragmentStack.get(mFragmentStack.size() - 1).onLeftButtonClick();
				}
			}
		});
	    
	    // Tints whatever icon the layout set, in the title color. refreshCaption later swaps in
	    // the menu or back icon for each screen.
	    mCaptionLeftButton.setImageDrawable(
	    		TintedDrawable.getTintedDrawable(
	    			getOwner(), mCaptionLeftButton.getDrawable(), 
	    			R.color.text_title)
		);
	    
	    mCaptionRightButton = (ImageButton) mView.findViewById(R.id.button_caption_right);
	    // Only the help type reacts. It shows the top entry's help pages, passing 0 and false.
	    mCaptionRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int button = mFragmentStack.get(mFragmentStack.size() - 1).getRightButton();
				if (button == BaseMwFragment.RIGHT_BUTTON_HELP) {
				    getOwner().showHelp(
				    	mFragmentStack.get(mFragmentStack.size() - 1).getHelps(), 0, false
				    );
				}
			}
		});
	    
	    mCaptionRightButton.setImageDrawable(
	    		TintedDrawable.getTintedDrawable(
	    			getOwner(), 
	    			mCaptionRightButton.getDrawable(),
	    			R.color.text_title)
	    	);
	    
	    
	    mFrameMain = (FrameLayout) mView.findViewById(R.id.main_frame);
		
	    // Разбираемся с выбором фрагмента отображения
	    mFragmentStack.add(mRootFragment);
	    // The root is always pushed first, so popping can never go below it. With type 2 the
	    // dialog opens over the root, and the stack holds only the root.
	    if (mReminderType == 2) {
	    	Utils.trackScreen(getOwner(), "FoodNotification");
	    	FoodEatingDialog dialog = new FoodEatingDialog(getOwner());
	    	dialog.show();
	    }
	    else if (mReminderType == 3) {
		    Utils.trackScreen(getOwner(), "WaterNotification");
		    Calendar cal = Calendar.getInstance();
		    // Reuses the OTHER meal recorded for the current time if there is one. Otherwise it
		    // builds a new one stamped now.
		    DishRecord dish = DishRecord.getDish(Eating.OTHER, cal);
		    if (dish == null) {
		    	dish = new DishRecord();
		    	dish.setTimestamp(cal.getTime());
		    	dish.setEating(Eating.OTHER);
		    }

		    // The dish is set before the push so that the updateData and onOpen calls inside
		    // showFragmentInstant already see it.
		    mFoodFragment.setDish(dish);
		    
		    // showFragmentInstant builds the view but does not add it to the frame or animate it.
		    // Only the final top view is added at the end of this method.
		    showFragmentInstant(FoodMwFragment.class);
		    
		    // Добавляем воду
	    	Food food = Food.getFoodById(Food.WATER_ID);
	    	DishRecordItem item = new DishRecordItem(food);
	    	// The item screen gets a water item and reports the added food back to the dish
	    	// screen. The stack becomes root, dish, item, so back returns to the dish.
	    	mFoodFoodFragment.setDishItem(item);
	    	mFoodFoodFragment.setFoodAddListener(mFoodFragment);
	    	showFragmentInstant(FoodMwFragmentFood.class);
	    }
	    else {
	    	if (mReminderType == 1) {
	    		Utils.trackScreen(getOwner(), "AppNotification");
	    	}
		    // No user record means a first start. Entries are pushed in reverse of the order they
		    // are seen, because the last one shows first. Example, unpurchased: root, tips, login,
		    // purchase start, start, start tip; the start tip shows first, and each pop walks one
		    // step down.
		    if (UserRecord.getUserRecord() == null)
		    {
		    	mStart = true;
		    	mRootFragment.setFirstStart();
		    	
		        // Добавляем фрагменты вслед за главным
		        mFragmentStack.add(mTipsFragment);
		        getOwner().getString(R.string.start_tip_final);
		        mTipsFragment.setTipText(getOwner().getString(R.string.start_tip_final));
		        
		        boolean purchased = false;
		        try {
		        	// A NoInternetException leaves purchased false. An offline first start
		        	// therefore takes the login and purchase-start path unless pro features are
		        	// free.
		        	purchased = Protect.getInstance().isPurchased(getOwner());
		        }
		        catch (Protect.NoInternetException e) {
		        	
		        }

		        if (purchased || Logic.getInstance().proFeaturesFree()) {
		        	mFragmentStack.add(mRegisterFragment);
			        mFragmentStack.add(mSettingsWaterFragment);
		        }
		        else {
		        	mFragmentStack.add(mLoginFragment);
			        mFragmentStack.add(mPurchaseStartFragment);
		        }
		        
		        mFragmentStack.add(mStartFragment);
		        mFragmentStack.add(mStartTipFragment);
		    }
		    else
		    {
		    	LanguageUtils.getLanguage(getOwner());
		    	// Tips are shown unless the stored discard_tips value is true. A missing value
		    	// counts as false.
		    	boolean discardedTips = SettingsRecord.getBoolValue("discard_tips", false);
		    	if (!discardedTips) {
		    		// Только если не сказано не показывать напоминалки
			        mFragmentStack.add(mTipsFragment);
			        mTipsFragment.generate(false);
		    	}
		    }
		    
		    // Если надо, показываем экран покупки
		    if (mNeedPurchase) {
		    	mPurchaseFragment.setNeedPurchase(true);
		    	mFragmentStack.add(mPurchaseFragment);
		    }
		    else if (mShowPurchase) {
		    	mFragmentStack.add(mPurchaseFragment);
		    }
		    else {
			    // Example: runs values 1, 5 and 9 give remainder 1 and check for a notification,
			    // while a missing value (0) or 2 skip it. A found notification gets its picture
			    // loaded, its status set and a show event sent, is saved, and is then pushed.
			    if (SettingsRecord.getIntValue("runs", 0) % 4 == 1) {
			    	ServerNotification notify = NotificationLoader.getInstance().getNotificationToShow();
			    	if (notify != null) {
			    		notify.loadPicture(getOwner());
			    		notify.setStatus(4);
			    		notify.sendEvent(getOwner(), "show");
			    		notify.update();
			    		mFragmentStack.add(mNotificationFragment);
			    		mNotificationFragment.setItem(notify);
			    	}

			    }
		    }
	    }
	    
	    // Добавляем верхний фрагмент на экран
	    mFrameMain.addView(mFragmentStack.get(mFragmentStack.size() - 1).getView());
	    updateData();
	    
	    return mView;
	}
	
	/**
	 * Matches Class objects by identity, so a subclass of a listed class does not match. Any
	 * unlisted class throws a RuntimeException, so a new screen needs a field, a line in the
	 * constructor and a branch here.
	 */
	public BaseMwFragment getFragment(Class<? extends BaseMwFragment> fragmentClass) {
		BaseMwFragment fragment;
        if (fragmentClass == DiaryMwFragment.class) {
        	fragment = mDiaryFragment;
        }
        else if (fragmentClass == ComplaintMwFragment.class) {
        	fragment = mComplaintFragment;
        }
        else if (fragmentClass == ContactMwFragment.class) {
        	fragment = mContactFragment;
        }
        else if (fragmentClass == MoodMwFragment.class) {
        	fragment = mMoodFragment;
        }
        else if (fragmentClass == FoodMwFragment.class) {
        	fragment = mFoodFragment;
        }
        else if (fragmentClass == TrainingMwFragment.class) {
        	fragment = mTrainingFragment;
        }
        else if (fragmentClass == SocialMwFragment.class) {
        	fragment = mSocialFragment;
        }
        else if (fragmentClass == SocialMwFragmentOpinion.class) {
        	fragment = mSocialFragmentOpinion;
        }
        else if (fragmentClass == SocialMwFragmentTwitter.class) {
        	fragment = mSocialFragmentTwitter;
        }
        else if (fragmentClass == SocialMwFragmentVk.class) {
        	fragment = mSocialFragmentVk;
        }
        else if (fragmentClass == SocialMwFragmentSms.class) {
        	fragment = mSocialFragmentSms;
        }
        else if (fragmentClass == SocialMwFragmentEmail.class) {
        	fragment = mSocialFragmentEmail;
        }
        else if (fragmentClass == SocialMwFragmentAddress.class) {
        	fragment = mSocialFragmentAddress;
        }
        else if (fragmentClass == TipsMwFragment.class) {
        	fragment = mTipsFragment;
        }
        else if (fragmentClass == StartMwFragment.class) {
        	fragment = mStartFragment;
        }
        else if (fragmentClass == DiaryMwFragmentDay.class) {
        	fragment = mDiaryDayFragment;
        }
        else if (fragmentClass == DiaryMwFragmentChart.class) {
        	fragment = mDiaryChartFragment;
        }
        else if (fragmentClass == DiaryMwFragmentWeigh.class) {
        	fragment = mDiaryWeighFragment;
        }
        else if (fragmentClass == DiaryMwFragmentMeasures.class) {
        	fragment = mDiaryMeasuresFragment;
        }
        else if (fragmentClass == FoodMwFragmentFood.class) {
        	fragment = mFoodFoodFragment;
        }
        else if (fragmentClass == FoodMwFragmentNodish.class) {
        	fragment = mFoodFragmentNodish;
        }
        else if (fragmentClass == TrainingMwFragmentIntens.class) {
        	fragment = mTrainingIntensFragment;
        }
        else if (fragmentClass == TrainingMwFragmentNew.class) {
        	fragment = mTrainingNewFragment;
        }
        else if (fragmentClass == RootMwFragment.class) {
        	fragment = mRootFragment;
        }
        else if (fragmentClass == BonusMwFragment.class) {
        	fragment = mBonusFragment;
        }
        else if (fragmentClass == SettingsMwFragment.class) {
        	fragment = mSettingsFragment;
        }
        else if (fragmentClass == SettingsWaterMwFragment.class) {
        	fragment = mSettingsWaterFragment;
        }
        else if (fragmentClass == PurchaseMwFragment.class) {
        	fragment = mPurchaseFragment;
        }
        else if (fragmentClass == PurchaseStartMwFragment.class) {
        	fragment = mPurchaseStartFragment;
        }
        else if (fragmentClass == ProgramMwFragment.class) {
        	fragment = mProgramFragment;
        }
        else if (fragmentClass == ProgramsListMwFragment.class) {
        	fragment = mProgramsListFragment;
        }
        else if (fragmentClass == ProgramPlanMwFragment.class) {
        	fragment = mProgramPlanFragment;
        }
        else if (fragmentClass == RegisterMwFragment.class) {
        	fragment = mRegisterFragment;
        }
        else if (fragmentClass == SyncSettingsMwFragment.class) {
        	fragment = mSyncSettingsFragment;
        }
        else if (fragmentClass == LoginMwFragment.class) {
        	fragment = mLoginFragment;
        }
        else if (fragmentClass == NotificationMwFragment.class) {
        	fragment = mNotificationFragment;
        }
        else if (fragmentClass == ShopMwFragment.class) {
        	fragment = shopMwFragment;
        }
        else if (fragmentClass == UserInfoChooserFragment.class) {
        	fragment = userInfoChooserFragment;
        }
        else if (fragmentClass == PaymentAndDeliveryChooserFragment.class) {
        	fragment = paymentAndDeliveryChooserFragment;
        }
        else if (fragmentClass == OrderConfirmFragment.class) {
        	fragment = orderConfirmFragment;
        }
        else {
        	throw new RuntimeException("Bad BaseMwFragment class.");
        }
        return fragment;
	}
	
	/**
	 * Pushes without checking for duplicates. It calls getView so the view exists, but it does not
	 * attach or animate it, which leaves the caller to attach the top view. It then redraws the
	 * caption and runs updateData before onOpen.
	 */
	public BaseMwFragment showFragmentInstant(Class<? extends BaseMwFragment> fragmentClass) {
		BaseMwFragment fragment = getFragment(fragmentClass);
        mFragmentStack.add(fragment);
        fragment.getView();
        refreshCaption();
        fragment.updateData();
        fragment.onOpen();
        return fragment;
	}
	
    public BaseMwFragment showFragment(Class<? extends BaseMwFragment> fragmentClass)
    {
    	// Hides the keyboard and clears focus so that input left on the outgoing screen does not
    	// keep the keyboard open.
    	final InputMethodManager inputMethodManager = (InputMethodManager) 
    			getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputMethodManager.hideSoftInputFromWindow(mFrameMain.getWindowToken(), 0);
    	
    	View focused = mFrameMain.findFocus();
    	if (focused != null) {
    		focused.clearFocus();
    	}
    	
    	BaseMwFragment fragment = getFragment(fragmentClass);
    	
    	mExitToastShowed = false;
    	// lastIndexOf picks one of three cases: -1 pushes the screen, a position below the top
    	// rewinds to it, and the top itself changes nothing in the stack but is still refreshed
    	// and reopened below.
    	int index = mFragmentStack.lastIndexOf(fragment);
    	
		if (index == -1) {
	    	// The old top is captured before the push because it must be removed once the new view
	    	// has slid in.
	    	final BaseMwFragment oldFragment = mFragmentStack.get(mFragmentStack.size() - 1);
	        mFragmentStack.add(fragment);
	        
	        Animation anim = AnimationUtils.loadAnimation(getOwner(), R.anim.unslide_right);
	        anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				    // Убираем старый фрагмент
				    Utils.safeRemoveView(mFrameMain, oldFragment.getView(), getOwner());
				}
			});
	        
		    // Index -1 puts the new view above the old one in the frame, so it covers it while the
		    // slide animation runs.
		    Utils.safeAddView(mFrameMain, fragment.getView(), getOwner(), -1);
	        fragment.getView().startAnimation(anim);
		}
        else if (index < mFragmentStack.size() - 1) {
        	// For a screen already in the stack below the top, every entry above it is dropped without onClose.
        	// Its view is re-added at index 0, beneath the current top, which slides out and is
        	// removed when the animation ends.
        	final BaseMwFragment oldNewFragment = fragment;
        	final BaseMwFragment oldFragment = mFragmentStack.get(mFragmentStack.size() - 1);
        	for (int i = mFragmentStack.size() - 1; i > index; i--)
            {
            	mFragmentStack.remove(i);
            }
        	
        	Animation anim = AnimationUtils.loadAnimation(getOwner(), R.anim.slide_right);
        	anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				    // Убираем старый фрагмент
				    Utils.safeRemoveView(mFrameMain, oldFragment.getView(), getOwner());
				}
			});
        	
        	Utils.safeAddView(mFrameMain, oldNewFragment.getView(), getOwner(), 0);
        	oldFragment.getView().startAnimation(anim);
        }
        
        // Runs in all three cases, including when the requested screen was already on top.
        refreshCaption();
        fragment.updateData();
        fragment.onOpen();
        return fragment;
    }
    
    /**
     * Pops one screen, or starts the exit flow when only the root is left.
     */
    public void popFragment() {
    	popFragment(1);
    }
    
    /**
     * count must be at least 1 and less than the stack size, because both the new-top lookup and
     * oldFragments.get(0) index by it. Example: with a size of 4 and a count of 2, index 1 becomes
     * the new top and entries 3 and 2 are popped.
     */
    public void popFragment(int count)
    {
    	final InputMethodManager inputMethodManager = (InputMethodManager) 
    			getOwner().getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputMethodManager.hideSoftInputFromWindow(mFrameMain.getWindowToken(), 0);
    	
    	View focused = mFrameMain.findFocus();
    	if (focused != null) {
    		focused.clearFocus();
    	}
    	
        // Only the root is left: a first back shows the "press again" toast, a second one within
        // 10 s runs the exit flow. The contact dialog takes priority, then the rate dialog.
        // Otherwise the interstitial is shown and the activity finishes.
        if (mFragmentStack.size() < 2)
        {
        	// A second back press while the flag is still set.
        	if (mExitToastShowed)
        	{
        		if (Logic.getInstance().NeedExitQuery()) {
        			FinalContactDialog dialog = new FinalContactDialog(getOwner());
        			dialog.setParent(getOwner());
        			dialog.show();
        		}
        		else if (Logic.getInstance().NeedExitRate()) {
            		FinalRateDialog dialog = new FinalRateDialog(getOwner());
            		dialog.setParent(getOwner());
            		dialog.show();
        		}
        		else {
		        	AdData.getInstance().showInterstitial(getOwner());
	        		getOwner().finish();
        		}
            }
        	else
        	{
        		Toast.makeText(getOwner(), R.string.root_toast_repete_for_exit, Toast.LENGTH_LONG).show();
        		mExitToastShowed = true;
        		// A plain thread clears the flag after 10 s, so a later back press shows the toast
        		// again instead of exiting.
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
        }
        else
        {
        	// Переопределяем фрагменты экрана

        	mNewFragment = mFragmentStack.get(mFragmentStack.size() - 1 - count);
            // Collected from the top down, so index 0 is the screen currently visible and the only
            // one that animates.
            final ArrayList<BaseMwFragment> oldFragments = new ArrayList<BaseMwFragment>();
            for (int i = 1; i <= count; i++) {
            	oldFragments.add(mFragmentStack.get(mFragmentStack.size() - i));
            }
            
            // Walking back through the first-start screens keeps mStart set. Leaving any other
            // screen clears it.
            if (oldFragments.get(0) != mStartFragment 
            		&& oldFragments.get(0) != mStartTipFragment
            		&& oldFragments.get(0) != mDisclaimerFragment) {
            	mStart = false;
            }
            
            // Index 0 places the revealed view beneath the outgoing top view, so the slide-out
            // animation plays over it. It is added before the refresh, as in showFragment, so its
            // lists see their data changes.
            Utils.safeAddView(mFrameMain, mNewFragment.getView(), getOwner(), 0);
            mNewFragment.updateData();
            // Each popped screen's onClose runs top first, after the revealed screen's updateData.
            // The stack is trimmed before the caption is redrawn.
            for (int i = 1; i <= count; i++) {
                mFragmentStack.get(mFragmentStack.size() - 1).onClose();
            	mFragmentStack.remove(mFragmentStack.size() - 1);
            }
            
            Animation anim = AnimationUtils.loadAnimation(getOwner(), R.anim.slide_right);
        	anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal is posted to a Handler on the current thread's looper. The views
					// therefore leave the frame on a later message, not inside the animation
					// callback.
					new Handler().post(new Runnable() {
						
						@Override
						public void run() {
							for (int i = 0; i < count; i++) {
								mFrameMain.removeView(oldFragments.get(i).getView());
							}
						    
						    // Interaction on the owner is turned back on only after the popped
						    // views are gone.
						    getOwner().setInteractionEnabled(true);
						}
					});
				}
			});
        	
        	// Popped views below the top are not animated. They sit under it until the posted
        	// removal.
        	oldFragments.get(0).getView().startAnimation(anim);
            
            // The stack is already trimmed, so the caption shows the revealed screen.
            refreshCaption();
        }
    }
    
    public void refreshCaption()
    {
    	// Guards the case where no entry has been pushed yet.
    	if (mFragmentStack.size() < 1)
    		return;
    	
    	BaseMwFragment fragment = mFragmentStack.get(mFragmentStack.size() - 1);
        
    	mCaptionText.setText(fragment.getCaption());
        int button = fragment.getLeftButton();
        // INVISIBLE keeps the item's layout space, so the caption text does not shift between
        // screens.
        if (button == BaseMwFragment.LEFT_BUTTON_NO)
        	mCaptionLeftItem.setVisibility(View.INVISIBLE);
        else
        {
        	mCaptionLeftItem.setVisibility(View.VISIBLE);
        	// Only the menu and back types swap the icon. Any other visible type keeps the
        	// previous icon.
        	if (button == BaseMwFragment.LEFT_BUTTON_MENU) {
        	    mCaptionLeftButton.setImageDrawable(
                	TintedDrawable.getTintedDrawable(
                		getOwner(), 
                		R.drawable.mask_icon_menu, 
                		R.color.text_title)
        		);
        	}
        	else if (button == BaseMwFragment.LEFT_BUTTON_BACK) {
        	    mCaptionLeftButton.setImageDrawable(
                    TintedDrawable.getTintedDrawable(
                		getOwner(), 
                    	R.drawable.mask_icon_back, 
                    	R.color.text_title)
                );
        	}
        }

        button = fragment.getRightButton();
        // Only visibility changes here. The right icon stays as it was tinted in onCreateView.
        if (button == BaseMwFragment.RIGHT_BUTTON_NO)
        	mCaptionRightItem.setVisibility(View.INVISIBLE);
        else
        {
        	mCaptionRightItem.setVisibility(View.VISIBLE);
        }		
    }

    @Override
    protected void updateDataImpl()
    {
    	refreshCaption();
    }
    
    /**
     * Refreshes every entry from bottom to top, skipping nulls, then redraws the caption. Screens
     * not in the stack are not refreshed.
     */
    public void refreshAllFragments()
    {
        for (int i = 0; i < mFragmentStack.size(); i++)
        {
        	if (mFragmentStack.get(i) != null)
        		mFragmentStack.get(i).updateData();
        }
        
        refreshCaption();
    }	

	/**
	 * Read by onCreateView, so it must be set before the view is created. isStart also reads it at
	 * any time.
	 */
	public void setNeedPurchase(boolean needPurchase) {
		mNeedPurchase = needPurchase;
	}

	/**
	 * Only takes effect when set before onCreateView, and only if mNeedPurchase is false.
	 */
	public void showPurchase(boolean show) {
		mShowPurchase = show;
	}

	/**
	 * Passed straight to the root screen.
	 */
	public void setCheckNotificationBonus(boolean checkNotificationBonus) {
		mRootFragment.setCheckNotificationBonus(checkNotificationBonus);
	}

	public void setAdminBonus(Bonus bonus) {
		mRootFragment.setAdminBonus(bonus);
	}

	/**
	 * With only the root left, the owner handles back. Otherwise the press acts only when the top
	 * screen shows a back button, so screens with a menu or no left button ignore it.
	 */
	public void onBackPressed() {
		if (mFragmentStack.size() == 1) {
			getOwner().popFragment();
		}
		else {
			if (mFragmentStack.get(mFragmentStack.size() - 1).getLeftButton() == BaseMwFragment.LEFT_BUTTON_BACK) {
				mFragmentStack.get(mFragmentStack.size() - 1).onLeftButtonClick();
			}
		}
	}

	public boolean isTop(BaseMwFragment fragment) {
		// Compares by identity against the last entry, and relies on the stack not being empty.
		return mFragmentStack.get(mFragmentStack.size() - 1) == fragment;
	}

	public RootMwFragment getRootFragment() {
		return mRootFragment;
	}

	/**
	 * Takes effect only when set before onCreateView, which is the only reader.
	 */
	public void setReminderType(int id) {
		mReminderType = id;
	}
    
}
