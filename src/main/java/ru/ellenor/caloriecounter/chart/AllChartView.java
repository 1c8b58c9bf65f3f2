/*
 * A tab container for the weight, measures, calories, pfc and water charts, which share one
 * ChartDataSource. init inflates the layout, restores the last selected tab from settings and
 * hands MainActivity to each chart. updateData locks or unlocks the paid tabs, loads the source,
 * lets each chart prepare from it and then refreshes every chart. When History reports more than
 * 14 chart days, the loading runs in a background task behind a blocking progress dialog and the
 * refresh follows on the UI thread.
 */
package ru.ellenor.caloriecounter.chart;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.ConfirmDialog;
import ru.ellenor.caloriecounter.utils.SimpleTabLayout;

public class AllChartView extends LinearLayout {

    private SimpleTabLayout tabLayout;
    private WeightChartView viewWeight;
    private MeasuresChartView viewMeasures;
    private CaloriesChartView viewCalories;
    private PfcChartView viewPfc;
    private WaterChartView viewWater;
    private MainActivity mainActivity;
    private ConfirmDialog confirmDialog;

    /**
     * One data source for all five charts, so each update loads the data once instead of once per
     * chart.
     */
    private ChartDataSource source;

    /**
     * Set at the end of init, so the first updateData call after construction returns at once;
     * every later call does the full update.
     */
    private boolean preventDoubleInit = false;

    public AllChartView(MainActivity activity) {

        super(activity);
        this.mainActivity = activity;

        source = new ChartDataSource();

        init();
    }

    public AllChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.all_chart_view, this);

        tabLayout = (SimpleTabLayout) findViewById(R.id.tabLayout);

        // The selected tab tag is stored under the chartTab setting, restored here and saved again
        // by the listener below on every change, so the screen reopens on the last tab.
        final String lastTab = SettingsRecord.getValue("chartTab", null);
        if (lastTab != null) {
            tabLayout.setCurrentTabByTag(lastTab);
        }

        tabLayout.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                SettingsRecord.setValue("chartTab", tabId);
            }
        });

        viewWeight = (WeightChartView) findViewById(R.id.weightChart);
        viewMeasures = (MeasuresChartView) findViewById(R.id.measureChart);
        viewCalories = (CaloriesChartView) findViewById(R.id.calorieChart);
        viewPfc = (PfcChartView) findViewById(R.id.pfcChart);
        viewWater = (WaterChartView) findViewById(R.id.waterChart);

        viewWeight.setParentActivity(mainActivity);
        viewMeasures.setParentActivity(mainActivity);
        viewCalories.setParentActivity(mainActivity);
        viewPfc.setParentActivity(mainActivity);
        viewWater.setParentActivity(mainActivity);

        final ImageButton iBtn = (ImageButton) tabLayout.findViewById(R.id.backButton);
        if (iBtn != null) {
            iBtn.setVisibility(View.GONE);
        }
        preventDoubleInit = true;
    }

    /**
     * For long histories this runs on a background thread, so it only loads and prepares data and
     * leaves the view refresh to updateAllData. The source is loaded and prepared before it is
     * handed to the charts, so they get it ready to use.
     */
    private void prepareAllData() {
        source.loadData(-1);
        source.prepareData();

        viewWeight.setSource(source);
        viewMeasures.setSource(source);
        viewCalories.setSource(source);
        viewPfc.setSource(source);
        viewWater.setSource(source);

        viewWeight.prepareData();
        viewMeasures.prepareData();
        viewCalories.prepareData();
        viewPfc.prepareData();
        viewWater.prepareData();
    }

    private void updateAllData() {
        viewWeight.updateData();
        viewMeasures.updateData();
        viewCalories.updateData();
        viewPfc.updateData();
        viewWater.updateData();
    }

    public void updateData() {

        if (preventDoubleInit) {
            preventDoubleInit = false;
            return;
        }

        // Paid tabs unlock when the purchase check passes or Logic reports pro features as free; a
        // NoInternetException counts as not purchased, so the tabs lock while offline.
        boolean isPurchased = false;
        try {
            isPurchased = Protect.getInstance().isPurchased(getContext()) || Logic.getInstance().proFeaturesFree();
        } catch (Protect.NoInternetException e) {
            isPurchased = false;
        }

        updateProTabs(isPurchased);

        int dayCount = History.getInstance().getDaysForChart();
        // Above 14 days, a dialog that neither back nor an outside touch can cancel covers the
        // screen while doInBackground prepares the data, and onPostExecute refreshes the charts on
        // the UI thread before closing it. At 14 days or fewer both steps run directly on the
        // calling thread.
        if (dayCount > 14) {
            final ProgressDialog progress = new ProgressDialog(getContext());
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setMessage(getContext().getString(R.string.building_graphs));
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.show();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    prepareAllData();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    updateAllData();
                    // dismiss throws IllegalArgumentException if the dialog's window is no longer
                    // attached, for example when the screen closed during loading; ignoring it
                    // keeps the finished task from crashing.
                    try {
                        progress.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                }

            }.execute();

        } else {
            prepareAllData();
            updateAllData();
        }

    }

    /**
     * Tabs 2, 3 and 4 are the paid ones: unlocked, they get their own icons and a touch listener
     * that lets touches through; locked, they get a lock icon and a listener that swallows the
     * touch.
     */
    private void updateProTabs(boolean isPurchased) {
        if (isPurchased) {
            tabLayout.setTabDrawable(2, mainActivity.getResources().getDrawable(R.drawable.sun));
            tabLayout.setTabDrawable(3, mainActivity.getResources().getDrawable(R.drawable.pfc));
            tabLayout.setTabDrawable(4, mainActivity.getResources().getDrawable(R.drawable.water));
            tabLayout.getTab(2).setOnTouchListener(new EnabledTabsTouchListener());
            tabLayout.getTab(3).setOnTouchListener(new EnabledTabsTouchListener());
            tabLayout.getTab(4).setOnTouchListener(new EnabledTabsTouchListener());
        } else {
            tabLayout.setTabDrawable(2, mainActivity.getResources().getDrawable(R.drawable.lock_tab));
            tabLayout.setTabDrawable(3, mainActivity.getResources().getDrawable(R.drawable.lock_tab));
            tabLayout.setTabDrawable(4, mainActivity.getResources().getDrawable(R.drawable.lock_tab));
            tabLayout.getTab(2).setOnTouchListener(new DisabledTabsTouchListener());
            tabLayout.getTab(3).setOnTouchListener(new DisabledTabsTouchListener());
            tabLayout.getTab(4).setOnTouchListener(new DisabledTabsTouchListener());
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the tab switches as usual.
     */
    private class EnabledTabsTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }

    }

    /**
     * Consuming the touch stops a locked tab from being selected and shows a purchase prompt
     * instead; while a prompt is already showing, further touches are only swallowed, so a second
     * dialog never opens on top.
     */
    private class DisabledTabsTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                return true;
            }

            confirmDialog = new ConfirmDialog(getContext());
            confirmDialog.setText(getContext().getString(R.string.trial_expired_no_stat));
            confirmDialog.setOkButtonText(getContext().getString(R.string.button_purchase));
            confirmDialog.setCancelButtonText(getContext().getString(R.string.button_cancel));
            confirmDialog.setListener(
                new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirmDialogOk() {
                        // OK opens the purchase screen and marks Chart as its referer.
                        PurchaseMwFragment fragment = (PurchaseMwFragment) mainActivity.showFragment(PurchaseMwFragment.class);
                        fragment.setReferer("Chart");
                    }

                    @Override
                    public void onConfirmDialogCancel() {
                    }
                });
            confirmDialog.show();
            return true;
        }

    }

}
