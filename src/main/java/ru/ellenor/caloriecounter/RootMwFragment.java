/*
 * Builds the main screen from ten module fragments, each owning its own view, and keeps them
 * refreshed. onCreateView places each module's view into its slot and adds the shop and settings
 * modules only when Logic says the shop is shown. It sizes the main layout from the scroll view on
 * each layout pass, and it may show a subscribe dialog or apply a full discount. updateDataImpl
 * hands out pending bonuses, then refreshes every module. Start help pages are shown one per call
 * and are tried again whenever a bonus window closes, through BonusDialogListener.
 */
package ru.ellenor.caloriecounter;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.bonus.BonusDialogListener;
import ru.ellenor.caloriecounter.bonus.BonusDiscountDialog;
import ru.ellenor.caloriecounter.bonus.BonusModFragment;
import ru.ellenor.caloriecounter.diary.CalendarModFragment;
import ru.ellenor.caloriecounter.diary.WeightModFragment;
import ru.ellenor.caloriecounter.food.FoodModFragment;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.help.HelpItem;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.mood.NotesModFragment;
import ru.ellenor.caloriecounter.programs.ProgramsModFragment;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.settings.SettingsModFragment;
import ru.ellenor.caloriecounter.shop.ShopModFragment;
import ru.ellenor.caloriecounter.social.SocialModFragment;
import ru.ellenor.caloriecounter.training.TrainingModFragment;

public class RootMwFragment extends BaseMwFragment implements BonusDialogListener {
    /**
     * Set by setFirstStart and cleared once updateDataImpl hands out the first-start bonus.
     */
    private boolean mFirstStart = false;
    /**
     * Once a first-start or second-start bonus has been given, this blocks the second-start bonus
     * for the rest of this fragment's life.
     */
    private boolean mPreventMultipleBonus = false;
    private boolean mCheckNotificationBonus = false;
    /**
     * A bonus waiting to be granted. updateDataImpl grants it on its next call and then clears it,
     * so it is given only once.
     */
    private Bonus mAdminBonus = null;
    private WeightModFragment mWeight;
    private BonusModFragment mBonus;
    private FoodModFragment mFood;
    private TrainingModFragment mTraining;
    private NotesModFragment mNotes;
    private CalendarModFragment mCalendar;
    private ProgramsModFragment mPrograms;
    private SocialModFragment mSocial;
    private ShopModFragment mShop;
    private SettingsModFragment mSettings;

    /**
     * All ten modules are created here, before any view exists, so these fields are set before
     * onCreateView, updateDataImpl or getHelps use them.
     */
    public RootMwFragment(MainActivity owner) {
        super(owner);
        mWeight = new WeightModFragment(owner);
        mBonus = new BonusModFragment(owner);
        mFood = new FoodModFragment(owner);
        mTraining = new TrainingModFragment(owner);
        mNotes = new NotesModFragment(owner);
        mCalendar = new CalendarModFragment(owner);
        mPrograms = new ProgramsModFragment(owner);
        mSocial = new SocialModFragment(owner);
        mShop = new ShopModFragment(owner);
        mSettings = new SettingsModFragment(owner);
    }

    public void setFirstStart() {
        mFirstStart = true;
    }

    public void setCheckNotificationBonus(boolean check) {
        mCheckNotificationBonus = check;
    }

    public void setAdminBonus(Bonus b) {
        mAdminBonus = b;
    }

    @Override
    public View onCreateView() {
        View v = View.inflate(getOwner(), R.layout.root_mw_fragment, null);
        FrameLayout container = (FrameLayout)v.findViewById(R.id.mod_stat);
        container.addView(mWeight.getView());
        container = (FrameLayout)v.findViewById(R.id.mod_bonus);
        container.addView(mBonus.getView());
        container = (FrameLayout)v.findViewById(R.id.mod_diary);
        container.addView(mCalendar.getView());
        container = (FrameLayout)v.findViewById(R.id.mod_food);
        container.addView(mFood.getView());
        container = (FrameLayout)v.findViewById(R.id.mod_training);
        container.addView(mTraining.getView());
        container = (FrameLayout)v.findViewById(R.id.mod_notes);
        container.addView(mNotes.getView());

        // Shop and settings sit in one layout, so hiding it hides both. Their modules are then
        // never attached, although updateDataImpl still refreshes them.
        boolean showEquipment = Logic.getInstance().isShopShown(getOwner());
        View shopLayout = v.findViewById(R.id.shop_layout);
        if(showEquipment) {
            shopLayout.setVisibility(View.VISIBLE);
            container = (FrameLayout)v.findViewById(R.id.mod_shop);
            container.addView(mShop.getView());
            container = (FrameLayout)v.findViewById(R.id.mod_settings);
            container.addView(mSettings.getView());
        }
        else {
            shopLayout.setVisibility(View.GONE);
        }
        container = (FrameLayout)v.findViewById(R.id.mod_programs);
        container.addView(mPrograms.getView());
        container = (FrameLayout)v.findViewById(R.id.mod_social);
        container.addView(mSocial.getView());

        // The display height decides the height given to the main layout below.
        final int display_height = getOwner().getWindowManager().getDefaultDisplay().getHeight();
        final LinearLayout l = (LinearLayout)v.findViewById(R.id.mainLayout);
        final ScrollView scroll = (ScrollView)v.findViewById(R.id.scrollView);
        final boolean shop = showEquipment;
        ViewTreeObserver vto = scroll.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout()
            {
                int scroll_height = scroll.getHeight();
                // setLayoutParams requests a new layout, which calls this again: set it only when the height changes.
                if (l.getLayoutParams() != null && l.getLayoutParams().height == ((shop && (display_height < 900)) ? (display_height*2+scroll_height)/3 : scroll_height)) return;
                // On a display under 900 with the shop shown, the layout is made taller than the
                // scroll view. For example, display 800 and scroll 600 give (1600 + 600) / 3 =
                // 733. Otherwise the layout simply equals the scroll view height.
                if(shop && (display_height < 900))
                    l.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (display_height*2+scroll_height)/3));
                else
                    l.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, scroll_height));
            }
        });
        // The test is for exactly 10, so the subscribe dialog appears only while the stored runs
        // value equals 10, not for later values.
        if(SettingsRecord.getIntValue("runs", 0) == 10) {
            SubscribeDialog dlg = new SubscribeDialog(getOwner());
            dlg.setParent(this);
            dlg.show();
        }
        boolean purchased = false;
        // A NoInternetException leaves purchased false, so the discount branch below can still run
        // without a connection.
        try {
            purchased = Protect.getInstance().isPurchased(getOwner());
        }
        catch(Protect.NoInternetException ignored) {
        }
        // Discount level 5 unlocks the app on the device: the purchase is marked under its own
        // key, ads are turned off, and the discount dialog tells the user.
        if(!purchased && (Protect.getInstance().getDiscount(getOwner()) == 5)) {
            Protect.getInstance().markPurchased("full_key_discount100", getOwner());
            AdData.getInstance().disableAd();

            BonusDiscountDialog dlg = new BonusDiscountDialog(getOwner());
            dlg.setDiscount(5);
            dlg.show();
        }
        return v;
    }

    /**
     * Shows at most one help page per call.
     */
    @Override
    protected void showStartHelp() {
        HelpDialog.Help[] help = getHelps();
        // While a current program exists and its help has not been shown, only that page is tried
        // and the numbered start pages wait.
        if((SettingsRecord.getIntValue("start_program_help_shown", 0) == 0) && (Configuration.getInstance().getCurProgram() != null)) {
            HelpDialog.Help[] h = new HelpDialog.Help[1];
            h[0] = new HelpDialog.Help(HelpItem.MainProgramStart, mFood.getView());
            if(getOwner().showHelp(h, 0, false))
                SettingsRecord.setIntValue("start_program_help_shown", 1);
        }
        else {
            // start_help_shown holds the index of the next page from getHelps. Once it reaches
            // six, nothing more is shown.
            int idx = SettingsRecord.getIntValue("start_help_shown", 0);
            if(idx < help.length) {
                HelpDialog.Help[] h = new HelpDialog.Help[1];
                h[0] = help[idx];
                // A page counts only once it is shown (not while another help is open).
                if(getOwner().showHelp(h, 0, false))
                    SettingsRecord.setIntValue("start_help_shown", idx + 1);
            }
        }
    }

    /**
     * Grants any admin bonus plus at most one automatic bonus per call, then refreshes all
     * modules.
     */
    @Override
    protected void updateDataImpl() {
        showStartHelpDelayed();
        if(mFirstStart) {
            // The admin bonus goes first, so it is granted even on the first start.
            if(mAdminBonus != null) {
                BonusDialog.addBonus(getOwner(), mAdminBonus, this);
                mAdminBonus = null;
            }
            BonusDialog.addBonus(getOwner(), Bonus.FOR_FIRST_START, this);
            mFirstStart = false;
            mPreventMultipleBonus = true;
        }
        else {
            if(mAdminBonus != null) {
                BonusDialog.addBonus(getOwner(), mAdminBonus, this);
                mAdminBonus = null;
            }
            // The second-start bonus is given when Bonus.checkBonuses reports fewer than two for
            // the day interval and none was given in this fragment's life. Otherwise the
            // notification bonus is tried once, if none is counted.
            if(!mPreventMultipleBonus && (Bonus.checkBonuses(Bonus.FOR_SECOND_START, 0, Bonus.INTERVAL_DAY) < 2)) {
                BonusDialog.addBonus(getOwner(), Bonus.FOR_SECOND_START, this);
                mPreventMultipleBonus = true;
            }
            else if(mCheckNotificationBonus && (Bonus.checkBonuses(Bonus.FOR_NOTIFICATION, 0, Bonus.INTERVAL_DAY) == 0)) {
                BonusDialog.addBonus(getOwner(), Bonus.FOR_NOTIFICATION, this);
                mCheckNotificationBonus = false;
            }
        }
        // Every module is refreshed here, including shop and settings even when their views were
        // never added.
        mWeight.updateData();
        mBonus.updateData();
        mFood.updateData();
        mTraining.updateData();
        mNotes.updateData();
        mCalendar.updateData();
        mPrograms.updateData();
        mSocial.updateData();
        mShop.updateData();
        mSettings.updateData();
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.root_caption);
    }

    @Override
    public int getLeftButton() {
        return LEFT_BUTTON_MENU;
    }

    @Override
    public int getRightButton() {
        return RIGHT_BUTTON_HELP;
    }

    /**
     * This order is the order of the start help pages, because showStartHelp indexes the array by
     * the stored page number. Reordering it changes which page a user sees next.
     */
    @Override
    public HelpDialog.Help[] getHelps() {
        HelpDialog.Help[] res;
        res = new HelpDialog.Help[6];
        res[0] = new HelpDialog.Help(HelpItem.MainFood, mFood.getView());
        res[1] = new HelpDialog.Help(HelpItem.MainWeight, mWeight.getView());
        res[2] = new HelpDialog.Help(HelpItem.MainTraining, mTraining.getView());
        res[3] = new HelpDialog.Help(HelpItem.MainProgram, mPrograms.getView());
        res[4] = new HelpDialog.Help(HelpItem.MainCalendar, mCalendar.getView());
        res[5] = new HelpDialog.Help(HelpItem.MainShare, mSocial.getView());
        return res;
    }

    /**
     * Tries the next start help page after a bonus window closes.
     */
    @Override
    public void onBonusWindowClosed() {
        showStartHelpDelayed();
    }
}
