/*
 * Drives a diary tile that shows a weight chart and a line of text about progress toward the
 * user's target weight. Tapping the tile opens the chart screen. onCreateView inflates the layout
 * and keeps the chart, icon and text views in fields, so it must run before updateDataImpl uses
 * them. When the target is reached or passed, updateDataImpl makes the current weight both the new
 * start and the new target, then opens NewTargetWeightDialog with this fragment as listener. From
 * that dialog, onWeightOk grants the weight bonus directly; onWeightCancel shows a NotifyDialog
 * whose OK grants it.
 */
package ru.ellenor.caloriecounter.diary;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.NewTargetWeightDialog;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TargetWeightDialogListener;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.chart.DiaryMwFragmentChart;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.NotifyDialog;
import ru.ellenor.caloriecounter.utils.NotifyDialogListener;

public class WeightModFragment extends BaseFragment implements TargetWeightDialogListener, NotifyDialogListener {

    public WeightModFragment(MainActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView() {
        View v = View.inflate(getOwner(), R.layout.fragment_mod_weight, null);
        // A tap anywhere on the tile, not only on the chart, opens the chart fragment.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStat();
            }
        });

        mChartChart = (DiaryViewChart) v.findViewById(R.id.chart_chart);
        mImage = (ImageView) v.findViewById(R.id.image_icon);
        mText = (TextView) v.findViewById(R.id.textBottom);

        TextView tv = (TextView) v.findViewById(R.id.textTitle);
        tv.setTypeface(Fonts.getMuriadProRegular());

        return v;
    }

    private void showStat() {
        getOwner().showFragment(DiaryMwFragmentChart.class);
    }

    private DiaryViewChart mChartChart;
    private ImageView mImage;
    private TextView mText;

    @Override
    protected void updateDataImpl() {

        // Up to 14 weight records feed the chart. Records are loaded before the visibility check
        // so the chart always holds current data.
        WeightRecord[] records = History.getInstance().getWeightForChart(14);
        mChartChart.setValues(records, 1000);

        // One point cannot make a line, so with zero or one record the icon takes the chart's
        // place.
        if (records.length < 2) {
            mImage.setVisibility(View.VISIBLE);
            mChartChart.setVisibility(View.GONE);
        } else {
            mImage.setVisibility(View.GONE);
            mChartChart.setVisibility(View.VISIBLE);
        }

        // TEXT
        UserRecord user = UserRecord.getUserRecord();
        // If no start weight has been stored, the user's recorded weight is used as the start.
        int startWeight = SettingsRecord.getIntValue("start_weight", user.getWeight());
        int currentWeight = History.getInstance().getCurrentWeight();

        // The sign of delta follows the direction of the goal. With start 80000, target 70000 and
        // current 72500, delta is 2500 (2500 left to lose). With start 60000, target 70000 and
        // current 68000, delta is 2000 (2000 left to gain).
        int delta = (startWeight >= user.getTargetWeight() ? (currentWeight - user.getTargetWeight())
                : (user.getTargetWeight() - currentWeight));

        // A start weight different from the target means a goal is in progress; equal weights mean
        // maintenance, handled in the else branch.
        if (startWeight != user.getTargetWeight()) {
            // The shown value is truncated after conversion: 3500 shows as 3 kg or 7 lb.
            if (delta > 1000) {
                mText.setText(getOwner().getResources()
                        .getString(R.string.diary_ostalos,
                                (int) Convertor.KgToWeight(delta / 1000.0f),
                                Convertor.weightUnit(getOwner())));
            } else if (delta > 0) {
                // 0 < delta <= 1000: a "less than" message followed by the unit name.
                mText.setText(getOwner().getString(R.string.diary_ostalos_menee) + " " + Convertor.weightUnit(getOwner()));
            } else {
                // delta <= 0: the goal is met or overshot. Storing the current weight as both
                // start and target sends later updates into the maintenance branch until a new
                // target is set.
                mText.setText(R.string.diary_result_complete);

                SettingsRecord.setIntValue("start_weight", currentWeight);
                user.setTargetWeight(currentWeight);
                user.save();

                // показать диалог о том, что нужно выбрать новый targetWeight
                NewTargetWeightDialog dialog = new NewTargetWeightDialog(getOwner());
                // The suggested target mirrors the distance just covered: start 80000 and current
                // 70000 give 2*70000-80000 = 60000.
                dialog.setWeight(2 * currentWeight - startWeight);
                dialog.setListener(this);
                dialog.show();
            }
        } else {
            // In maintenance, start equals target, so delta is current minus target. Above +1000
            // reports "more", below -1000 reports "less", and anything within ±1000 counts as
            // complete.
            if (delta > 1000) {
                mText.setText(getOwner().getResources()
                        .getString(R.string.diary_more,
                                (int) Convertor.KgToWeight(delta / 1000.0f),
                                Convertor.weightUnit(getOwner())));
            } else if (delta < -1000) {
                mText.setText(getOwner().getResources()
                        .getString(R.string.diary_less,
                                (int) Convertor.KgToWeight(-delta / 1000.0f),
                                Convertor.weightUnit(getOwner())));
            } else {
                mText.setText(R.string.diary_result_complete);
            }
        }
    }

    @Override
    public void onWeightCancel() {
        // Declining a new target shows a warning. Its OK reaches onNotifyDialogOk, which still
        // grants the weight bonus.
        NotifyDialog dialog = new NotifyDialog(getOwner());
        dialog.setListener(this);
        dialog.setText(getOwner().getString(R.string.weight_save_warning));
        dialog.show();
    }

    @Override
    public void onWeightOk(int newWeight) {
        // The text shows the absolute gap between the current weight and the newly chosen target.
        // Both directions use the same "left" message; for example, current 70000 and new 65000
        // give 5 units.
        int currentWeight = History.getInstance().getCurrentWeight();
        String ws = Convertor.weightUnit(getOwner());
        if (currentWeight == newWeight) {
            mText.setText(R.string.diary_result_complete);
        } else if (currentWeight > newWeight) {
            mText.setText(getOwner().getResources()
                    .getString(R.string.diary_ostalos, (int) Convertor.KgToWeight((currentWeight - newWeight) / 1000.0f), ws));
        } else if (currentWeight < newWeight) {
            mText.setText(getOwner().getResources()
                    .getString(R.string.diary_ostalos, (int) Convertor.KgToWeight((newWeight - currentWeight) / 1000.0f), ws));
        }

        // бонус за ввод веса
        if (Bonus.checkBonuses(Bonus.FOR_WEIGHT_ACHIEVED, 604800, Bonus.INTERVAL_HOUR) == 0)
            BonusDialog.addBonus(getOwner(), Bonus.FOR_WEIGHT_ACHIEVED);
    }

    /**
     * The bonus is granted only when Bonus.checkBonuses returns zero for this bonus type.
     */
    @Override
    public void onNotifyDialogOk() {
        // бонус за ввод веса
        if (Bonus.checkBonuses(Bonus.FOR_WEIGHT_ACHIEVED, 604800, Bonus.INTERVAL_HOUR) == 0)
            BonusDialog.addBonus(getOwner(), Bonus.FOR_WEIGHT_ACHIEVED);
    }

}
