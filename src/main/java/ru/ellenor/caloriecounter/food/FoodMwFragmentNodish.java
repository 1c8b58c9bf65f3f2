/*
 * Form screen for entering a custom dish, or editing one passed in through setFood, with name,
 * category, health level, protein, fat, carbohydrate, energy and water. onCreateView must run
 * first, since it binds every widget that updateDataImpl, setFood and the Ready handler use.
 * Pressing Ready validates the fields and builds a Food, a clone when editing. It can then store
 * the Food under a category and add it to the Configuration food list, post it to the server, or
 * both, and finally pops the fragment. Delete removes the edited Food, and the Listener hears
 * about updates and deletions.
 */
package ru.ellenor.caloriecounter.food;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.ServerApi;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.FoodCategory;
import ru.ellenor.caloriecounter.utils.LanguageUtils;

public class FoodMwFragmentNodish extends BaseMwFragment {

    /**
     * Callback for the screen that opened this form: onFoodUpdated fires from the Ready handler
     * whenever saving is on, and onFoodDeleted fires after the dish is deleted and the fragment
     * popped.
     */
    public interface Listener {

        void onFoodDeleted(long _foodId);

        void onFoodUpdated();
    }

    private Button mReadyButton;
    private Button mDeleteButton;

    private Spinner mCategorySpinner;
    private Spinner mHealthSpinner;

    private EditText mNameEdit;
    private EditText mProteinEdit;
    private EditText mFatEdit;
    private EditText mCarbohydrateEdit;
    private EditText mEnergyEdit;
    private EditText mWaterEdit;

    private CheckBox mSaveBox;
    /**
     * Mirrors mSaveBox through its change listener; the Ready handler reads it to decide whether
     * the dish is stored locally.
     */
    private boolean  mCurSave      = true;
    private CheckBox mWebsiteBox;
    /**
     * Mirrors mWebsiteBox the same way; it decides whether the dish is posted to the server and
     * whether closing the screen waits for the reply.
     */
    private boolean  mCurWebsite   = true;

    private Listener mListener;

    /**
     * Food being edited, set by setFood and cleared by resetFood; null means a new dish is being
     * created.
     */
    private Food mFood;

    public FoodMwFragmentNodish(MainActivity _owner) {
        super(_owner);
    }

    @Override
    public String getCaption() {
        return getOwner().getString(R.string.no_dish);
    }

    @Override
    public int getLeftButton() {
        return LEFT_BUTTON_BACK;
    }

    @Override
    public int getRightButton() {
        return RIGHT_BUTTON_NO;
    }

    @Override
    public View onCreateView() {
        // * Root view
        View root = View.inflate(getOwner(), R.layout.food_mw_fragment_nodish, null);

        // * Inputs
        mCategorySpinner = root.findViewById(R.id.category);
        // The Ready handler casts getSelectedItem back to FoodCategory, so this adapter must keep
        // returning FoodCategory objects from getItem.
        mCategorySpinner.setAdapter(new CategorySelectAdapter());

        mHealthSpinner = root.findViewById(R.id.health);
        mHealthSpinner.setAdapter(new HealthSelectAdapter());

        mNameEdit = root.findViewById(R.id.name);

        mProteinEdit = root.findViewById(R.id.proteins);
        mFatEdit = root.findViewById(R.id.fats);
        mCarbohydrateEdit = root.findViewById(R.id.carbohydrates);

        mEnergyEdit = root.findViewById(R.id.energy);

        mWaterEdit = root.findViewById(R.id.water);

        // * Save dish
        mSaveBox = root.findViewById(R.id.save);
        // Any check change, including the ones made by setChecked in updateDataImpl and setFood,
        // keeps mCurSave in step with the box.
        mSaveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCurSave = isChecked;
            }
        });

        mWebsiteBox = root.findViewById(R.id.site);
        // Same mirroring for the upload flag, so setFood unchecking this box also turns uploading
        // off.
        mWebsiteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCurWebsite = isChecked;
            }
        });

        // * Ready
        mReadyButton = root.findViewById(R.id.button_ready);
        // On invalid input an alert is shown and nothing is saved; otherwise the dish is saved,
        // sent or both, and the screen closes.
        mReadyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getOwner());

                // * Read values
                float protein = 0;
                try {
                    protein = Float.parseFloat(mProteinEdit.getText().toString());
                } catch (NumberFormatException _e) {}
                boolean error = protein < 0 || protein > 100;

                float fat = 0;
                try {
                    fat = Float.parseFloat(mFatEdit.getText().toString());
                } catch (NumberFormatException _e) {}
                error = error || fat < 0 || fat > 100;

                float carbohydrate = 0;
                try {
                    carbohydrate = Float.parseFloat(mCarbohydrateEdit.getText().toString());
                } catch (NumberFormatException _e) {}
                error = error || carbohydrate < 0 || carbohydrate > 100;

                float energy = 0;
                try {
                    energy = Float.parseFloat(mEnergyEdit.getText().toString());
                } catch (NumberFormatException _e) {}
                // Energy has a wider range, 0 to 900, than the other values, which are each
                // limited to 0 to 100.
                error = error || energy < 0 || energy > 900;

                float water = 0;
                try {
                    water = Float.parseFloat(mWaterEdit.getText().toString());
                } catch (NumberFormatException _e) {}
                error = error || water < 0 || water > 100;

                String name = mNameEdit.getText().toString();
                // A name made only of spaces counts as empty.
                error =  error || name.trim().equals("");

                // The spinner position itself, 0 to 2 from HealthSelectAdapter, is stored as the
                // health value.
                int health = mHealthSpinner.getSelectedItemPosition();

                // * Not ready yet
                if (error) {
                    // * Show message
                    int message_id = R.string.new_dish_error;
                    // The sum test only picks the message text and is reached only when an earlier
                    // check already failed. Example: a blank name with protein 60 and fat 50 fails
                    // on the name, and since 60 + 50 > 100 the values message is shown.
                    if (energy > 900 || (protein + fat + carbohydrate + water > 100))
                        message_id = R.string.new_dish_error_values;

                    builder.setTitle(getOwner().getString(R.string.error));
                    builder.setMessage(getOwner().getString(message_id));

                    builder.setPositiveButton(getOwner().getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int _id) {
                                _dialog.cancel();
                            }
                        });

                    builder.show();
                    // Returning here leaves the form open with its input, so the user can correct
                    // the fields.
                    return;
                }

                // * Compose dish
                Food food;
                // When editing, the new values go onto a clone, so mFood keeps its old state,
                // which the category and ID checks below still read.
                if (mFood != null) {
                    food = mFood.clone(getOwner());
                } else {
                    food = new Food(getOwner());
                }

                food.setName(name);
                food.setProtein(protein);
                food.setFat(fat);
                food.setCarbohydrate(carbohydrate);
                food.setEnergy(energy);
                food.setWater(water);
                food.setHealth(health);

                // * Determine category
                FoodCategory category;
                // A stored dish with an ID above 0 keeps its own category, matching setFood hiding
                // the spinner; otherwise the spinner's selection is used.
                if (mFood != null && mFood.getID() > 0)
                    category = mFood.getCategory();
                else
                    category = (FoodCategory)mCategorySpinner.getSelectedItem();

                // * Save dish
                if (mCurSave) {
                    if (category != null) {
                        // Only a new dish, or one without a positive ID, gets a fresh ID from its
                        // category; an existing dish is saved under its old ID.
                        if (mFood == null || mFood.getID() <= 0) {
                            food.setID(Food.getNextCustomDishID(category.getID()));
                        }

                        // * Save dish
                        food.setCategory(category);
                        food.setUserChanged(true);
                        food.save(category.getID(), true);

                        // * Add to food list
                        Configuration.getInstance().addFoodToList(
                                food, category.getID());
                    }

                    // * Notify listener
                    if (mListener != null)
                        mListener.onFoodUpdated();
                }

                // * Send to website
                if (mCurWebsite) {
                    // The request carries language, name, the category name when known, protein,
                    // fat, carbohydrate, energy and the health index, all as strings, together
                    // with the secret that getSecret returns for the dish name.
                    final ServerApi server = ServerApi.getInstance();

                    Hashtable<String, String> params = new Hashtable<>();

                    params.put("lang", LanguageUtils.getLanguage(getOwner()));

                    params.put("food", name);
                    if (category != null)
                        params.put("cat", category.getName());

                    params.put("w", protein + "");
                    params.put("f", fat + "");
                    params.put("c", carbohydrate + "");
                    params.put("cal", energy + "");
                    params.put("h", health + "");

                    final String secret = server.getSecret(name);

                    // The fragment is popped only on success; on error a toast is shown and the
                    // form stays open. Any local save has already happened by this point.
                    server.requestWithWaitDialog(getOwner(), "food", params, secret, new ServerApi.ServerApiListener() {
                        @Override
                        public void onError(int _code, String _message) {
                            Toast toast = Toast.makeText(getOwner(), getOwner().getString(
                                    R.string.new_dish_site_error), Toast.LENGTH_LONG);
                            toast.show();
                        }

                        @Override
                        public void onCompleted(Hashtable<String, String> _result) {
                            Toast toast = Toast.makeText(getOwner(), getOwner().getString(
                                    R.string.new_dish_sent), Toast.LENGTH_LONG);
                            toast.show();

                            getOwner().popFragment();
                        }
                    });

                } else {
                    // * Return back
                    getOwner().popFragment();
                }
            }
        });

        // * Delete dish
        mDeleteButton = root.findViewById(R.id.button_delete);
        // Only setFood makes the delete button visible, so mFood is expected to be set here; the
        // OK handler reads mFood and its category without null checks.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getOwner(), R.style.DialogTheme);
                dialog.setContentView(R.layout.food_dialog_remove);

                // * Ok Listener
                dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Order: delete the Food, drop it from the Configuration list, close the
                        // dialog and the fragment, and only then notify the listener with the
                        // deleted ID.
                        mFood.deleteSafe();

                        // * Remove from food list
                        Configuration.getInstance().removeFoodFromList(
                                mFood, mFood.getCategory().getID());

                        // * Hide
                        dialog.dismiss();

                        // * Return back
                        getOwner().popFragment();

                        // * Notify listener
                        if (mListener != null)
                            mListener.onFoodDeleted(mFood.getID());
                    }
                });

                // * Cancel Listener
                dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // * Hide
                        dialog.dismiss();
                    }
                });

                // * Message
                TextView text = dialog.findViewById(R.id.text_message);
                text.setText(R.string.food_message_remove);

                dialog.show();
            }
        });
        return root;
    }

    /**
     * Resets the form to the new-dish state: blank fields, the category spinner shown, health at
     * position 1, and both boxes checked and enabled, which also resets mCurSave and mCurWebsite
     * through their listeners. The delete button is hidden. mFood is left as it is; resetFood
     * clears it.
     */
    @Override
    protected void updateDataImpl() {
        // * Clear data
        mNameEdit.setText("");
        mCategorySpinner.setVisibility(View.VISIBLE);
        mHealthSpinner.setSelection(1);

        mProteinEdit.setText("");
        mFatEdit.setText("");
        mCarbohydrateEdit.setText("");
        mEnergyEdit.setText("");

        mWaterEdit.setText("");

        mSaveBox.setChecked(true);
        mSaveBox.setEnabled(true);

        mWebsiteBox.setChecked(true);
        mWebsiteBox.setEnabled(true);

        mDeleteButton.setVisibility(View.GONE);
    }

    public void setListener(Listener _listener) {
        mListener = _listener;
    }

    /**
     * Set current editing food object
     * @param _food food
     */
    public void setFood(Food _food){
        // Requires onCreateView to have run and _food to be non-null. Editing forces saving on and
        // uploading off and locks both boxes; getHealth is used directly as the spinner position,
        // so it has to fall in 0 to 2.
        mFood = _food;

        mNameEdit.setText(mFood.getName());
        mCategorySpinner.setVisibility(View.GONE);
        mHealthSpinner.setSelection(mFood.getHealth());

        mProteinEdit.setText("" + mFood.getProtein());
        mFatEdit.setText("" + mFood.getFat());
        mCarbohydrateEdit.setText("" + mFood.getCarbohydrate());
        mEnergyEdit.setText("" + mFood.getEnergy());

        mWaterEdit.setText("" + mFood.getWater());

        mSaveBox.setChecked(true);
        mSaveBox.setEnabled(false);

        mWebsiteBox.setChecked(false);
        mWebsiteBox.setEnabled(false);

        mDeleteButton.setVisibility(View.VISIBLE);
    }

    public void resetFood() {
        // Clearing mFood first makes the next Ready press create a new Food and take its category
        // from the spinner.
        mFood = null;

        updateData();
    }

    /**
     * Category spinner adapter
     */
    public class CategorySelectAdapter extends BaseAdapter {

        /**
         * Loaded when the adapter is created; spinner positions index straight into this list.
         */
        private ArrayList<FoodCategory> mCategories = FoodCategory.getFlatCategories();

        public Object getItem(int position) {
            return mCategories.get(position);
        }

        public long getItemId(int position) {
            // The category's own ID serves as the item ID.
            return mCategories.get(position).getID();
        }

        public int getCount() {
            return mCategories.size();
        }

        /**
         * Closed spinner rows reuse convertView when one is given and use a different layout from
         * the drop-down rows below.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(
                        parent.getContext(), R.layout.start_spinner_item, null);
            }

            TextView text = convertView.findViewById(R.id.text);
            text.setText(mCategories.get(position).getName());

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(
                        parent.getContext(), R.layout.cat_spinner_dropdown_item, null);
            }

            TextView text = convertView.findViewById(R.id.text);
            text.setText(mCategories.get(position).getName());

            return convertView;
        }
    }

    /**
     * Health spinner adapter
     */
    public class HealthSelectAdapter extends BaseAdapter {

        /**
         * Positions 0 to 2 double as health values; each label comes from Food.getHealthAlias.
         */
        public Object getItem(int position) {
            return Food.getHealthAlias(getOwner(), position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            // Fixed at three health levels; setFood and updateDataImpl select positions inside
            // this range.
            return 3;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(
                        parent.getContext(), R.layout.start_spinner_item, null);
            }

            TextView text = convertView.findViewById(R.id.text);
            text.setText(Food.getHealthAlias(getOwner(), position));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(
                        parent.getContext(), R.layout.cat_spinner_dropdown_item, null);
            }

            TextView text = convertView.findViewById(R.id.text);
            text.setText(Food.getHealthAlias(getOwner(), position));

            return convertView;
        }
    }
}
