/*
 * Shows a time chart of daily food calories against the daily calorie norm, along with a text tip
 * and a face icon. prepareData takes both series from the inherited data source and asks Logic for
 * a tip over 7 days. updateData then replaces the chart container's contents with a chart built
 * from that dataset and shows the tip, so prepareData has to run first. Series and renderers are
 * added in the same order, which is how each line gets its colour.
 */
package ru.ellenor.caloriecounter.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.EnergyRecord;
import ru.ellenor.caloriecounter.model.Level;

public class CaloriesChartView extends BaseChartView {
private XYMultipleSeriesDataset mCalorieDataset;
private GraphicalView mChartView;
private TextView mTextTip;
private String mTipString;
	
	public CaloriesChartView(Context context) {
		super(context);
		init();
	}
	public CaloriesChartView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	private void init() {
		// The layout is inflated without a parent and attached through addChild, so its ids are
		// looked up on root.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.chart_view_calories,null);
		addChild(root);
		mTextTip = (TextView) root.findViewById(R.id.text_tip);
		
		ImageView img = (ImageView) root.findViewById(R.id.image_icon);
		Level.updateFaceImage(getContext(), img);
	}
	
	@Override
	protected void prepareData() {
		mCalorieDataset = getCalorieDataset();
		
		// The 7 is the number of days passed to the dynamics analysis; the result is only stored
		// here and is shown in updateData.
		mTipString = Logic.getInstance().analyzeCalorieDynamics(7,getContext());
	}
	
	@Override
	protected void updateData() {
		LinearLayout lay = (LinearLayout) findViewById(R.id.view_chart);
		// Clearing the container first keeps repeated updates from stacking several charts in it.
		lay.removeAllViews();
		mChartView = ChartFactory.getTimeChartView(getContext(),mCalorieDataset,getRenderer(),null);
		lay.addView(mChartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		mTextTip.setText(mTipString);
	}
	
	private XYMultipleSeriesDataset getCalorieDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			
		EnergyRecord[] 	foodEnergy = source.foodEnergy();
		EnergyRecord[] 	normEnergy = source.normEnergy();
		
		TimeSeries series = new TimeSeries(getContext().getString(R.string.food_calorie_kcal));
		// Days whose value is -1 are left out of the food series, so they leave a gap instead of
		// plotting a point.
		for (int i=0; i<foodEnergy.length; i++)
			if (foodEnergy[i].getValue() != -1)
				series.add(foodEnergy[i].getTimestamp(),foodEnergy[i].getValue());
		
		TimeSeries normSeries = new TimeSeries(getContext().getString(R.string.norm_calorie_kcal));
		for (int i=0; i<normEnergy.length; i++)
			normSeries.add(normEnergy[i].getTimestamp(),normEnergy[i].getValue());
		
		dataset.addSeries(series);
		dataset.addSeries(normSeries);
		
		return dataset;
	}
	
	private XYMultipleSeriesRenderer getRenderer() {
		XYMultipleSeriesRenderer renderer = getBaseRenderer();
		// The first renderer styles the food line and the second styles the norm line;
		// achartengine pairs renderers with series by index.
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setColor(getContext().getResources().getColor(R.color.chart_calories_line));
	    r.setFillPoints(true);
	    renderer.addSeriesRenderer(r);
		
	    r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setColor(getContext().getResources().getColor(R.color.chart_calories_norm_line));
	    r.setFillPoints(true);
	    renderer.addSeriesRenderer(r);
	    
		return renderer;
	}  
}
