/*
 * Credits bonuses and shows them one at a time as timed pop-up dialogs, using static state shared
 * across calls. addBonus credits a bonus at once and appends it to a queue. Only the call that
 * finds the queue empty shows a dialog, and each dialog's close shows the next queued entry. When
 * the queue drains, a callback checks whether the discount reached 5 and whether the level rose.
 * It may then chain a level dialog and a BonusDiscountDialog before calling the caller's listener.
 * BonusAsyncDialog shows each window, waits on a background thread and closes it on the main
 * thread.
 */
package ru.ellenor.caloriecounter.bonus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.ellenor.caloriecounter.AdData;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.protect.Protect;

/**
 * Диалог с бонусами
 */
public class BonusDialog
{
    /**
     * Context of the latest dialog; close uses it to show the next queued bonus, and the share
     * buttons use it to start MainActivity. It is set to null when the queue drains or a share
     * button is pressed.
     */
    private static Context mContext;

    /**
     * Level and discount captured when a run starts, so the end-of-run checks compare against the
     * state before the whole run, not only before the last bonus.
     */
    private static int mOldBonusLevel;
    private static int mOldBonusDiscount;

    /**
     * Set when a run starts; reset to false by close when the queue empties and by the end-of-run
     * callbacks.
     */
    private static boolean mBonusDialogShown;

    public static boolean isBonusDialogShown()
    {
        return mBonusDialogShown;
    }

    public static void addBonus(Context context, int bonusId){
        addBonus(context, Configuration.getInstance().getBonus(bonusId), null);
    }

    public static void addBonus(Context context, Bonus bonus) {
        addBonus(context,bonus, null);
    }

    public static void addBonus(Context context, int bonusId, BonusDialogListener listener){
        addBonus(context, Configuration.getInstance().getBonus(bonusId), listener);
    }

    /**
     * Pending bonuses, with the head being the one on screen. While a level dialog shows, an empty
     * placeholder Bonus holds the head so new bonuses wait behind it.
     */
    private static volatile ArrayList<Bonus> mBonusQueue = new ArrayList<Bonus>();

    public static void addBonus(final Context context, final Bonus bonus, final BonusDialogListener listener){
        if (Configuration.getInstance() == null){
            return;
        }
        mContext = context;
        // The level and discount are read before crediting, so any change this bonus causes can be
        // detected afterwards.
        int oldBonus = Bonus.getBonusTotal();
        int oldLevel = Level.getLevel(oldBonus);
        int oldDiscount = Protect.getInstance().getDiscount(context);
        // getFor is parsed as an integer key; a non-numeric value throws NumberFormatException
        // before the bonus is queued.
        Bonus.addBonus(Integer.parseInt(bonus.getFor()), bonus.getValue());
        mBonusQueue.add(bonus);
        // A size of 1 means nothing was on screen, so this call starts a run. Otherwise the bonus
        // waits for close to show it, and this call's listener is not kept.
        if (mBonusQueue.size() == 1){
            mOldBonusLevel = oldLevel;
            mOldBonusDiscount = oldDiscount;
            mBonusDialogShown = true;
            // This callback runs once per run, after close finds the queue empty, because queued
            // bonuses are shown with the same listener.
            showBonusDialog(context, bonus.getValue(), bonus.getDescription(), new BonusDialogListener()
            {
                @Override
                public void onBonusWindowClosed()
                {
                    int newDiscount = Protect.getInstance().getDiscount(context);
                    boolean fullSkuBought = false;
                    // A purchase check that fails for lack of network counts as not bought.
                    try
                    {
                        fullSkuBought = Protect.getInstance().isPurchased(context);
                    } catch (Protect.NoInternetException e)
                    {

                    }
                    // Reaching discount 5 during the run without the full purchase records a
                    // purchase under this key and turns ads off.
                    if (!fullSkuBought && newDiscount != mOldBonusDiscount && newDiscount == 5) {
                        Protect.getInstance().markPurchased("full_key_discount100", context);
                        AdData.getInstance().disableAd();
                    }
                    int newLevel = Level.getLevel(Bonus.getBonusTotal());
                    if (newLevel > mOldBonusLevel) {
                        // Placeholder at the head of the queue for the level dialog; that dialog's
                        // close removes it.
                        mBonusQueue.add(new Bonus());
                        showLevelDialog(context, newLevel, new BonusDialogListener() {
                            @Override
                            public void onBonusWindowClosed() {
                                int newDiscount = Protect.getInstance().getDiscount(context);
                                boolean fullSkuBought = false;
                                try
                                {
                                    fullSkuBought = Protect.getInstance().isPurchased(context);
                                } catch (Protect.NoInternetException e)
                                {

                                }
                                // Shows the discount dialog when the discount changed during the
                                // run, except when the full purchase exists and the discount is
                                // below 5. The caller's listener is handed to that dialog, and the
                                // shown flag is left as it is on this path.
                                if ((!fullSkuBought || newDiscount == 5) && newDiscount != mOldBonusDiscount){
                                    BonusDiscountDialog dialog = new BonusDiscountDialog(context);
                                    dialog.setBonusDialogListener(listener);
                                    dialog.setDiscount(newDiscount);
                                    dialog.setBonusDialogListener(listener);
                                    dialog.show();
                                }
                                else{
                                    mBonusDialogShown = false;
                                    if (listener != null) {
                                        listener.onBonusWindowClosed();
                                    }
                                }
                            }
                        });
                    } else {
                        // No level gain, so the run ends here.
                        mBonusDialogShown = false;
                        if (listener != null) {
                            listener.onBonusWindowClosed();
                        }
                    }
                }
            });
        }
    }

    private static void showBonusDialog(Context context, int bonusValue, String bonusText, BonusDialogListener listener){
        mContext = context;
        // The task's constructor shows the window immediately; execute only starts the close
        // timer.
        new BonusAsyncDialog(context, bonusValue, bonusText, listener).execute();
    }

    public static void showLevelDialog(Context context, int level, BonusDialogListener listener){
        mContext = context;
        new BonusAsyncDialog(context, level, listener).execute();
    }

    /**
     * One timed dialog: the constructor builds and shows it, doInBackground sleeps for
     * mShowDuration, and onPostExecute closes it on the main thread unless it is already closed.
     */
    private static class BonusAsyncDialog extends AsyncTask<Void, Void, Void>
    {
        private Dialog mDialog;
        /**
         * Guards close, so the timer, the close button and the back key together close the dialog
         * only once.
         */
        private volatile boolean mClosed = false;
        private BonusDialogListener mListener;
        private int mShowDuration;

        public BonusAsyncDialog(final Context context, final int bonusAmount, final String strings, BonusDialogListener listener){
            mListener = listener;
            mDialog = new BonusWindowDialog(context, R.style.DialogTheme);
            mDialog.setContentView(R.layout.bonus_dialog);
            ((TextView)mDialog.findViewById(R.id.text_bonus)).setText("" + bonusAmount);
            ((TextView)mDialog.findViewById(R.id.text_bonus_for)).setText(strings);
            // Plain bonus dialogs have no buttons and close only by timer or the back key.
            mDialog.findViewById(R.id.share).setVisibility(View.GONE);
            mDialog.findViewById(R.id.close).setVisibility(View.GONE);

            mDialog.getWindow().getAttributes().windowAnimations = R.style.BonusDialogAnimation;

            mClosed = false;
            // Bonus pop-ups stay up 3 seconds, against 10 for level dialogs.
            mShowDuration = 3000;

            // A failed show is ignored; the timer still runs and close still advances the queue.
            try {
                mDialog.show();
            }
            catch(Exception ex){

            }
        }

        /**
         * level indexes both Level.CHARACTERS and the levels string array, so it must be valid in
         * both.
         */
        public BonusAsyncDialog(final Context contextInner, final int level, BonusDialogListener listener){
            mListener = listener;
            mDialog = new BonusWindowDialog(contextInner, R.style.DialogTheme);
            mDialog.setContentView(R.layout.bonus_dialog);
            ((ImageView)mDialog.findViewById(R.id.bonusImage)).setImageDrawable(contextInner.getResources().getDrawable(Level.CHARACTERS[level]));
            ((TextView)mDialog.findViewById(R.id.text_bonus)).setText(contextInner.getResources().getStringArray(R.array.levels)[level]);
            ((TextView)mDialog.findViewById(R.id.text_bonus_for)).setText(contextInner.getString(R.string.new_level));
            mDialog.findViewById(R.id.share).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);

            mClosed = false;
            mShowDuration = 10000;

            mDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            // 1 - VK, 2 - Facebook, 3 - Twitter
            mDialog.findViewById(R.id.share_vk).setOnClickListener(new ShareClickListener(1));
            mDialog.findViewById(R.id.share_fb).setOnClickListener(new ShareClickListener(2));
            mDialog.findViewById(R.id.share_twitter).setOnClickListener(new ShareClickListener(3));

            mDialog.getWindow().getAttributes().windowAnimations = R.style.BonusDialogAnimation;

            try {
                mDialog.show();
            }
            catch(Exception ex){

            }
        }

        private class ShareClickListener implements View.OnClickListener{

            int mType;

            public ShareClickListener(int type){
                mType = type;
            }
            @Override
            public void onClick(View v)
            {
                // Marking the dialog closed makes the pending timer's close do nothing. Every
                // queued bonus is dropped and MainActivity is opened with the share type, and no
                // listener is called on this path.
                mClosed = true;
                mDialog.dismiss();
                mBonusQueue.clear();
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("shareType", mType);
                intent.putExtra("progressType", 1);
                mContext.startActivity(intent);
                mContext = null;
            }
        }

        protected void close(){
            if (mClosed){
                return;
            }

            // Removes the finished head, then either shows the next queued bonus with the same
            // listener or ends the run by clearing the flag and context and calling the listener.
            mClosed = true;
            mDialog.dismiss();
            if (mBonusQueue.size() > 0) {
                mBonusQueue.remove(0);
            }

            if (mBonusQueue.size() > 0){
                Bonus bonus = mBonusQueue.get(0);
                showBonusDialog(mContext, bonus.getValue(), bonus.getDescription(), mListener);
            }
            else{
                mBonusDialogShown = false;
                mContext = null;
                if (mListener != null) {
                    mListener.onBonusWindowClosed();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The wait runs on a background thread, so the UI stays responsive; an interrupt
                // only ends the wait early.
                Thread.sleep(mShowDuration);
            }
            catch (InterruptedException e)
            {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            close();
        }

        private class BonusWindowDialog extends Dialog
        {
            public BonusWindowDialog(final Context context, final int resId){
                super(context, resId);
            }

            @Override
            public void onBackPressed()
            {
                // The back key goes through close, so it advances the queue instead of only
                // dismissing the window.
                close();
            }
        }
    }


}
