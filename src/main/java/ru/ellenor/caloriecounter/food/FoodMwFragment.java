/*
 * Drives the screen where one meal record (a DishRecord) is assembled from foods, favorite dishes,
 * search results and a photo, then saved. Food picks from the category list, the local or online
 * search list, or the hint dialog go into mCurrentDish, and each change ends in updateData, which
 * rebuilds the visible state in updateDataImpl. The three inner adapters read shared fragment
 * state: the current dish, the current category and favorites mode, and the latest search result.
 * onReadyClick is the exit path: it saves the dish, grants bonuses, pops the fragment and then
 * releases the dish, so every method that runs afterwards must cope with a null mCurrentDish.
 */
package ru.ellenor.caloriecounter.food;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.CameraActivity;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.HintDialog;
import ru.ellenor.caloriecounter.HintFoodDialog;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.OnlineSearch;
import ru.ellenor.caloriecounter.PhotoViewDialog;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.help.HelpItem;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.FoodCategory;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.social.ShareRequestDialog;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.PhotoCompleter;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Fragment for editing one meal record, wired to several dialogs and child fragments through the
 * listener interfaces it implements, so their results come back here and end in updateData.
 */
public class FoodMwFragment extends BaseMwFragment implements FoodAddListener, PhotoCompleter, FavoritesDialog.Listener, FoodMwFragmentNodish.Listener, HintDialog.Listener {
    private View mView;
    private RadioGroup mRadioGroup;
    private ListView mListDishs, mListCats, mListSearch;
    private EditText mEditSearch;
    private ImageButton mButtonBack;
    /**
     * Set whenever the dish is edited and cleared on open and on view creation; nothing in this
     * class reads it back.
     */
    private boolean mUnsaved = false;
    private CatsListAdapter mCatsListAdapter;
    private SearchListAdapter mSearchListAdapter;
    private DishRecord mCurrentDish;
    /**
     * Computed from the dish timestamp in setDish; they pick the hint text, hide the photo button,
     * and mark newly added foods as planned (type 2) when the dish lies in the future.
     */
    private boolean mFuture, mPast;
    private ImageView mImagePhoto, mPhotoButton;
    private View mViewNoPhoto;
    /**
     * True while the search field has focus and the upper and button frames are hidden, so only
     * the lists show; the left button first leaves this mode before it acts as back.
     */
    private boolean mListOnly;
    /**
     * True when the dish was not worth a bonus at the moment it was handed over, so onReadyClick
     * can detect that this session made it bonus-worthy.
     */
    private boolean mNewFood;
    private TextView mTipText;
    private DishsListAdapter mDishsListAdapter;
    private TextView mRecommendText;
    private ImageButton mNoDishButton;
    /**
     * Only stored by setFromEating; no method in this class reads it.
     */
    private boolean mFromEating;


    /**
     * The adapters are created here, before any view exists, so their data can be set early; the
     * category adapter starts at the configured food tree together with the favorite dishes.
     */
    public FoodMwFragment(MainActivity owner) {
        super(owner);
        mListOnly = false;

        mDishsListAdapter = new DishsListAdapter();

        mCatsListAdapter = new CatsListAdapter();
        mCatsListAdapter.setData(Configuration.getInstance().getFoods(), DishRecord.getFavDishs());

        mSearchListAdapter = new SearchListAdapter();

        // Default dish stamped with the current time, used until setDish supplies another record.
        mCurrentDish = new DishRecord();
        mCurrentDish.setTimestamp(Calendar.getInstance().getTime());
    }

    /**
     * A dish counts as future when its timestamp is later than the end time History gives for the
     * current calendar; otherwise it is false.
     */
    static public boolean isFuture(DishRecord dish) {
        Calendar cc = Calendar.getInstance();
        if (dish.getTimestamp().after(History.getEndTime(cc)))
            return true;

        if (isPast(dish))
            return false;

        return false;
    }

    /**
     * A dish counts as past when its timestamp is earlier than the start time History gives for
     * the current calendar.
     */
    static public boolean isPast(DishRecord dish) {
        Calendar cc = Calendar.getInstance();
        if (dish.getTimestamp().before(History.getStartTime(cc)))
            return true;
        return false;
    }

    /**
     * Chooses an icon: a check mark when the dish has foods, a photo icon when it has only a
     * photo, and no image for a null or empty dish, so foods take precedence over a photo.
     */
    static private void setDish(ImageView view, DishRecord dish) {
        if (dish == null)
            view.setImageBitmap(null);
        else if (dish.getFoodCount() != 0)
            view.setImageResource(R.drawable.check);
        else if (dish.getPhoto() != null)
            view.setImageResource(R.drawable.ic_photo);
        else
            view.setImageBitmap(null);
    }

    /**
     * Replaces the edited dish and recomputes the flags derived from it before redrawing; call it
     * after construction and before the user edits, because mNewFood captures the bonus state at
     * this moment.
     */
    public void setDish(DishRecord dish) {
        mCurrentDish = dish;
        mNewFood = !Logic.getInstance().dishWorthBonus(mCurrentDish);
        mFuture = isFuture(mCurrentDish);
        mPast = isPast(mCurrentDish);

        updateData();
    }

    public void setFromEating(boolean fromEating) {
        mFromEating = fromEating;
    }

    /**
     * Asks for confirmation before removing one dish item; only the OK button changes the dish,
     * then redraws and marks it unsaved.
     */
    private void showRemoveDialog(final DishRecordItem fitem) {
        final Dialog dialog = new Dialog(getOwner(), R.style.DialogTheme);
        dialog.setContentView(R.layout.food_dialog_remove);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                mCurrentDish.removeFood(fitem);

                updateData();
                mUnsaved = true;
                dialog.dismiss();
            }
        };

        dialog.findViewById(R.id.button_ok).setOnClickListener(listener);
        dialog.findViewById(R.id.button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }
        );

        TextView t = (TextView) dialog.findViewById(R.id.text_message);
        t.setText(R.string.food_message_remove);

        dialog.show();
    }

    /**
     * Opens the favorites dialog on the current dish; the dialog reports back through
     * onFavoritesDialogOk, which redraws.
     */
    private void showAddFavoritesDialog() {
        FavoritesDialog dialog = new FavoritesDialog(getOwner());
        dialog.setCurrentDish(mCurrentDish);
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * Callback for a food item prepared in another fragment; it ends any running search first so
     * the category list shows again after the redraw.
     */
    @Override
    public void addFood(DishRecordItem item) {
        mEditSearch.setText("");

        mSearchListAdapter.setSearchResult(new ArrayList<Food>());

        // Items added to a future dish are stored with planned type 2, all others with 0; the same
        // rule applies to favorites added from the category list.
        item.setPlannedType(mFuture ? 2 : 0);
        mCurrentDish.addFood(item);
        mUnsaved = true;
        updateData();
    }

    @Override
    public void onOpen() {
        mUnsaved = false;

        Utils.trackScreen(getOwner(), "Food");
    }

    /**
     * While in list-only mode the left button only restores the hidden frames; moving focus to the
     * fake edit takes it away from the search field. In any other case the button finishes the
     * dish as the Ready button does.
     */
    @Override
    public void onLeftButtonClick() {
        if (mListOnly) {
            mListOnly = false;
            mView.findViewById(R.id.food_upper_frame).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.food_button_frame).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.food_fake_edit).requestFocus();
            return;
        }
        onReadyClick();
    }

    @Override
    public int getLeftButton() {
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton() {
        return RIGHT_BUTTON_HELP;
    }

    /**
     * Asks the online service for foods matching the search text and shows them in the search
     * list; queries shorter than three characters are ignored, so "ap" sends nothing and "app"
     * does.
     */
    protected void doOnlineSearch() {
        final String searchQuery = mEditSearch.getText().toString();
        if (searchQuery.length() < 3)
            return;

        final ProgressDialog mSpinner = new ProgressDialog(getOwner());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getOwner().getString(R.string.searching_online));
        // The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
        mSpinner.setCancelable(false);
        mSpinner.setCanceledOnTouchOutside(false);
        mSpinner.show();

        new AsyncTask<Void, Void, Void>() {
            boolean error;
            ArrayList<Food> foods;

            // Runs off the UI thread; any exception from the search only sets the error flag and
            // the list from before the call is kept.
            protected Void doInBackground(Void... arg0) {
                error = false;
                foods = new ArrayList<>();
                try {
                    foods = OnlineSearch.getInstance().search(searchQuery,
                            LanguageUtils.getLanguage(getOwner()));
                } catch (Exception e) {
                    error = true;
                }
                return null;
            }

            // Runs on the UI thread. A failure to dismiss the spinner is swallowed so the result
            // is still handled; on error the search list is left unchanged.
            protected void onPostExecute(Void result) {
                try {
                    mSpinner.dismiss();
                } catch (Exception e) {

                }
                if (error)
                    return;
                mSearchListAdapter.setSearchResult(foods);
            }

        }.execute();
    }

    public void onFavoritesDialogOk(FavoritesDialog dialog) {
        updateData();
    }

    public void onFoodUpdated() {
        updateData();
    }

    /**
     * Removes every item that uses the deleted food from the current dish, updates the day data,
     * and reruns the local search so the deleted food drops out of the results.
     */
    public void onFoodDeleted(long foodId) {
        // The index steps back after each removal because later items shift down one slot; without
        // that the item right after a removed one would be skipped.
        for (int i = 0; i < mCurrentDish.getItemsCopy().size(); i++) {
            DishRecordItem item = mCurrentDish.getItemsCopy().get(i);

            Food food = item.getFood();
            if (food != null && food.getID() == foodId) {
                mCurrentDish.getItems().remove(i);
                i--;
            }
        }
        // Day totals are recalculated for the dish's timestamp because the dish content changed.
        DayInfo.updateAfterChangingFood(mCurrentDish.getTimestamp(), true);

        String text = mEditSearch.getEditableText().toString();
        if (text == null)
            mSearchListAdapter.setSearchResult(new ArrayList<Food>());
        else
            mSearchListAdapter.setSearchResult(Configuration.getInstance().getFoodsWithSearchText(text));
        updateData();
    }

    /**
     * Replaces the planned items of the dish with the items chosen in the hint dialog. For items
     * [A planned, B, C planned], A and C are removed and B stays; the chosen items are then added
     * with planned type 2.
     */
    @Override
    public void onHintDialogUse(List<?> eatings) {
        for (int i = 0; i < mCurrentDish.getItems().size(); i++) {
            DishRecordItem item = mCurrentDish.getItems().get(i);
            if (item.isPlanned()) {
                mCurrentDish.getItems().remove(i);
                i--;
            }
        }
        // Every element is cast to DishRecordItem, so the dialog must pass only such items.
        for (int i = 0; i < eatings.size(); i++)
        {
            DishRecordItem item = (DishRecordItem) eatings.get(i);
            item.setPlannedType(2);
            mCurrentDish.addFood(item);
        }

        updateData();
    }

    /**
     * Receives a new photo bitmap; a null bitmap changes nothing.
     */
    public void completed(final Bitmap bmp) {
        if (bmp != null) {
            // A photo bonus is granted only while fewer than three FOR_FOOD_PHOTO bonuses are
            // counted for the day interval.
            if (Bonus.checkBonuses(Bonus.FOR_FOOD_PHOTO, 0, Bonus.INTERVAL_DAY) < 3)
                BonusDialog.addBonus(getOwner(), Bonus.FOR_FOOD_PHOTO);
            // The view drops the old bitmap before that bitmap is recycled, so it never draws a
            // recycled bitmap.
            mImagePhoto.setImageBitmap(null);
            if (mCurrentDish.getPhoto() != null)
                mCurrentDish.getPhoto().recycle();
            mCurrentDish.setPhoto(bmp);
            updateData();
        }
    }

    /**
     * Finishes editing: saves the dish, refreshes the day data, grants any bonuses, closes the
     * fragment, may show a share request, and finally releases the photo and drops the dish.
     */
    private void onReadyClick() {
        mCurrentDish.save();

        DayInfo.updateAfterChangingFood(mCurrentDish.getTimestamp(), true);

        // The entry bonus needs a dish that was not bonus-worthy when handed over and is now; the
        // first-entry bonus wins when none was counted for the hour interval, otherwise the
        // regular entry bonus is given while fewer than four are counted.
        if (mNewFood && Logic.getInstance().dishWorthBonus(mCurrentDish)) {
            if (Bonus.checkBonuses(Bonus.FOR_FIRST_FOOD_ENTER, 0, Bonus.INTERVAL_HOUR) == 0)
                BonusDialog.addBonus(getOwner(), Bonus.FOR_FIRST_FOOD_ENTER, getOwner().getRootFragment());
            else if (Bonus.checkBonuses(Bonus.FOR_FOOD_ENTER, Bonus.INTERVAL_16HRS, 0) < 4)
                BonusDialog.addBonus(getOwner(), Bonus.FOR_FOOD_ENTER, getOwner().getRootFragment());
        }


        // The next three daily-quality bonuses are each checked independently, so one save can
        // grant several of them.
        if (Bonus.checkBonuses(Bonus.FOR_ALL_FOOD_ENTER, 3600 * 24 * 2, Bonus.INTERVAL_HOUR) == 0 &&
                Logic.getInstance().isRegularFood(2))
            BonusDialog.addBonus(getOwner(), Bonus.FOR_ALL_FOOD_ENTER);

        if (Bonus.checkBonuses(Bonus.FOR_USEFUL_PRODUCTS, 3600 * 24 * 2, Bonus.INTERVAL_HOUR) == 0 &&
                Logic.getInstance().isHealthFood(2))
            BonusDialog.addBonus(getOwner(), Bonus.FOR_USEFUL_PRODUCTS);

        if (Bonus.checkBonuses(Bonus.FOR_CALORIE_NORM, 3600 * 24 * 2, Bonus.INTERVAL_HOUR) == 0 &&
                Logic.getInstance().isCalorieOk(2))
            BonusDialog.addBonus(getOwner(), Bonus.FOR_CALORIE_NORM);

        // The fragment is popped before the dish is released below, so the cleanup comes last.
        getOwner().popFragment();

        // Shown once: after more than three runs the flag is stored before the dialog opens, so it
        // never appears again.
        if (SettingsRecord.getIntValue("runs", 0) > 3 &&
                !SettingsRecord.getBoolValue("shareHintShown", false)) {
            SettingsRecord.setBoolValue("shareHintShown", true);
            ShareRequestDialog d = new ShareRequestDialog(getOwner());
            d.setMainActivity(getOwner());
            d.show();
        }

        // The image view lets go of the photo before the dish recycles it; afterwards mCurrentDish
        // is null and the adapters and caption treat that as an empty screen.
        mImagePhoto.setImageBitmap(null);
        mCurrentDish.recycle();
        mCurrentDish = null;
    }

    /**
     * Shows the meal name when the dish has an eating value other than -1, and a generic prompt
     * otherwise, including after the dish has been released.
     */
    public String getCaption() {
        if (mCurrentDish != null && mCurrentDish.getEating() != -1)
            return getOwner().getString(Eating.getResourceId(mCurrentDish.getEating()));
        return getOwner().getString(R.string.food_caption_select_food);
    }

    /**
     * Builds the view and wires all listeners; every handler ends in updateData or opens a dialog
     * or fragment that reports back through the listener interfaces.
     */
    public View onCreateView() {
        mView = View.inflate(getOwner(), R.layout.food_mw_fragment, null);

        mButtonBack = (ImageButton) mView.findViewById(R.id.button_back);
        mButtonBack.setVisibility(View.GONE);
        // Tint value -1 is passed to TintedDrawable unchanged for this and the other toolbar
        // icons.
        mButtonBack.setImageDrawable(
                TintedDrawable.getTintedDrawable(mButtonBack.getDrawable(), -1));
        // The back button first leaves favorites mode; otherwise it climbs one category level and
        // hides itself once the root is reached.
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mCatsListAdapter.isFavoritesMode()) {
                    mCatsListAdapter.setFavoritesMode(false);
                    mButtonBack.setVisibility(View.GONE);
                } else {
                    // The parent is checked twice: the first check stops the climb at the root,
                    // the second hides the button when the new category is the root.
                    if (mCatsListAdapter.getFoodCategory().getParent() != null) {
                        mCatsListAdapter.setFoodCategory(mCatsListAdapter.
                                getFoodCategory().getParent());
                    }
                    if (mCatsListAdapter.getFoodCategory().getParent() == null)
                        mButtonBack.setVisibility(View.GONE);
                }
            }
        });

        mEditSearch = (EditText) mView.findViewById(R.id.food_search_edit);
        // Focus on the search field enters list-only mode by hiding the upper and button frames;
        // losing focus shows them again.
        mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focus) {
                int visibility;
                if (focus) {
                    visibility = View.GONE;
                    mListOnly = true;
                } else {
                    visibility = View.VISIBLE;
                    mListOnly = false;
                }
                mView.findViewById(R.id.food_upper_frame).setVisibility(visibility);
                mView.findViewById(R.id.food_button_frame).setVisibility(visibility);
            }
        });
        mEditSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any non-empty text starts a local search on every keystroke; clearing the field
            // empties the results, and updateDataImpl then switches back to the category list.
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                if (text != null && text.length() >= 1) {
                    mSearchListAdapter.setSearchResult(Configuration.getInstance().getFoodsWithSearchText(text));
                } else {
                    mSearchListAdapter.setSearchResult(new ArrayList<Food>());
                }

                updateData();
            }
        });

        Button button = (Button) mView.findViewById(R.id.button_favorite);
        button.setTypeface(Fonts.getRobotoLight());
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Saving as a favorite needs a dish with at least one item; the ID is reset to 0
                // before the dish is handed to the favorites dialog.
                if (mCurrentDish != null) {
                    if (mCurrentDish.getItemsCopy().size() > 0) {
                        mCurrentDish.setID(0);
                        showAddFavoritesDialog();
                    }
                }
            }
        });
        mPhotoButton = (ImageView) mView.findViewById(R.id.make_photo);
        // The photo is taken in CameraActivity, started through the owner activity with request
        // code 10101.
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.trackScreen(getOwner(), "FoodPhoto");
                Intent i = new Intent(getOwner(), CameraActivity.class);
                getOwner().startActivityForResult(i, 10101);
            }
        });

        button = (Button) mView.findViewById(R.id.button_hint);
        button.setTypeface(Fonts.getRobotoLight());
        // The hint dialog is shown only when setEating accepts the dish's eating value; otherwise
        // the click does nothing.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HintFoodDialog dialog = new HintFoodDialog(getOwner());
                if (dialog.setEating(mCurrentDish.getEating())) {
                    dialog.setListener(FoodMwFragment.this);
                    dialog.show();
                }
            }
        });

        mRadioGroup = (RadioGroup) mView.findViewById(R.id.group_tabs);
        // Switching between the photo and list tabs only needs a redraw, because updateDataImpl
        // reads the checked tab.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateData();
            }
        });

        Button ready = (Button) mView.findViewById(R.id.button_ready);
        ready.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onReadyClick();
            }
        });

        mNoDishButton = (ImageButton) mView.findViewById(R.id.button_no_dish);
        mNoDishButton.setImageDrawable(
                TintedDrawable.getTintedDrawable(mNoDishButton.getDrawable(), -1));
        // Opens the separate fragment for entering a food that is not in the lists, starting from
        // a reset form.
        mNoDishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FoodMwFragmentNodish fragment = (FoodMwFragmentNodish) getOwner().showFragment(FoodMwFragmentNodish.class);
                fragment.resetFood();
            }
        });

        ImageButton b = (ImageButton) mView.findViewById(R.id.button_web_search);
        b.setImageDrawable(
                TintedDrawable.getTintedDrawable(b.getDrawable(), -1));
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doOnlineSearch();
            }
        });

        // This is the same view as mPhotoButton; its icon is tinted with the green background
        // colour.
        ImageView imageTmp = (ImageView) mView.findViewById(R.id.make_photo);
        imageTmp.setImageDrawable(
                TintedDrawable.getTintedDrawable(getOwner(), imageTmp.getDrawable(), R.color.bg_green)
        );

        mViewNoPhoto = mView.findViewById(R.id.view_no_photo);
        mImagePhoto = (ImageView) mView.findViewById(R.id.image_photo);
        // Tapping the photo opens a viewer only when the dish has a photo; deleting it there
        // clears the view before the bitmap is recycled, then removes it from the dish.
        mImagePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Bitmap bmp = mCurrentDish.getPhoto();
                if (bmp != null) {
                    PhotoViewDialog dialog = new PhotoViewDialog(getOwner());
                    dialog.setImage(bmp);
                    dialog.setListener(new PhotoViewDialog.Listener() {
                        public void onDelete() {
                            mImagePhoto.setImageBitmap(null);
                            if (mCurrentDish.getPhoto() != null)
                                mCurrentDish.getPhoto().recycle();
                            mCurrentDish.setPhoto(null);
                            updateData();
                        }
                    });
                    dialog.show();
                }
            }
        });

        mListDishs = (ListView) mView.findViewById(R.id.list_dishs);
        mListDishs.setAdapter(mDishsListAdapter);
        // Dish item rows act through their own remove and update actions, so the row click handler
        // is empty.
        mListDishs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> view, View v, int position, long id) {

            }
        });

        mListCats = (ListView) mView.findViewById(R.id.list_cats);
        mListCats.setAdapter(mCatsListAdapter);
        // The row type decides the action: the favorites entry switches to favorites mode, a
        // category opens it, a food goes to foodSelected, and a favorite dish adds a copy of all
        // its items.
        mListCats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                int type = mCatsListAdapter.getItemViewType(position);
                if (type == mCatsListAdapter.TYPE_FAVORITES)
                    mCatsListAdapter.setFavoritesMode(true);
                else if (type == mCatsListAdapter.TYPE_CATEGORY)
                    mCatsListAdapter.setFoodCategory((FoodCategory) mCatsListAdapter.getItem(position));
                else if (type == mCatsListAdapter.TYPE_FOOD) {
                    foodSelected((Food) mCatsListAdapter.getItem(position));
                } else if (type == mCatsListAdapter.TYPE_DISH) {
                    // Every item of the chosen favorite is added with the planned type set by
                    // mFuture, the same rule used in addFood.
                    DishRecord selected = (DishRecord) mCatsListAdapter.getItem(position);
                    for (DishRecordItem item : selected.getItemsCopy()) {
                        item.setPlannedType(mFuture ? 2 : 0);
                        mCurrentDish.addFood(item);
                    }
                    mUnsaved = true;
                    updateData();
                }
                // The back button follows the adapter state after the click, so it appears after
                // entering a subcategory or favorites.
                if (mCatsListAdapter.hasBack())
                    mButtonBack.setVisibility(View.VISIBLE);
                else
                    mButtonBack.setVisibility(View.GONE);
            }
        });

        // A long press opens an editor instead of adding: foods go to the nodish fragment with
        // this fragment as listener, favorite dishes to the favorites dialog.
        mListCats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                int type = mCatsListAdapter.getItemViewType(position);
                if (type == mCatsListAdapter.TYPE_FOOD) {
                    Food selected = (Food) mCatsListAdapter.getItem(position);
                    FoodMwFragmentNodish fragment = (FoodMwFragmentNodish) getOwner().showFragment(FoodMwFragmentNodish.class);
                    fragment.setListener(FoodMwFragment.this);
                    fragment.setFood(selected);
                } else if (type == mCatsListAdapter.TYPE_DISH) {
                    FavoritesDialog dialog = new FavoritesDialog(getOwner());
                    dialog.setCurrentDish((DishRecord) mCatsListAdapter.getItem(position));
                    dialog.setListener(FoodMwFragment.this);
                    dialog.show();
                }

                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });


        mListSearch = (ListView) mView.findViewById(R.id.list_search);
        mListSearch.setAdapter(mSearchListAdapter);
        mListSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                foodSelected((Food) mSearchListAdapter.getItem(position));
            }
        });

        // Long press on a search result opens the food for editing, as in the category list.
        mListSearch.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                Food selected = (Food) mSearchListAdapter.getItem(position);
                FoodMwFragmentNodish fragment = (FoodMwFragmentNodish) getOwner().showFragment(FoodMwFragmentNodish.class);
                fragment.setListener(FoodMwFragment.this);
                fragment.setFood(selected);
                return true;
            }
        });

        mTipText = (TextView) mView.findViewById(R.id.text_no_photo);
        mRecommendText = (TextView) mView.findViewById(R.id.calorie_hint);

        // A freshly built view always starts outside list-only mode with nothing unsaved.
        mListOnly = false;
        mUnsaved = false;
        return mView;
    }

    /**
     * Opens the quantity screen for a chosen food, with this fragment registered as its
     * FoodAddListener.
     */
    public void foodSelected(Food food) {
        // A food from the online search is first added to the configured list and saved under its
        // own category, so it exists locally before it is used.
        if (food.isFromOnlineSearch()) {
            Configuration.getInstance().addFoodToList(food, food.getCategory().getID());
            food.save(food.getCategory().getID(), true);
        }
        // Usage is recorded on every selection, whether or not the food is added in the end.
        food.markUsage();

        DishRecordItem item = new DishRecordItem(food);
        FoodMwFragmentFood fragment = (FoodMwFragmentFood) getOwner().
                showFragment(FoodMwFragmentFood.class);
        fragment.setDishItem(item);
        fragment.setFoodAddListener(this);
    }

    /**
     * Shows one start help step per call, tracked by a stored counter. With two helps and a
     * counter of 1, the FoodNew help is shown and the counter becomes 2; later calls return at
     * once.
     */
    @Override
    protected void showStartHelp() {
        HelpDialog.Help[] items = getHelps();
        int shown = SettingsRecord.getIntValue("start_food_help_shown", 0);
        if (shown >= items.length)
            return;

        HelpDialog.Help[] show = new HelpDialog.Help[]{items[shown]};
        // The counter moves on only when the owner reports that the help was shown, so a refused
        // step is offered again next time.
        if (!getOwner().showHelp(show, 0, false))
            return;
        SettingsRecord.setIntValue("start_food_help_shown", shown + 1);
    }

    /**
     * Help steps in the order they are shown, each tied to the view it points at.
     */
    public HelpDialog.Help[] getHelps() {
        HelpDialog.Help[] ret = {
                new HelpDialog.Help(HelpItem.FoodSearch, mEditSearch),
                new HelpDialog.Help(HelpItem.FoodNew, mNoDishButton)
        };

        return ret;
    }

    /**
     * The list gets a top padding of large_margin only while the tabs are visible, so its first
     * row is not covered by them.
     */
    private void showTabs(boolean show) {
        mRadioGroup.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        int padding = show ? (int) getOwner().getBaseContext().getResources().getDimension(R.dimen.large_margin) : 0;
        mListDishs.setPadding(mListDishs.getPaddingLeft(), padding,
                mListDishs.getPaddingRight(),
                mListDishs.getPaddingBottom());
    }

    /**
     * Rebuilds the visible state from the current dish, the time flags and the search text; every
     * change in this fragment ends up here.
     */
    protected void updateDataImpl() {
        View upper = mView.findViewById(R.id.food_upper_frame);
        // Start help is only offered while the upper frame is visible, not in list-only search
        // mode.
        if (upper.getVisibility() == View.VISIBLE)
            showStartHelpDelayed();

        // A null dish, as after onReadyClick, shows only the no-photo view.
        if (mCurrentDish == null) {
            showTabs(false);
            mViewNoPhoto.setVisibility(View.VISIBLE);
            mImagePhoto.setVisibility(View.INVISIBLE);
            mListDishs.setVisibility(View.INVISIBLE);
        } else {
            // An empty recommendation string hides the hint text completely.
            String recommended = Logic.getInstance().getRecommendedCalories(getOwner(), mCurrentDish);
            if (recommended.equals(""))
                mRecommendText.setVisibility(View.GONE);
            else {
                mRecommendText.setVisibility(View.VISIBLE);
                mRecommendText.setText(recommended);
            }

            // Tabs are hidden by default and shown again only for a dish with both foods and a
            // photo.
            showTabs(false);
            mImagePhoto.setImageBitmap(mCurrentDish.getPhoto());
            mDishsListAdapter.notifyDataSetChanged();
            // No foods and no photo shows the no-photo view; no foods with a photo shows the
            // photo; foods without a photo shows the list; foods with a photo shows the tabs, and
            // the checked tab picks photo or list.
            if (mCurrentDish.getFoodCount() == 0) {
                if (mCurrentDish.getPhoto() == null) {
                    mViewNoPhoto.setVisibility(View.VISIBLE);
                    mImagePhoto.setVisibility(View.INVISIBLE);
                    mListDishs.setVisibility(View.INVISIBLE);
                } else {
                    mViewNoPhoto.setVisibility(View.INVISIBLE);
                    mImagePhoto.setVisibility(View.VISIBLE);
                    mListDishs.setVisibility(View.INVISIBLE);
                }
            } else {
                if (mCurrentDish.getPhoto() == null) {
                    showTabs(false);
                    mViewNoPhoto.setVisibility(View.INVISIBLE);
                    mImagePhoto.setVisibility(View.INVISIBLE);
                    mListDishs.setVisibility(View.VISIBLE);
                } else {
                    showTabs(true);
                    mViewNoPhoto.setVisibility(View.INVISIBLE);
                    if (mRadioGroup.getCheckedRadioButtonId() == R.id.radio_list) {
                        mImagePhoto.setVisibility(View.INVISIBLE);
                        mListDishs.setVisibility(View.VISIBLE);
                    } else {
                        mImagePhoto.setVisibility(View.VISIBLE);
                        mListDishs.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // Past and future dishes get their own hint text and lose the photo button; only a current
        // dish can be photographed.
        if (mPast) {
            mTipText.setText(R.string.past_food_hint);
            mPhotoButton.setVisibility(View.GONE);
        } else if (mFuture) {
            mTipText.setText(R.string.future_food_hint);
            mPhotoButton.setVisibility(View.GONE);
        } else {
            mTipText.setText(R.string.food_text_no_time);
            mPhotoButton.setVisibility(View.VISIBLE);
        }
        mCatsListAdapter.setParentFragment(this);
        // Favorites are reloaded on every redraw while the current category is kept, so new or
        // edited favorites show up at once.
        mCatsListAdapter.setData(mCatsListAdapter.getFoodCategory(), DishRecord.getFavDishs());


        // The category list and the search list are exclusive: any search text shows the search
        // list.
        String search = mEditSearch.getText().toString();
        if (search == null || search.length() == 0) {
            mListCats.setVisibility(View.VISIBLE);
            mListSearch.setVisibility(View.INVISIBLE);
        } else {
            mListCats.setVisibility(View.INVISIBLE);
            mListSearch.setVisibility(View.VISIBLE);
        }

        ImageView faceImage = (ImageView) mView.findViewById(R.id.image_no_photoicon);
        Level.updateFaceImage(getOwner(), faceImage);

        getOwner().refreshCaption();
    }

    /**
     * Lists the dish items followed by one extra total row, so an empty dish still has one row.
     */
    private class DishsListAdapter extends BaseAdapter {

        /**
         * Count is the item count plus one for the total row, or zero when there is no dish.
         */
        public int getCount() {
            if (mCurrentDish == null)
                return 0;
            return mCurrentDish.getItemsCopy().size() + 1;
        }

        /**
         * Positions below the item count return the item itself; the last position builds a fresh
         * DishItemTotal on each call.
         */
        public Object getItem(int p) {
            ArrayList<DishRecordItem> items = mCurrentDish.getItemsCopy();
            if (p < items.size())
                return items.get(p);
            else {
                // Eaten totals skip planned items while planned totals add up all items. One eaten
                // item of 100 energy and one planned of 50 give mEnergy 100, mPlannedEnergy 150
                // and hasPlanned true.
                DishItemTotal ret = new DishItemTotal();
                for (DishRecordItem item : items) {
                    if (!item.isPlanned()) {
                        ret.mProtein += item.getProtein();
                        ret.mFat += item.getFat();
                        ret.mCarb += item.getCarbohydrate();
                        ret.mWater += item.getWater();
                        ret.mEnergy += item.getEnergy();
                    } else
                        ret.hasPlanned = true;
                    ret.mPlannedProtein += item.getProtein();
                    ret.mPlannedFat += item.getFat();
                    ret.mPlannedCarb += item.getCarbohydrate();
                    ret.mPlannedWater += item.getWater();
                    ret.mPlannedEnergy += item.getEnergy();
                }

                return ret;
            }
        }

        public long getItemId(int p) {
            return p;
        }

        /**
         * Reuses the recycled FoodViewDishItem when there is one; the remove and update actions
         * are attached only when a new view is created.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            View item = convertView;
            FoodViewDishItem view;
            if (item != null) {
                view = (FoodViewDishItem) item;
            } else {
                view = new FoodViewDishItem(parent.getContext());
                view.setListener(new FoodViewDishItemListener() {
                    public void actionRemove(FoodViewDishItem item) {
                        Object data = item.getData();
                        // Only real dish items can be removed; the total row's data has another
                        // class and is ignored.
                        if (data.getClass() == DishRecordItem.class)
                            showRemoveDialog((DishRecordItem) data);
                    }

                    public void actionUpdate(FoodViewDishItem item) {
                        updateData();
                    }
                });
            }
            // The timestamp is set before the data so the row sees the dish time when it binds the
            // item.
            view.setTimestamp(mCurrentDish.getTimestamp());
            view.setData(getItem(pos));
            return view;
        }
    }

    /**
     * Browses the food category tree, with a favorites entry at the root and a mode that lists
     * favorite dishes instead of the tree.
     */
    private static class CatsListAdapter extends BaseAdapter {
        /**
         * BaseAdapter reports one view type, so these constants are 1 to 4 and getViewTypeCount
         * returns 5, keeping every returned type below the count as ListView requires.
         */
        public int TYPE_CATEGORY = super.getViewTypeCount();
        public int TYPE_FOOD = super.getViewTypeCount() + 1;
        public int TYPE_FAVORITES = super.getViewTypeCount() + 2;
        public int TYPE_DISH = super.getViewTypeCount() + 3;
        private FoodCategory mCategory;
        private boolean mFavoritesMode;
        private ArrayList<DishRecord> mFavorites;
        private FoodMwFragment mParentFragment;

        /**
         * Back is possible in favorites mode or below the root category.
         */
        public boolean hasBack() {
            return mFavoritesMode || mCategory.getParent() != null;
        }

        public void setFavoritesMode(boolean on) {
            mFavoritesMode = on;
            notifyDataSetChanged();
        }

        public boolean isFavoritesMode() {
            return mFavoritesMode;
        }

        /**
         * Replaces both the category and the favorites and redraws; favorites mode is left as it
         * was.
         */
        public void setData(FoodCategory category, ArrayList<DishRecord> favorites) {
            mCategory = category;
            mFavorites = favorites;
            notifyDataSetChanged();
        }

        public void setParentFragment(FoodMwFragment fragment) {
            mParentFragment = fragment;
        }

        public void setFoodCategory(FoodCategory category) {
            mCategory = category;
            notifyDataSetChanged();
        }

        public FoodCategory getFoodCategory() {
            return mCategory;
        }

        /**
         * Favorites mode lists all favorite dishes; the root lists one favorites entry plus its
         * subcategories; other categories list subcategories and then foods.
         */
        public int getCount() {
            if (mFavoritesMode) {
                return mFavorites.size();
            }
            if (mCategory == null)
                return 0;
            if (mCategory.getParent() == null)
                return mCategory.getCategories().size() + 1;
            else
                return mCategory.getCategories().size()
                        + mCategory.getFoods().size();
        }

        /**
         * Root positions: 0 is favorites and 1 up to the category count are categories. Elsewhere
         * subcategories come first, then foods. With 2 subcategories and 3 foods, position 3 is a
         * food.
         */
        public int getItemViewType(int pos) {
            if (mFavoritesMode)
                return TYPE_DISH;
            if (mCategory.getParent() == null) {
                if (pos == 0)
                    return TYPE_FAVORITES;
                if (pos <= mCategory.getCategories().size())
                    return TYPE_CATEGORY;
                return TYPE_FOOD;
            }

            if (pos < mCategory.getCategories().size())
                return TYPE_CATEGORY;
            else
                return TYPE_FOOD;
        }

        /**
         * Four custom types on top of the base count, matching the TYPE constants.
         */
        public int getViewTypeCount() {
            return super.getViewTypeCount() + 4;
        }

        /**
         * Maps a position to its data. At a root with 4 categories, position 2 gives category 1;
         * below the root with 2 categories, position 3 gives food 1.
         */
        public Object getItem(int pos) {
            int ttype = getItemViewType(pos);
            // the root category lists the favorites entry first
            int xpos = mCategory.getParent() == null ? 1 : 0;
            if (ttype == TYPE_CATEGORY)
                return mCategory.getCategories().get(pos - xpos);
            else if (ttype == TYPE_FOOD && mCategory.getParent() != null)
                return mCategory.getFoods().get(pos - mCategory.getCategories().size() - xpos);
            else if (ttype == TYPE_DISH)
                return mFavorites.get(pos);
            return null;
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Builds or reuses the row view for the position's type; the cast of convertView relies on
         * ListView returning only views of the same type.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            int type = getItemViewType(pos);
            View item = convertView;
            if (type == TYPE_CATEGORY) {
                FoodViewCategory view;
                if (item != null)
                    view = (FoodViewCategory) item;
                else
                    view = FoodViewCategory.inflate(parent.getContext());

                view.setCategory((FoodCategory) getItem(pos));

                return view;
            } else if (type == TYPE_FOOD) {
                FoodViewFood view;
                if (item != null)
                    view = (FoodViewFood) item;
                else
                    view = FoodViewFood.inflate(parent.getContext());

                view.setFood((Food) getItem(pos));

                return view;
            } else if (type == TYPE_FAVORITES) {
                FoodViewCategory view;
                if (item != null)
                    view = (FoodViewCategory) item;
                else
                    view = FoodViewCategory.inflate(parent.getContext());
                view.setFavorites();
                return view;
            } else if (type == TYPE_DISH) {
                FoodViewFood view;
                if (item != null)
                    view = (FoodViewFood) item;
                else
                    view = FoodViewFood.inflate(parent.getContext());
                view.setDish((DishRecord) getItem(pos));
                return view;
            }
            return null;
        }

    }

    /**
     * Sums for the total row: the unprefixed fields count eaten items only, the planned fields
     * count all items, and hasPlanned marks that at least one item is planned.
     */
    public class DishItemTotal {
        public float mProtein;
        public float mFat;
        public float mCarb;
        public float mWater;
        public float mEnergy;
        public float mPlannedProtein;
        public float mPlannedFat;
        public float mPlannedCarb;
        public float mPlannedWater;
        public float mPlannedEnergy;
        boolean hasPlanned;
    }

    /**
     * Holds the latest local or online search result.
     */
    public static class SearchListAdapter extends BaseAdapter {
        private ArrayList<Food> mSearchResult;

        public void setSearchResult(ArrayList<Food> result) {
            mSearchResult = result;
            notifyDataSetChanged();
        }

        /**
         * No result set yet means an empty list.
         */
        public int getCount() {
            if (mSearchResult == null)
                return 0;
            return mSearchResult.size();
        }

        /**
         * Positions come from getCount, so they always fall inside the current result.
         */
        public Object getItem(int pos) {
            return mSearchResult.get(pos);
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            View item = convertView;
            FoodViewFood view;
            if (item != null)
                view = (FoodViewFood) item;
            else
                view = FoodViewFood.inflate(parent.getContext());
            view.setFood((Food) getItem(pos));

            return view;
        }

    }
}
