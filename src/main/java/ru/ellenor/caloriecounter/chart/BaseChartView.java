/*
 * A chart container that keeps a stack of child views and shows the top one in its content frame,
 * and gives subclasses a shared chart style. addChild pushes and shows a view; onClick and onBack
 * pop back to the one before. getBaseRenderer builds the common achartengine renderer and needs
 * setParentActivity first, because it reads the display height from that activity. prepareData and
 * updateData do nothing here; AllChartView calls prepareData after setSource, sometimes off the UI
 * thread, and updateData after it on the UI thread.
 */
package ru.ellenor.caloriecounter.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedList;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.Utils;

public class BaseChartView extends LinearLayout implements View.OnClickListener {

    /**
     * Navigation stack; its last element is the view currently placed in contentFrame.
     */
    private LinkedList<View> childViews;
    private FrameLayout contentFrame;

    private Activity parentActivity;
    protected ChartDataSource source;

    public void setSource(ChartDataSource source) {
        this.source = source;
    }

    public BaseChartView(Context context) {
        super(context);
        init();
    }

    public BaseChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.chart_view_base, this);
        childViews = new LinkedList<View>();

        contentFrame = (FrameLayout) findViewById(R.id.contentFrame);

    }

    /**
     * Drops the view on screen and shows the one beneath it; since this is also the
     * View.OnClickListener callback, setting this view as a button's listener gives that button
     * the same pop.
     */
    @Override
    public void onClick(View view) {
        childViews.removeLast();
        renderLastView();
    }

    public void addChild(View view) {
        childViews.add(view);
        renderLastView();
    }

    /**
     * Pops only while more than one view is stacked, so the root view always stays. Returns true
     * when it handled the back press and false so the caller can handle it another way.
     */
    public boolean onBack() {
        if (childViews.size() > 1) {
            onClick(null);
            return true;
        }
        return false;
    }

    private void renderLastView() {
        Utils.setChild(contentFrame, childViews.getLast());
    }

    protected XYMultipleSeriesRenderer getBaseRenderer() {

        // Small screens get no bottom margin
        int bottomMargin = 0;
        // Raw display height in pixels from the parent activity; under 900 the bottom margin stays
        // 0, otherwise it takes the large_margin dimension.
        int height = parentActivity.getWindowManager().getDefaultDisplay().getHeight();
        if (height < 900) {
            bottomMargin = 0;
        } else {
            bottomMargin = (int) getContext().getResources().getDimension(R.dimen.large_margin);
        }

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setAxisTitleTextSize(getContext().getResources().getDimension(R.dimen.text22));
        mRenderer.setChartTitleTextSize(getContext().getResources().getDimension(R.dimen.text38));
        mRenderer.setLabelsTextSize(getContext().getResources().getDimension(R.dimen.text16));
        mRenderer.setLegendTextSize(getContext().getResources().getDimension(R.dimen.text22));
        mRenderer.setPointSize(getContext().getResources().getDimension(R.dimen.fragment_chart_point));
        // achartengine takes margins in the order top, left, bottom, right, so only the bottom one
        // depends on the screen height.
        mRenderer.setMargins(new int[]{(int) getContext().getResources().getDimension(R.dimen.std_margin),
                (int) getContext().getResources().getDimension(R.dimen.xlarge_margin),
                bottomMargin, (int) getContext().getResources().getDimension(R.dimen.large_margin)});
        mRenderer.setAxesColor(getContext().getResources().getColor(R.color.chart_axis));
        mRenderer.setLabelsColor(getContext().getResources().getColor(R.color.chart_axis_labels));
        mRenderer.setXLabelsColor(getContext().getResources().getColor(R.color.chart_axis_labels));
        mRenderer.setYLabelsColor(0, getContext().getResources().getColor(R.color.chart_axis_labels));
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setYLabelsPadding(getContext().getResources().getDimension(R.dimen.small_margin));
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(getContext().getResources().getColor(R.color.chart_bg));
        mRenderer.setMarginsColor(getContext().getResources().getColor(R.color.chart_margins));
        mRenderer.setShowGrid(true);
        mRenderer.setGridColor(getContext().getResources().getColor(R.color.chart_grid));
        return mRenderer;

    }

    protected void prepareData() {
    }

    protected void updateData() {
    }

}
