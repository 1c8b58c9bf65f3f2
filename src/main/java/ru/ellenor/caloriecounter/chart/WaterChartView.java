/*
 * Plots water consumed and the water norm over time as two series and shows a random water tip
 * below the chart. prepareData builds the dataset from the shared source, and updateData replaces
 * the chart view and the tip text. A button opens DrinkWaterDialog with this view as its listener.
 * When the dialog reports OK, the source is reloaded and both steps run again so the chart
 * reflects the change.
 */
package ru.ellenor.caloriecounter.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.Tip;
import ru.ellenor.caloriecounter.model.WaterRecord;

public class WaterChartView extends BaseChartView implements
		DrinkWaterDialog.Listener {

	private GraphicalView mChartView;
	private TextView mTextTip;
	private Button mButtonWater;

	/**
	 * Built by prepareData and read by updateData to create the chart.
	 */
	private XYMultipleSeriesDataset mWaterDataset;

	public WaterChartView(Context context) {
		super(context);

		init();
	}

	public WaterChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.chart_view_water, null);

		addChild(view);

		mTextTip = (TextView) view.findViewById(R.id.text_tip);
		mButtonWater = (Button) view.findViewById(R.id.button_water);
		mButtonWater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrinkWaterDialog dialog = new DrinkWaterDialog(getContext());
				// Registering this view lets onDrinkWaterDialogOK refresh the chart once the
				// dialog confirms.
				dialog.setListener(WaterChartView.this);
				dialog.show();
			}
		});

		ImageView icon = (ImageView) view.findViewById(R.id.image_icon);
		// The face image is set only once, when the view is created.
		Level.updateFaceImage(getContext(), icon);
	}

	@Override
	protected void prepareData() {
		mWaterDataset = getWaterDataset();
	}

	@Override
	protected void updateData() {
		LinearLayout waterLayout = (LinearLayout) findViewById(R.id.view_chart);
		waterLayout.removeAllViews();

		mChartView = ChartFactory.getTimeChartView(getContext(),
				mWaterDataset, getRenderer(), null);
		waterLayout.addView(mChartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// A new random tip is picked on every updateData call, so the text changes with each
		// refresh.
		String tip = Configuration.getInstance().getRandomTip(Tip.TYPE_WATER).getText();
		mTextTip.setText(tip);
	}

	private XYMultipleSeriesDataset getWaterDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		WaterRecord[] waterArray = source.water();

		TimeSeries waterSeries = new TimeSeries(getContext().getString(
				R.string.water_consumed));

		for (int i = 0; i < waterArray.length; i++) {
			// Consumed entries of 0.01 or less are left out rather than plotted at zero.
			if (waterArray[i].getValue() > 0.01) {
				waterSeries.add(waterArray[i].getTimestamp(),
						waterArray[i].getValue());
			}
		}

		dataset.addSeries(waterSeries);

		waterArray = source.normWater();

		waterSeries = new TimeSeries(getContext().getString(
				R.string.water_norm));

		for (int i = 0; i < waterArray.length; i++) {
			// The norm line drops only exact zeros, unlike the 0.01 threshold used for consumed
			// water.
			if (waterArray[i].getValue() != 0) {
				waterSeries.add(waterArray[i].getTimestamp(),
						waterArray[i].getValue());
			}
		}

		dataset.addSeries(waterSeries);

		return dataset;
	}

	/**
	 * The renderer order matches the series order: the first renderer colors the consumed line and
	 * the second the norm line.
	 */
	private XYMultipleSeriesRenderer getRenderer() {
		XYMultipleSeriesRenderer renderer = getBaseRenderer();
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_water_line));
		seriesRenderer.setFillPoints(true);
		renderer.addSeriesRenderer(seriesRenderer);

		seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_water_norm_line));
		seriesRenderer.setFillPoints(true);
		renderer.addSeriesRenderer(seriesRenderer);
		return renderer;
	}

	@Override
	public void onDrinkWaterDialogOK() {
		// The source is reloaded and re-prepared before this view's own prepareData, because
		// getWaterDataset reads source.water() and source.normWater().
		source.loadData(-1);
		source.prepareData();
		prepareData();
		updateData();
	}
}
