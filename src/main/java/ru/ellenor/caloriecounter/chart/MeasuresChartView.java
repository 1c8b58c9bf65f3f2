/*
 * Shows two time charts from the inherited data source. The first plots breast, waist and thigh
 * measures; the second plots the waist-to-thigh ratio against a fixed norm line. prepareData
 * builds both datasets and updateData rebuilds the chart views inside their two containers, so
 * prepareData has to run first. A button opens the measures diary screen with today's record, or
 * with the current measures stamped with the current time when today has none.
 */
package ru.ellenor.caloriecounter.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentMeasures;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.utils.Convertor;

public class MeasuresChartView extends BaseChartView {
private XYMultipleSeriesDataset mMeasuresDataset;
private XYMultipleSeriesDataset mRatioDataset;
private GraphicalView mChartView;
private GraphicalView mRatioChartView;
private Button		mButtonMeasures;
	
	public MeasuresChartView(Context context) {
		super(context);
		init();
	}
	public MeasuresChartView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	private void init() {
		// The layout is inflated without a parent and attached through addChild, so its ids are
		// looked up on root.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.chart_view_measures,null);
		addChild(root);
		
		mButtonMeasures = (Button) root.findViewById(R.id.button_measures);
		
		mButtonMeasures.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getContext() has to be a MainActivity here. The fragment is shown first and then
				// receives the record.
				DiaryMwFragmentMeasures fr = (DiaryMwFragmentMeasures) ((MainActivity) getContext()).showFragment(DiaryMwFragmentMeasures.class);
				MeasuresRecord r = MeasuresRecord.getMeasures(Calendar.getInstance());
				if (r == null) {
					// The fallback record is restamped with the current time, so the record passed
					// on is dated now.
					r = History.getInstance().getCurrentMeasures();
					r.setTimestamp(Calendar.getInstance().getTime());
				}
				fr.setMeasuresRecord(r);
			}
		});
		
	}
	
	@Override
	protected void prepareData() {
		mMeasuresDataset = getMeasuresDataset();
		mRatioDataset = getRatioDataset();
	}
	
	@Override
	protected void updateData() {

		LinearLayout lay = (LinearLayout) findViewById(R.id.view_chart);
		// Each container is cleared before a new chart is added, so repeated updates do not stack
		// charts.
		lay.removeAllViews();
		mChartView = ChartFactory.getTimeChartView(getContext(),mMeasuresDataset,getMeasuresRenderer(),null);
		lay.addView(mChartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		lay = (LinearLayout) findViewById(R.id.waist_thigh_ratio);
		lay.removeAllViews();
		mRatioChartView = ChartFactory.getTimeChartView(getContext(),mRatioDataset,getRatioRenderer(),null);
		lay.addView(mRatioChartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

	}
	
	private XYMultipleSeriesDataset getMeasuresDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			
		MeasuresRecord[] 	measures = source.measures();
		
		String measureUnit = Convertor.measureUnit(getContext());
		
		String strBreast = getContext().getString(R.string.breast,measureUnit);
		TimeSeries seriesBreast = new TimeSeries(strBreast);
		String strWaist = getContext().getString(R.string.waist,measureUnit);
		TimeSeries seriesWaist = new TimeSeries(strWaist);
		String strThigh = getContext().getString(R.string.thigh,measureUnit);
		TimeSeries seriesThigh = new TimeSeries(strThigh);
		
		// Values of zero or less are skipped for each measure separately, so a day with only a
		// waist value adds a point to the waist series alone. Kept values go through the unit
		// conversion before plotting.
		for (int i=0; i<measures.length; i++) {
			if (measures[i].getBreast() > 0)
				seriesBreast.add(measures[i].getTimestamp(),Convertor.CmToMeasures(measures[i].getBreast()));
			if (measures[i].getWaist() > 0)
				seriesWaist.add(measures[i].getTimestamp(),Convertor.CmToMeasures(measures[i].getWaist()));
			if (measures[i].getThigh() > 0)
				seriesThigh.add(measures[i].getTimestamp(),Convertor.CmToMeasures(measures[i].getThigh()));
		}
		
		dataset.addSeries(seriesBreast);
		dataset.addSeries(seriesWaist);
		dataset.addSeries(seriesThigh);
		
		return dataset;
	}
	
	private XYMultipleSeriesRenderer getMeasuresRenderer() {
		XYMultipleSeriesRenderer renderer = getBaseRenderer();
		
		XYSeriesRenderer r;

		// The renderer order (breast, waist, thigh) matches the series order in
		// getMeasuresDataset, since renderers are paired with series by index.
		r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setColor(getContext().getResources().getColor(R.color.chart_breast));
	    r.setFillPoints(true);
	    renderer.addSeriesRenderer(r);
	    
	    r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setColor(getContext().getResources().getColor(R.color.chart_waist));
	    r.setFillPoints(true);
	    renderer.addSeriesRenderer(r);
	    
	    r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setColor(getContext().getResources().getColor(R.color.chart_thigh));
	    r.setFillPoints(true);
	    renderer.addSeriesRenderer(r);
	    
	    return renderer;
	}
	
	private XYMultipleSeriesDataset getRatioDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			
		MeasuresRecord[] 	measures = source.measures();
		
		TimeSeries seriesRatio = new TimeSeries(getContext().getString(R.string.ratio_your));
		TimeSeries seriesNorm = new TimeSeries(getContext().getString(R.string.ratio_norm));
		
		// The norm is read once and plotted as a flat line, with one point for every day in the
		// array.
		float norm = Logic.getInstance().getWTRNorm();
		for (int i=0; i<measures.length; i++) {
			// A ratio point needs both waist and thigh above zero, which also keeps the divisor
			// non-zero. The cast makes the division floating point; for example, waist 70 and
			// thigh 100 give 0.7.
			if (measures[i].getWaist() > 0 && measures[i].getThigh() > 0) {
				seriesRatio.add(measures[i].getTimestamp(),(double) measures[i].getWaist()/measures[i].getThigh());
			}
			seriesNorm.add(measures[i].getTimestamp(),norm);
		}
		
		dataset.addSeries(seriesRatio);
		dataset.addSeries(seriesNorm);
		
		return dataset;
	}
	
	private XYMultipleSeriesRenderer getRatioRenderer() {
		XYMultipleSeriesRenderer renderer = getBaseRenderer();
		
		XYSeriesRenderer r;

		// The first renderer is for the user's ratio and the second is for the norm, matching the
		// series order in getRatioDataset.
		r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setColor(getContext().getResources().getColor(R.color.chart_wtr));
	    r.setFillPoints(true);
	    renderer.addSeriesRenderer(r);
	    
	    r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setColor(getContext().getResources().getColor(R.color.chart_wtr_norm));
	    r.setFillPoints(true);
	    renderer.addSeriesRenderer(r);
	    
	    return renderer;
	}
	
}
