/*
 * Plots the user's weight history from the shared source as one time series. It also shows a tip
 * that combines Logic's seven-day weight analysis with a BMI figure when a height is known.
 * prepareData computes both the dataset and the tip string, and updateData only puts them on
 * screen, so it relies on prepareData having run. The weigh button opens the weight entry fragment
 * with today's record, or with a new one built from the current weight.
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
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentWeigh;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.utils.Convertor;

public class WeightChartView extends BaseChartView {

	private GraphicalView mChartView;
	private TextView mTextTip;
	private Button mButtonWeight;

	private XYMultipleSeriesDataset mWeightDataset;
	/**
	 * Built in prepareData and shown by updateData.
	 */
	private String mTipString;

	public WeightChartView(Context context) {
		super(context);

		init();
	}

	public WeightChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.chart_view_weight, null);

		addChild(view);
		mTextTip = (TextView) view.findViewById(R.id.text_tip);

		mButtonWeight = (Button) view.findViewById(R.id.button_weigh);
		mButtonWeight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast requires this view's context to be the MainActivity instance that can
				// show fragments.
				DiaryMwFragmentWeigh weightFragment = (DiaryMwFragmentWeigh) ((MainActivity)getContext()).showFragment(DiaryMwFragmentWeigh.class);
				WeightRecord record = WeightRecord.getWeight(Calendar
						.getInstance());
				if (record == null) {
					record = new WeightRecord();
					record.setValue(History.getInstance().getCurrentWeight());
					record.setTimestamp(Calendar.getInstance().getTime());
				}
				weightFragment.setWeightRecord(record);
			}
		});

		ImageView icon = (ImageView) view.findViewById(R.id.image_icon);
		Level.updateFaceImage(getContext(), icon);
	}

	@Override
	protected void prepareData() {
		mWeightDataset = getWeightDataset();

		UserRecord user = UserRecord.getUserRecord();

		float bmi = 0;
		// BMI stays 0 when the height is not positive, which also keeps the division from running
		// with a zero divisor. For example, a weight of 72500 and a height of 175 give 725000 /
		// 175 / 175 ≈ 23.7.
		if (user.getHeight() > 0) {
			bmi = (History.getInstance().getCurrentWeight() * 10f)
					/ user.getHeight() / user.getHeight();
		}

		Logic log = Logic.getInstance();
		mTipString = log.analyzeWeightDynamics(7, getContext());

		// The BMI sentence is appended only when a value was computed, so the tip may hold the
		// weight analysis alone.
		if (bmi > 0) {
			mTipString += " "
					+ getContext().getString(R.string.weight_bmi, bmi);
		}
	}

	@Override
	protected void updateData() {
		LinearLayout weightLayout = (LinearLayout) findViewById(R.id.view_chart);
		weightLayout.removeAllViews();
		mChartView = ChartFactory.getTimeChartView(getContext(), mWeightDataset,
				getRenderer(), null);
		weightLayout.addView(mChartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		mTextTip.setText(mTipString);
	}

	private XYMultipleSeriesDataset getWeightDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		WeightRecord[] weightArray = source.weights();

		TimeSeries weightSeries = new TimeSeries(getContext().getString(
				R.string.weight_kg, Convertor.weightUnit(getContext())));

		for (int i = 0; i < weightArray.length; i++) {
			// Entries whose value is -1 are skipped and leave no point on the line.
			if (weightArray[i].getValue() == -1)
				continue;
			// Values are divided by 1000 before plotting, so a stored 72500 appears as 72.5.
			weightSeries.add(weightArray[i].getTimestamp(),
					(double) weightArray[i].getValue() / 1000);
		}

		dataset.addSeries(weightSeries);

		return dataset;
	}

	/**
	 * A single filled-circle renderer is added to the base renderer to match the single weight
	 * series.
	 */
	private XYMultipleSeriesRenderer getRenderer() {
		XYMultipleSeriesRenderer renderer = getBaseRenderer();
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setColor(getContext().getResources().getColor(
				R.color.chart_weight_line));
		seriesRenderer.setFillPoints(true);
		renderer.addSeriesRenderer(seriesRenderer);
		return renderer;
	}
}
