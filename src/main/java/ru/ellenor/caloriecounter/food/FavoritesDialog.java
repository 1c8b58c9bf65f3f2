/*
 * A dialog for saving a set of dish items as a favourite, or for renaming, trimming or deleting an
 * existing one. setCurrentDish must be called before the dialog is shown: it fills the adapter
 * with a copy of the dish's items, every row checked, and onCreate reads the dish's ID and name.
 * Toggling any row calls back into onCheckedChanged, which rebuilds the default name from the
 * checked rows unless the user has edited the name. OK gathers the checked items into a new
 * DishRecord, saves it under the current dish's ID and notifies the listener. Delete asks for
 * confirmation and then removes the favourite.
 */
package ru.ellenor.caloriecounter.food;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;

/**
 * Acts as the check listener for every row view so that toggling an item can regenerate the
 * suggested name.
 */
public class FavoritesDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

    public interface Listener {
        void onFavoritesDialogOk(FavoritesDialog dialog);
    }

    private FavDishsListAdapter mListAdapter;
    private DishRecord mCurrentDish;
    private Listener mListener;
    private Button mFavOkButton;
    private Button mFavCancelButton;
    private Button mFavDeleteButton;
    private TextView mTextMessage;
    private EditText mEditName;
    /**
     * True once the name differs from the generated default. The text watcher also sets it on
     * programmatic setText, so code that fills in the default resets it to false right after.
     */
    private boolean mNameChanged;

    /**
     * Set on OK as soon as at least one checked item is collected; exposed through getUnsaved.
     */
    private boolean mUnsaved = false;

    private class FavDishsListAdapter extends BaseAdapter {

        private ArrayList<FoodViewDishItemFav.FavDishItem> mItems;

        /**
         * Replaces the whole list on each call. Each row wraps one DishRecordItem and starts
         * checked, so by default all items go into the favourite.
         */
        public void setItems(ArrayList<DishRecordItem> list) {
            mItems = new ArrayList<FoodViewDishItemFav.FavDishItem>();
            for (DishRecordItem dri : list) {
                FoodViewDishItemFav.FavDishItem fdi = new FoodViewDishItemFav.FavDishItem();
                fdi.checked = true;
                fdi.item = dri;
                mItems.add(fdi);
            }
        }

        @Override
        public int getCount() {
            // Before setItems has run there is no list, so the adapter reports zero rows.
            if (mItems == null)
                return 0;
            else
                return mItems.size();
        }

        @Override
        public Object getItem(int index) {
            return mItems.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FoodViewDishItemFav dish;

            // A recycled row view is reused and only rebound to the new item's data.
            if (convertView != null)
                dish = (FoodViewDishItemFav) convertView;
            else
                dish = new FoodViewDishItemFav(parent.getContext());

            dish.setData((FoodViewDishItemFav.FavDishItem) getItem(position));
            dish.setListener(FavoritesDialog.this);
            return dish;
        }
    }

    public FavoritesDialog(Context context) {
        super(context, R.style.DialogTheme);

        setContentView(R.layout.food_dialog_favorites);

        ListView list = (ListView) findViewById(R.id.list);
        mListAdapter = new FavDishsListAdapter();
        list.setAdapter(mListAdapter);

        mFavOkButton = (Button) findViewById(R.id.button_ok);
        mFavCancelButton = (Button) findViewById(R.id.button_cancel);
        mFavDeleteButton = (Button) findViewById(R.id.button_delete);

        // OK starts hidden and disabled; the text watcher shows it once the name has non-blank
        // text.
        mFavOkButton.setEnabled(false);
        mFavOkButton.setVisibility(View.INVISIBLE);

        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mNameChanged = true;

                String name = s.toString();
                // A name made only of whitespace counts as empty and hides OK again.
                if ((name == null) || (name.trim().length() == 0)) {
                    mFavOkButton.setEnabled(false);
                    mFavOkButton.setVisibility(View.INVISIBLE);
                } else {
                    mFavOkButton.setEnabled(true);
                    mFavOkButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        mFavOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String name = ((EditText) findViewById(R.id.edit_name)).getText().toString();

                if ((name == null) || name.trim().equals("")) {
                    // не имеет никакого значения
                } else {
                    DishRecord dr = new DishRecord();
                    // Only rows still checked are copied into the new record; unchecked items are
                    // dropped from the favourite.
                    for (int i = 0; i < mListAdapter.getCount(); i++) {
                        FoodViewDishItemFav.FavDishItem item = (FoodViewDishItemFav.FavDishItem) mListAdapter.getItem(i);
                        if (item.checked) {
                            dr.addFood(item.item);
                            mUnsaved = true;
                        }
                    }
                    // With nothing checked, a toast is shown and the dialog stays open without
                    // saving.
                    if (dr.getFoodCount() == 0) {
                        Toast.makeText(getContext(), getContext().getString(R.string.no_food_selected),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The duplicate-name check runs only for a new favorite (no positive ID).
                        if ((mCurrentDish.getID() <= 0) && DishRecord.existFavDishName(name)) {
                            Toast.makeText(getContext(), getContext().getString(R.string.fav_name_exists),
                                    Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            dr.setName(name);
                            // The new record takes over the current dish's ID, so editing an
                            // existing favourite keeps its identity rather than making a second
                            // entry under the new name.
                            dr.setID(mCurrentDish.getID());
                            dr.updateFavDish();
                        }
                    }
                }

                // Reached after a successful save, and also when the name is blank, though OK is
                // hidden in that case.
                FavoritesDialog.this.dismiss();

                if (mListener != null)
                    mListener.onFavoritesDialogOk(FavoritesDialog.this);
            }
        });

        mFavCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FavoritesDialog.this.dismiss();
            }
        });

        mFavDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The confirmation is a separate dialog. This dialog is dismissed as soon as the
                // confirmation is shown (below), so cancelling the confirmation does not bring
                // this dialog back.
                final Dialog d = new Dialog(context, R.style.DialogTheme);
                d.setContentView(R.layout.food_dialog_remove);
                d.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Removal happens only after confirmation. The listener then gets this
                        // already dismissed dialog, the same callback used for a save.
                        mCurrentDish.removeFavDish();
                        d.dismiss();

                        if (mListener != null) {
                            mListener.onFavoritesDialogOk(FavoritesDialog.this);
                        }

                    }
                });

                d.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                TextView message = (TextView) d.findViewById(R.id.text_message);
                message.setText(R.string.food_message_remove);
                d.show();

                FavoritesDialog.this.dismiss();

            }
        });

        mTextMessage = (TextView) findViewById(R.id.text_message);
        mTextMessage.setText(R.string.food_message_add_favorites);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ID 0 marks a dish not yet saved as a favourite, so there is nothing to delete. The
        // default name is filled in and counted as unedited, so toggling items keeps updating it.
        if (mCurrentDish.getID() == 0L) {// если это новое, то нам удалить нельзя
            mFavDeleteButton.setVisibility(View.GONE);
            mEditName.setText(getDefaultFavoritesName());
            mNameChanged = false;
        } else {
            mTextMessage.setText(R.string.food_favorites_name);
            mEditName.setText(mCurrentDish.getName());
            // An existing favourite whose name differs from the generated default is treated as
            // user-named, so toggling items will not overwrite its name.
            mNameChanged = !mCurrentDish.getName().equals(getDefaultFavoritesName());
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Must be called before show, because onCreate reads mCurrentDish.
     */
    public void setCurrentDish(DishRecord dish) {
        mCurrentDish = dish;
        mListAdapter.setItems(mCurrentDish.getItemsCopy());
    }

    public boolean getUnsaved() {
        return mUnsaved;
    }

    /**
     * Joins the food names of checked rows with ", ". The first name keeps its case and the rest
     * are lowercased: "Oatmeal" and "Milk" give "Oatmeal, milk". No checked rows gives an empty
     * name, which hides OK.
     */
    private String getDefaultFavoritesName() {
        String name = "";
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            FoodViewDishItemFav.FavDishItem item = (FoodViewDishItemFav.FavDishItem) mListAdapter.getItem(i);
            if (item.checked) {
                if (!name.equals(""))
                    name += ", " + item.item.getFood().getName().toLowerCase();
                else
                    name += item.item.getFood().getName();
            }
        }
        return name;
    }

    private void updateFavoritesName() {
        if (mNameChanged)
            return;
        // setText fires the text watcher, which sets mNameChanged to true; the next line resets it
        // so later toggles keep regenerating the name.
        mEditName.setText(getDefaultFavoritesName());
        mNameChanged = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        updateFavoritesName();
    }
}
