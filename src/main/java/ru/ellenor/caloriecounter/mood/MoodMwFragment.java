/*
 * Screen for entering or editing one day's mood record: a mood chosen from a list, a free-text
 * note and an optional photo. The fragment holds one MoodRecord that the list click, the note
 * watcher and the photo callbacks all write into, and updateDataImpl pushes that record back into
 * the views. setDate loads or creates the record for a day. Both the OK button and the back button
 * save it, granting a mood bonus for recent entries, and then pop the fragment.
 */
package ru.ellenor.caloriecounter.mood;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.CameraActivity;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.PhotoViewDialog;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.help.HelpItem;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Mood;
import ru.ellenor.caloriecounter.model.MoodRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.utils.PhotoCompleter;
import ru.ellenor.caloriecounter.utils.Utils;

public class MoodMwFragment extends BaseMwFragment implements PhotoCompleter {
    private ListAdapter mListAdapter;

    private MoodRecord mMoodRecord;
    private EditText mEditNote;
    private ImageView mImagePhoto;

    /**
     * Adapter over the mood list that also remembers which position is selected. Position -1 means
     * no selection.
     */
    private static class ListAdapter extends BaseAdapter {
        private ArrayList<Mood> mItems = new ArrayList<>();
        private int mSelectedIndex = -1;

        public void setItems(ArrayList<Mood> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mItems != null) {
                return mItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void selectItem(int index) {
            mSelectedIndex = index;
            notifyDataSetChanged();
        }

        /**
         * Matches by ID rather than by reference, so a record's mood stays selected after the list
         * is reloaded with new Mood objects. If the mood is null or not found, the selection is
         * cleared.
         */
        public void selectItem(Mood mood) {
            if (mood != null) {
                for(int i = 0; i < mItems.size(); ++i) {
                    if (mItems.get(i).getID() == mood.getID()) {
                        selectItem(i);
                        return;
                    }
                }
            }

            selectItem(-1);
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        public Mood getSelectedItem() {
            if (mSelectedIndex == -1) {
                return null;
            }
            return mItems.get(mSelectedIndex);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoodViewMood view;
            if (convertView != null) {
                view = (MoodViewMood) convertView;
            } else {
                view = (MoodViewMood) MoodViewMood.inflate(parent.getContext(), R.layout.mood_view_mood, null);
            }
            view.setMood((Mood) getItem(position));
            if (position == getSelectedIndex()) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
            return view;
        }
    }

    /**
     * Until setDate runs, the record carries the mood with ID 1 and MoodRecord's own default
     * timestamp.
     */
    public MoodMwFragment(MainActivity context) {
        super(context);

        mMoodRecord = new MoodRecord();
        mMoodRecord.setMood(Configuration.getInstance().getMood(1L));

        mListAdapter = new ListAdapter();
    }

    @Override
    public View onCreateView() {
        View result = View.inflate(getOwner(), R.layout.mood_mw_fragment, null);

        ListView listMood = (ListView) result.findViewById(R.id.list_mood);
        listMood.setAdapter(mListAdapter);
        listMood.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped mood goes into the record at once, so a later save stores it without
                // any other step.
                mListAdapter.selectItem(i);
                mMoodRecord.setMood(mListAdapter.getSelectedItem());
                updateData();
            }
        });
        listMood.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops the parent from taking over the touch, so the list can scroll inside a
                // scrolling container. Returning false lets the list handle the event normally.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        ((Button) result.findViewById(R.id.button_diary)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditNote.requestFocus();
            }
        });

        ((Button) result.findViewById(R.id.button_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getOwner(), CameraActivity.class);
                // The camera runs as a separate activity under request code 10102. The photo comes
                // back through completed.
                getOwner().startActivityForResult(intent, 10102);
            }
        });

        ((Button) result.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
                getOwner().popFragment();
            }
        });

        mEditNote = (EditText) result.findViewById(R.id.edit_note);
        mEditNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke writes the whole note into the record. setText in updateDataImpl
                // also fires this, which writes the same text back.
                mMoodRecord.setNote(charSequence.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mImagePhoto = (ImageView) result.findViewById(R.id.image_photo);
        return result;
    }

    /**
     * The bonus applies only when the record's timestamp is less than 86,400,000 ms (24 hours)
     * before now and Bonus.checkBonuses returns 0 for mood entry with these intervals. The record
     * is saved in every case.
     */
    protected void save() {
        // Bonus only for records of the last day
        if ((new Date().getTime() - mMoodRecord.getTimestamp().getTime() < 24*60*60*1000) &&
                Bonus.checkBonuses(Bonus.FOR_MOOD_ENTER, Bonus.INTERVAL_16HRS, Bonus.INTERVAL_HOUR) == 0) {
            BonusDialog.addBonus(getOwner(), Bonus.FOR_MOOD_ENTER, getOwner().getRootFragment());
        }

        mMoodRecord.save();
    }

    /**
     * Shows at most one help page per call. The setting start_mood_help_shown is the index of the
     * next page, and it advances only when showHelp reports success. With the single page from
     * getHelps, a counter of 0 shows that page and stores 1; every later call then returns early.
     */
    @Override
    protected void showStartHelp() {
        HelpDialog.Help[] helps = getHelps();
        int pages = SettingsRecord.getIntValue("start_mood_help_shown", 0);
        if (pages >= helps.length) {
            return;
        }

        HelpDialog.Help[] pagesHelp = new HelpDialog.Help[] { helps[pages] };
        if (!getOwner().showHelp(pagesHelp, 0, false)) {
            return;
        }
        SettingsRecord.setIntValue("start_mood_help_shown", pages + 1);
    }

    @Override
    protected void updateDataImpl() {
        showStartHelpDelayed();

        // The mood list is reloaded on every refresh, and the selection is restored from the
        // record's mood.
        mListAdapter.setItems(Configuration.getInstance().getMoods());
        mListAdapter.selectItem(mMoodRecord.getMood());
        mImagePhoto.setImageBitmap(mMoodRecord.getPhoto());
        // Tapping the photo opens a viewer only when a photo exists. Deleting there clears the
        // view before recycling the bitmap, so the ImageView never draws a recycled bitmap.
        mImagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap photo = mMoodRecord.getPhoto();
                if (photo == null) {
                    return;
                }

                PhotoViewDialog dialog = new PhotoViewDialog(getOwner());
                dialog.setImage(photo);
                dialog.setListener(new PhotoViewDialog.Listener() {
                    @Override
                    public void onDelete() {
                        mImagePhoto.setImageBitmap(null);
                        if (mMoodRecord.getPhoto() != null) {
                            mMoodRecord.getPhoto().recycle();
                        }
                        mMoodRecord.setPhoto(null);
                    }
                });
                dialog.show();
            }
        });
        mEditNote.setText(mMoodRecord.getNote());
    }

    /**
     * Loads the stored record for the given day. If none exists, it creates one with the first
     * configured mood and the given date, so at least one mood must be configured. It then
     * refreshes the views.
     */
    public void setDate(Calendar date) {
        mMoodRecord = MoodRecord.getMoodRecord(date);
        if (mMoodRecord == null) {
            mMoodRecord = new MoodRecord();
            mMoodRecord.setMood(Configuration.getInstance().getMoods().get(0));
            mMoodRecord.setTimestamp(date.getTime());
        }

        updateData();
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.mood_caption);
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
    public HelpDialog.Help[] getHelps() {
        // getView must already exist, because the anchor for the help bubble is looked up in it.
        return new HelpDialog.Help[] {
                new HelpDialog.Help(HelpItem.Mood, getView().findViewById(R.id.mood_anchor))
        };
    }

    @Override
    public void completed(Bitmap photo) {
        if (photo == null) {
            return;
        }
        if (mImagePhoto == null) {
            return;
        }

        mImagePhoto.setImageBitmap(null);
        if (mMoodRecord.getPhoto() != null) {
            mMoodRecord.getPhoto().recycle();
        }
        mMoodRecord.setPhoto(photo);

        updateData();
    }

    @Override
    public void onLeftButtonClick() {
        // Going back saves the record too, just like the OK button.
        save();
        getOwner().popFragment();
    }

    @Override
    public void onOpen() {
        Utils.trackScreen(getOwner(), "Mood");
    }
}
