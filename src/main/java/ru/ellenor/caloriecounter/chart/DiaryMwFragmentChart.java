/*
 * Hosts the statistics screen. It creates an AllChartView as its view, forwards data refreshes to
 * that view and records a "Chart" screen view when opened.
 */
package ru.ellenor.caloriecounter.chart;

import android.view.View;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.Utils;

public class DiaryMwFragmentChart extends BaseMwFragment {

	private AllChartView	mChartView;
	boolean					mRecentlyUpdated;
	
	public DiaryMwFragmentChart(MainActivity owner) {
		super(owner);
	}
	@Override
	public String getCaption() {
		return getOwner().getString(R.string.statistics);
	}
	
	@Override
	protected View onCreateView() {
		mChartView = new AllChartView(getOwner());
		
		return mChartView;
	}
	
	@Override
	protected void updateDataImpl() {
		// onCreateView must have run first, because mChartView is only assigned there.
		mChartView.updateData();
	}
	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(),"Chart");

	}
	@Override
	public int getLeftButton() {
		//	Кнопка "назад"
		return 2;
	}
	@Override
	public int getRightButton() {
		//	Без кнопки
		return 0;
	}
}
