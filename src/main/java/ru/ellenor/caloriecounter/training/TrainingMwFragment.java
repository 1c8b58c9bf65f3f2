/*
 * Shows the trainings for the chosen day in one list and a training catalogue, filtered by search
 * text and sorted by name, in another. Tapping a catalogue entry builds an unsaved TrainingRecord
 * and passes it to the intensity fragment; a long tap opens the editing fragment with this class
 * as its listener. updateDataImpl reloads the day's records into mTrainings and refreshes both
 * adapters, using views found in onCreateView. The Ready button compares the bonus worth of the
 * current records against a baseline taken on the first refresh and offers one bonus for each unit
 * gained.
 */
package ru.ellenor.caloriecounter.training;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.HintDialog;
import ru.ellenor.caloriecounter.HintTrainingDialog;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.food.FoodViewCategory;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.help.HelpItem;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.utils.Utils;

public class TrainingMwFragment extends BaseMwFragment implements TrainingViewTrainingRecordListener,
        TrainingMwFragmentNew.Listener, HintDialog.Listener {
    /**
     * SettingsRecord key holding the index of the next start help from getHelps to show.
     */
    private static final String SETTINGS_START_TRAINING_HELP_SHOWN = "start_training_help_shown";

    private View mView;
    private ListView mListTrainings;
    private View mNoTrainingsView;
    /**
     * Weight read from History; it is used for the bonus-worth calculation and by each row view of
     * the day's records.
     */
    private int mCurrentWeight;

    private TextView mTip;

    private boolean mInitTraining = true; // initializing list of trainings when showing first time only
    private int mInitTrainingWorthBonus = 0; // initialized with value of training worth bonus, and them new ones are added where needed

    private ImageButton mNewTrainingButton;

    /**
     * True while the search field has focus and the upper and button frames are hidden; Back then
     * restores the frames instead of leaving the screen.
     */
    private boolean mListOnly = false;
    private EditText mEditSearch;
    /**
     * Null until the search text first changes, which means the full catalogue is shown; after any
     * edit, even an emptied field goes through the search method.
     */
    private String mTextToSearch;

    private boolean mFuture, mPast; // is currently selected day in future or in past comparing to current one
    private Calendar mDate = Calendar.getInstance();
    private ListAdapter mListAdapter = new ListAdapter();
    private TrainingsListAdapter mTrainingsListAdapter = new TrainingsListAdapter();
    /**
     * Records for mDate, reloaded on each refresh; read by TrainingsListAdapter and by the Ready
     * button's bonus check.
     */
    ArrayList<TrainingRecord> mTrainings;

    public TrainingMwFragment(MainActivity owner) {
        super(owner);
    }

    /**
     * Both flags are computed against today's bounds at call time, for example a date after
     * History's end of today gives mFuture true; they are not recomputed later, so the tip text
     * follows the date given here.
     */
    public void setDate(Calendar date) {
        this.mDate = date;

        mFuture = mDate.getTime().after(History.getEndTime(Calendar.getInstance()));
        mPast = mDate.getTime().before(History.getStartTime(Calendar.getInstance()));

        updateData();
    }

    @Override
    public View onCreateView() {
        View layout = View.inflate(getOwner(), R.layout.training_mw_fragment, null);
        mView = layout;

        mListTrainings = (ListView) mView.findViewById(R.id.list_trainings);
        mListTrainings.setAdapter(mTrainingsListAdapter);

        mNoTrainingsView = mView.findViewById(R.id.view_no_trainings);

        mCurrentWeight = History.getInstance().getCurrentWeight();

        ListView listView = (ListView) mView.findViewById(R.id.list);

        listView.setAdapter(mListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrainingRecord trainingRecord = new TrainingRecord();
                trainingRecord.setTimestamp(mDate.getTime());
                trainingRecord.setTraining((Training) mListAdapter.getItem(position));
                trainingRecord.setAltUnits(trainingRecord.getTraining().isAltDefault());
                // Default amount is 10; in alternative units it is 10 times the unit delta, so a
                // delta of 5 gives 50.
                trainingRecord.setDuration(trainingRecord.getTraining().isAltDefault() ? 10
                        * trainingRecord.getTraining().getAltUnitDelta() : 10);
                // planned for a future day, usual otherwise
                trainingRecord.setPlannedType((mDate.getTime().after(History.getEndTime(Calendar.getInstance())) ?
                        2 :
                        0));
                // The first intensity's multiplier becomes the default; with no intensities the
                // record keeps whatever multiplier it was created with.
                if (trainingRecord.getTraining().getIntensities().size() > 0) {
                    trainingRecord.setMultiplier(((Training.Intensity) trainingRecord.getTraining().getIntensities()
                            .get(0)).getMultiplier());
                }

                // The record is not saved here; the intensity fragment receives it and finishes
                // the entry.
                TrainingMwFragmentIntens fragmentIntens = (TrainingMwFragmentIntens) getOwner().showFragment
                        (TrainingMwFragmentIntens.class);
                fragmentIntens.setTrainingRecord(trainingRecord);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Training training = (Training) mListAdapter.getItem(position);
                TrainingMwFragmentNew fragment = (TrainingMwFragmentNew) getOwner().showFragment
                        (TrainingMwFragmentNew.class);
                // Setting the listener makes edits and deletions in that fragment call
                // onTrainingUpdated or onTrainingDeleted, which refresh this screen.
                fragment.setListener(TrainingMwFragment.this);
                fragment.setTraining(training);
                return true;
            }
        });

        mTip = (TextView) mView.findViewById(R.id.tip);

        mEditSearch = (EditText) mView.findViewById(R.id.training_search_edit);
        mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int vis = View.VISIBLE;

                // Focus switches to list-only mode, giving the catalogue the whole screen while
                // searching.
                if (hasFocus) {
                    vis = View.GONE;
                    mListOnly = true;
                } else {
                    mListOnly = false;
                }

                mView.findViewById(R.id.upper_frame).setVisibility(vis);
                mView.findViewById(R.id.button_frame).setVisibility(vis);
            }
        });
        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the catalogue search through updateData, which also reloads the
                // day's records.
                mTextToSearch = s.toString();
                updateData();
            }
        });

        Button btn = (Button) mView.findViewById(R.id.button_ready);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each unit of worth above the baseline gives one bonus attempt; with a baseline
                // of 1 and a worth of 3, the loop runs twice.
                int trainingBonusUnlocked = Logic.getInstance().trainingWorthBonus(mTrainings, mCurrentWeight);
                while (trainingBonusUnlocked > mInitTrainingWorthBonus) {

                    // The first-entry bonus is chosen when its check returns 0; otherwise the
                    // regular entry bonus is given only while its check returns less than 2.
                    if (Bonus.checkBonuses(Bonus.FOR_FIRST_TRAINING_ENTER, 0, Bonus.INTERVAL_HOUR) == 0)
                        BonusDialog.addBonus(getOwner(), Bonus.FOR_FIRST_TRAINING_ENTER, getOwner().getRootFragment());
                    else if (Bonus.checkBonuses(Bonus.FOR_TRAINING_ENTER, Bonus.INTERVAL_16HRS, 0) < 2)
                        BonusDialog.addBonus(getOwner(), Bonus.FOR_TRAINING_ENTER, getOwner().getRootFragment());
                    trainingBonusUnlocked--;
                }
                // The regular-trainings bonus needs both a zero check result and
                // isRegularTraining(3); it is tested once, outside the loop.
                if (Bonus.checkBonuses(Bonus.FOR_REGULAR_TRAININGS, 259200, Bonus.INTERVAL_HOUR) == 0 &&
                        Logic.getInstance().isRegularTraining(3))
                    BonusDialog.addBonus(getOwner(), Bonus.FOR_REGULAR_TRAININGS);
                // Resetting makes the next refresh take a new baseline, so records already
                // rewarded are not counted again.
                mInitTraining = true;
                mInitTrainingWorthBonus = 0;
                getOwner().popFragment();
            }
        });

        btn = (Button) mView.findViewById(R.id.button_hint);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HintTrainingDialog dialog = new HintTrainingDialog(getOwner());
                dialog.setListener(TrainingMwFragment.this);
                dialog.show();
            }
        });

        mNewTrainingButton = (ImageButton) mView.findViewById(R.id.button_no_training);
        mNewTrainingButton.setImageDrawable(TintedDrawable.getTintedDrawable(mNewTrainingButton.getDrawable(), Color.WHITE));
        mNewTrainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrainingMwFragmentNew fragment = (TrainingMwFragmentNew) getOwner().showFragment(TrainingMwFragmentNew.class);
                // The new-training fragment starts from a blank training; unlike the long-click
                // path, no listener is set on it here.
                fragment.resetTraining();
            }
        });

        mListOnly = false;
        mInitTraining = true; // initialize trainings list and do some other stuff once on the first time startup

        return layout;
    }

    @Override
    protected void showStartHelp() {
        // Shows one help item per call, in order; the saved index moves forward only when showHelp
        // returns true. Index 0 shows the search help, 1 the new-training help, and 2 or more
        // shows nothing.
        HelpDialog.Help[] helps = getHelps();
        int index = SettingsRecord.getIntValue(SETTINGS_START_TRAINING_HELP_SHOWN, 0);

        if (index >= helps.length)
            return;

        HelpDialog.Help[] helps2 = new HelpDialog.Help[1];
        helps2[0] = helps[index];

        if (!getOwner().showHelp(helps2, 0, false))
            return;

        SettingsRecord.setIntValue(SETTINGS_START_TRAINING_HELP_SHOWN, index + 1);
    }

    @Override
    protected void updateDataImpl() {
        showStartHelpDelayed();
        ImageView icon = (ImageView) mView.findViewById(R.id.image_icon);
        Level.updateFaceImage(getOwner(), icon);
        mTrainings = TrainingRecord.getTrainingRecords(mDate, false);
        mCurrentWeight = History.getInstance().getCurrentWeight();

        // The baseline is taken only on the first refresh after mInitTraining becomes true, so
        // records added later count as new worth when Ready is pressed.
        if (mInitTraining) {
            mInitTraining = false;
            Logic logic = Logic.getInstance();
            mInitTrainingWorthBonus = logic.trainingWorthBonus(mTrainings, mCurrentWeight);
        }

        // With no records, the tip depends on the flags from setDate: future, then past, otherwise
        // the plain no-trainings text.
        if (mTrainings != null && mTrainings.size() > 0) {
            mListTrainings.setVisibility(View.VISIBLE);
            mTrainingsListAdapter.notifyDataSetChanged();
            mNoTrainingsView.setVisibility(View.INVISIBLE);
        } else {
            mListTrainings.setVisibility(View.INVISIBLE);
            mNoTrainingsView.setVisibility(View.VISIBLE);

            if (mFuture) {
                mTip.setText(R.string.future_training_hint);
            } else if (mPast) {
                mTip.setText(R.string.past_training_hint);
            } else
                mTip.setText(R.string.training_text_no_trainings);
        }

        // The catalogue list is passed to ListAdapter, which sorts it in place before redrawing.
        if (mTextToSearch == null)
            mListAdapter.setSearchResult(Configuration.getInstance().getTrainings());
        else {
            mListAdapter.setSearchResult(Configuration.getInstance().getTrainingsWithSearchText(mTextToSearch));
        }
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.training_caption);
    }

    @Override
    public HelpDialog.Help[] getHelps() {
        HelpDialog.Help[] help = new HelpDialog.Help[2];

        help[0] = new HelpDialog.Help(HelpItem.TrainingSearch, mEditSearch);
        help[1] = new HelpDialog.Help(HelpItem.TrainingNew, mNewTrainingButton);

        return help;
    }

    @Override
    public void actionRemove(TrainingRecord record) {
        showRemoveDialog(record);
        updateData();
    }

    @Override
    public void  actionUpdate(TrainingRecord record) {
        record.update();
        DayInfo.updateAfterChangingTraining(record.getTimestamp(), true);

        updateData();
    }

    private void showRemoveDialog(final TrainingRecord record) {
        final Dialog dialog = new Dialog(getOwner(), R.style.DialogTheme);

        dialog.setContentView(R.layout.training_dialog_remove);

        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (record != null) {
                    TrainingRecord trainingRecord = record;
                    trainingRecord.delete();
                }

                // The day's summary is recalculated from the removed record's timestamp, then both
                // lists are refreshed.
                DayInfo.updateAfterChangingTraining(record.getTimestamp(), true);
                updateData();

                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.button_ok).setOnClickListener(closeListener);
        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView text = (TextView) dialog.findViewById(R.id.text_message);
        text.setText(R.string.training_message_remove);

        dialog.show();
    }

    @Override
    public void onLeftButtonClick() {
        // In list-only mode Back first restores the frames and moves focus to food_fake_edit,
        // taking focus away from the search field.
        if (mListOnly) {
            mListOnly = false;
            mView.findViewById(R.id.upper_frame).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.button_frame).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.food_fake_edit).requestFocus();
        } else {
            mInitTraining = true; // initialize trainings list and do some other stuff once on the first time startup
            // Leaving with Back clears the baseline but grants no bonuses; only Ready checks for
            // them.
            mInitTrainingWorthBonus = 0;

            getOwner().popFragment();
        }
    }

    @Override
    public void onTrainingUpdated() {
        updateData();
    }

    @Override
    public void onTrainingDeleted(long id) {
        updateData();
    }

    @Override
    public int getLeftButton() {
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton() {
        return RIGHT_BUTTON_HELP;
    }

    @Override
    public void onOpen() {
        Utils.trackScreen(getOwner(), "Training");
    }

    @Override
    public void onHintDialogUse(List<?> records) {
        // Replaces the day's planned records: existing ones are removed, then each record from the
        // hint dialog is added as planned type 2 with the selected date.
        TrainingRecord.removePlanned(mDate);

        for (int i = 0; i < records.size(); i++) {
            // Elements are cast to TrainingRecord, so the dialog must pass only TrainingRecord
            // items.
            TrainingRecord record = (TrainingRecord) records.get(i);
            record.setPlannedType(2);
            record.setTimestamp(mDate.getTime());
            record.add();
        }

        updateData();
    }

    /**
     * Shows mTrainings; a null list gives zero rows, so the ListView is safe to use before the
     * first refresh.
     */
    private class TrainingsListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (mTrainings == null)
                return 0;

            return mTrainings.size();
        }

        @Override
        public Object getItem(int position) {
            if (mTrainings == null)
                return null;

            return mTrainings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the listener set when they were first created; each bind only
            // sets new data and the current weight.
            TrainingViewTrainingRecord tr = null;

            if (convertView != null)
                tr = (TrainingViewTrainingRecord) convertView;
            else {
                tr = new TrainingViewTrainingRecord(parent.getContext());
                tr.setListener(TrainingMwFragment.this);
            }

            tr.setData((TrainingRecord) getItem(position), mCurrentWeight);

            return tr;
        }
    }

    /**
     * Static, so it holds only the search result it was last given and cannot reach the fragment's
     * fields.
     */
    private static class ListAdapter extends BaseAdapter {
        private ArrayList<Training> mSearchResult;

        public void setSearchResult(ArrayList<Training> result) {
            mSearchResult = result;

            // Sorting is case-insensitive by name and reorders the list passed in, which is the
            // list returned by Configuration.
            Collections.sort(mSearchResult, new Comparator<Training>() {
                @Override
                public int compare(Training lhs, Training rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mSearchResult == null)
                return 0;
            return mSearchResult.size();
        }

        @Override
        public Object getItem(int position) {
            // No null check: the ListView requests only positions below getCount, which is 0 while
            // the result is null.
            return mSearchResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TrainingViewTraining result = null;

            if (convertView != null)
                result = (TrainingViewTraining) convertView;
            else {
                result = (TrainingViewTraining) FoodViewCategory.inflate(parent.getContext(),
                        R.layout.training_view_training, null);
            }

            // The arrow tint is applied again on each bind, so recycled rows get it as well.
            ImageView arrow = (ImageView) result.findViewById(R.id.image_arrow);
            arrow.setImageDrawable(TintedDrawable.getTintedDrawable(parent.getContext(), arrow.getDrawable(),
                    R.color.bg_detail));

            result.setTraining((Training) getItem(position));

            return result;
        }
    }
}
