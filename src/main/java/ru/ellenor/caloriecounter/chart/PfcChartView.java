/*
 * Draws protein, fat and carbohydrate intake as a time chart of three series, plus two pie charts:
 * one with the user's actual share of each nutrient and one with the norm shares from Logic.
 * prepareData builds the three datasets, and updateData reads them to replace the chart views
 * inside the inflated layout's containers, so prepareData has to run first. A radio group switches
 * the actual-share pie between two ranges and rebuilds only that pie on each change. Series and
 * renderers are always added in protein, fat, carbohydrate order, so each color lines up with its
 * nutrient.
 */
package ru.ellenor.caloriecounter.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.PfcRecord;

public class PfcChartView extends BaseChartView {

	private GraphicalView mChartView;
	private TextView mTextTip;
	private GraphicalView mPieChartNorm;
	private GraphicalView mPieChartReal;
	private RadioGroup mRadio;

	private XYMultipleSeriesDataset mPfcDataset;
	private CategorySeries mPieDataset;
	private CategorySeries mPieNormDataset;

	public PfcChartView(Context context) {
		super(context);
		init();
	}

	public PfcChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.chart_view_pfc, null);
		addChild(view);
		mTextTip = (TextView) view.findViewById(R.id.text_tip);

		// Looked up after addChild so the radio group from the inflated layout can be found;
		// getPieDataset reads its checked button.
		mRadio = (RadioGroup) findViewById(R.id.radio);
		mRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				LinearLayout pieReal = (LinearLayout) findViewById(R.id.pie_chart_real);
				// Only the actual-share pie is rebuilt here, from a dataset for the newly chosen
				// range; the norm pie and the line chart keep their current views.
				mPieDataset = getPieDataset();
				pieReal.removeView(mPieChartReal);
				mPieChartReal = ChartFactory.getPieChartView(getContext(),
						mPieDataset, getPieRenderer());
				pieReal.addView(mPieChartReal, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		});
	}

	@Override
	protected void prepareData() {
		mPfcDataset = getPfcDataset();
		mPieDataset = getPieDataset();
		mPieNormDataset = getPieNormDataset();
	}

	@Override
	protected void updateData() {
		LinearLayout pfcLayout = (LinearLayout) findViewById(R.id.view_chart);
		// Clearing each container before adding keeps repeated updateData calls from stacking
		// charts on top of each other.
		pfcLayout.removeAllViews();
		mChartView = ChartFactory.getTimeChartView(getContext(), mPfcDataset,
				getPfcRenderer(), null);
		pfcLayout.addView(mChartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout pieReal = (LinearLayout) findViewById(R.id.pie_chart_real);
		pieReal.removeAllViews();
		mPieChartReal = ChartFactory.getPieChartView(getContext(),
				mPieDataset, getPieRenderer());
		pieReal.addView(mPieChartReal, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout pieNorm = (LinearLayout) findViewById(R.id.pie_chart_norm);
		pieNorm.removeAllViews();
		mPieChartNorm = ChartFactory.getPieChartView(getContext(),
				mPieNormDataset, getPieRenderer());
		pieNorm.addView(mPieChartNorm, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private XYMultipleSeriesDataset getPfcDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		PfcRecord[] pfcArray = source.pfc();

		TimeSeries proteinSeries = new TimeSeries(getContext().getString(
				R.string.protein));
		TimeSeries fatSeries = new TimeSeries(getContext()
				.getString(R.string.fat));
		TimeSeries carbSeries = new TimeSeries(getContext().getString(
				R.string.carbohydrate));

		// Records whose protein is negative are skipped for all three series at once, so each
		// timestamp yields either three points or none and the series stay aligned.
		for (int i = 0; i < pfcArray.length; i++) {
			if (pfcArray[i].getProteins() >= 0) {
				proteinSeries.add(pfcArray[i].getTimestamp(),
						pfcArray[i].getProteins());
				fatSeries.add(pfcArray[i].getTimestamp(), pfcArray[i].getFats());
				carbSeries.add(pfcArray[i].getTimestamp(),
						pfcArray[i].getCarbs());
			}
		}

		dataset.addSeries(proteinSeries);
		dataset.addSeries(fatSeries);
		dataset.addSeries(carbSeries);

		return dataset;
	}

	private CategorySeries getPieDataset() {
		int days;
		// While mRadio is not yet set, or when the today button is checked, the range argument is
		// 0; any other checked button passes 6.
		if (mRadio == null) {
			days = 0;
		} else {
			days = (mRadio.getCheckedRadioButtonId() == R.id.pie_today ? 0 : 6);
		}
		PfcRecord[] pfcArray = History.getInstance().getPfcForChart(days);
		float fullProtein = 0, fullFat = 0, fullCarb = 0;

		for (int i = 0; i < pfcArray.length; i++) {
			// Uses the same negative-protein skip as the line chart, so those records add nothing
			// to any total.
			if (pfcArray[i].getProteins() < 0) {
				continue;
			}
			fullProtein += pfcArray[i].getProteins();
			fullFat += pfcArray[i].getFats();
			fullCarb += pfcArray[i].getCarbs();
		}

		float full = fullProtein + fullFat + fullCarb;

		// A zero total is replaced by 1 so the percentages below come out as 0.0% instead of NaN.
		// For example, protein 30, fat 20 and carb 50 give a total of 100 and the labels 30.0%,
		// 20.0% and 50.0%.
		if (full == 0)
			full = 1;

		CategorySeries dataset = new CategorySeries(getContext().getResources()
				.getString(R.string.pfc_your));
		// The label shows the percentage while the slice value stays the raw amount; both derive
		// from the same totals, so slice sizes match their labels.
		dataset.add(String.format("%1$.1f", fullProtein * 100 / full) + "%",
				fullProtein);
		dataset.add(String.format("%1$.1f", fullFat * 100 / full) + "%",
				fullFat);
		dataset.add(String.format("%1$.1f", fullCarb * 100 / full) + "%",
				fullCarb);

		return dataset;
	}

	private CategorySeries getPieNormDataset() {
		Logic logic = Logic.getInstance();
		float[] pfc = logic.getNormPfc();

		CategorySeries dataset = new CategorySeries(getContext().getResources()
				.getString(R.string.pfc_norm));

		// Each norm value is used unchanged as the slice size and, with a percent sign appended,
		// as the label text.
		dataset.add(String.format("%1$.1f", pfc[0]) + "%", pfc[0]);
		dataset.add(String.format("%1$.1f", pfc[1]) + "%", pfc[1]);
		dataset.add(String.format("%1$.1f", pfc[2]) + "%", pfc[2]);

		return dataset;
	}

	/**
	 * Shared by both pies and built anew for each chart. The three series renderers follow the
	 * dataset's entry order, so the first, second and third slices get the protein, fat and
	 * carbohydrate colors.
	 */
	private DefaultRenderer getPieRenderer() {
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsColor(getContext().getResources().getColor(
				R.color.chart_axis_labels));
		renderer.setLabelsTextSize(getContext().getResources().getDimension(
				R.dimen.text22));
		renderer.setShowLegend(false);

		SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_protein));
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer = new SimpleSeriesRenderer();
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_fat));
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer = new SimpleSeriesRenderer();
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_carb));
		renderer.addSeriesRenderer(seriesRenderer);

		return renderer;
	}

	/**
	 * Starts from the base renderer and adds one filled-circle renderer per series, in the same
	 * order as getPfcDataset adds them.
	 */
	private XYMultipleSeriesRenderer getPfcRenderer() {
		XYMultipleSeriesRenderer renderer = getBaseRenderer();
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_protein));
		seriesRenderer.setFillPoints(true);
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_fat));
		seriesRenderer.setFillPoints(true);
		renderer.addSeriesRenderer(seriesRenderer);
		seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_carb));
		seriesRenderer.setFillPoints(true);
		renderer.addSeriesRenderer(seriesRenderer);
		return renderer;
	}
}
