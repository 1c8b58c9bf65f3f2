/*
 * Shows categories in a list with a filter box. Typing narrows the categories by name and, when
 * the text is not empty, adds matching offers after them, so one list mixes two row types. Clicks
 * go to an OnCategoryClicked listener as either a Category or an Offer, depending on the row. The
 * inner adapter snapshots the full category list the first time a filter is applied and filters
 * that snapshot afterwards. setData clears the snapshot so the next filter starts from the new
 * list.
 */
package ru.ellenor.caloriecounter.shop;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.TintedDrawable;
import ru.ellenor.caloriecounter.WeightApp;
import ru.ellenor.caloriecounter.shop.model.Category;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.utils.Utils;

public class CategoryView extends LinearLayout implements AdapterView.OnItemClickListener {

    private OfferService offerService = WeightApp.getInstance().getOfferService();

    private ListView listView;
    private EditText filterEditText;

    private CategoriesAdapter categoriesAdapter;
    private OnCategoryClicked onCategoryClicked;

    public CategoryView(Context context) {
        super(context);
        init();
    }

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.category_view, this);

        listView = (ListView) findViewById(R.id.listView);
        filterEditText = (EditText) findViewById(R.id.filterEditText);

        categoriesAdapter = new CategoriesAdapter();
        listView.setAdapter(categoriesAdapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.emptyView));

        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field text rather than the changed slice, so each keystroke
                // refilters from the full list.
                categoriesAdapter.applyFilter(filterEditText.getText().toString());
            }
        });
    }

    public void setData(List<Category> categories) {
        categoriesAdapter.setCategories(categories);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored until a listener has been set.
        if (onCategoryClicked != null) {
            Object obj = categoriesAdapter.getItem(position);
            // Rows after the categories hold offers, so anything that is not a Category is cast to
            // Offer.
            if (obj instanceof Category) {
                onCategoryClicked.onCategoryClicked((Category) obj);
            } else {
                onCategoryClicked.onOfferClicked((Offer) obj);
            }
        }
    }

    public void setOnCategoryClicked(OnCategoryClicked onCategoryClicked) {
        this.onCategoryClicked = onCategoryClicked;
    }

    private class CategoriesAdapter extends BaseAdapter {
        /**
         * Until setCategories is called these are empty, so getCount is zero and the list shows
         * its empty view.
         */
        private List<Category> categories = Collections.emptyList();
        private List<Offer> offers = Collections.emptyList();

        /**
         * Snapshot of the unfiltered categories; an empty snapshot means none has been taken for
         * the current data.
         */
        private List<Category> categoriesCopy = new ArrayList<Category>();
        private OffersAdapter offersAdapter = new OffersAdapter();

        public void setCategories(List<Category> categories) {
            this.categories = categories;
            // Clearing the snapshot makes the next applyFilter copy this new list.
            categoriesCopy.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return categories.size() + offers.size();
        }

        @Override
        public Object getItem(int position) {
            // Categories come first and offers follow. For example, with 3 categories and 2 offers
            // there are 5 rows, and position 4 maps to offers.get(4 - 3), the second offer.
            return position < categories.size() ? categories.get(position) : offers.get(position - categories.size());
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and onItemClick looks rows up by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case 0:
                    return getCategoryView(position, convertView, parent);
                case 1:
                    return getOfferView(position, convertView, parent);
                default:
                    throw new IllegalArgumentException("No view for type: " + getItemViewType(position));
            }
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values from getItemViewType, 0 for categories and 1 for offers, so
            // ListView recycles a row only into a row of the same type.
            return 2;
        }

        public void applyFilter(final String text) {
            // The snapshot is taken on the first call, and later calls filter it, so deleting
            // characters brings back categories that were filtered out earlier.
            if (categoriesCopy.isEmpty()) {
                categoriesCopy.addAll(categories);
            }

            // The match ignores case. With categories "Fruit" and "Nuts" and filter "fr", only
            // "Fruit" is left. An empty filter keeps every category, since every name contains the
            // empty string.
            categories = Utils.filter(categoriesCopy, new Utils.Predicate<Category>() {
                @Override
                public boolean evaluate(Category object) {
                    return isFilterMatches(object, text);
                }
            });

            if (TextUtils.isEmpty(text)) {
                offers = Collections.emptyList();
            } else {
                // The parent id of the first snapshot category goes to Offer.filterOffers with the
                // text. An empty snapshot passes an empty id instead.
                String parentId = categoriesCopy.isEmpty() ? "" : categoriesCopy.get(0).getParentId();
                offers = Offer.filterOffers(text, parentId);
            }

            // Tells the ListView the old data is no longer valid, so it redraws with the new row
            // count and row types.
            notifyDataSetInvalidated();
        }

        protected boolean isFilterMatches(Category category, String filter) {
            return category.getName().toLowerCase().contains(filter.toLowerCase());
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof Category ? 0 : 1;
        }

        public View getCategoryView(int position, View convertView, ViewGroup parent) {
            View rootView = Utils.inflateUsingConvertView(getContext(), convertView, R.layout.category_item_view);

            ((TextView) rootView.findViewById(R.id.textView)).setText(((Category) getItem(position)).getName());
            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
            // The row's icon, whether newly inflated or recycled, is tinted with the bg_detail
            // color each time the row is bound.
            imageView.setImageDrawable(TintedDrawable.getTintedDrawable(getContext(), imageView.getDrawable(), R.color.bg_detail));

            return rootView;
        }

        public View getOfferView(int position, View convertView, ViewGroup parent) {
            Offer offer = (Offer) getItem(position);

            // Offer rows reuse the row binding of OffersAdapter. The offer comes from this
            // adapter's mixed list and is passed in directly, so the data comes from the offer
            // argument, not from the position.
            return offersAdapter.getView(position, convertView, parent, offer);
        }
    }

    /**
     * Has callbacks for both categories and offers because filtered lists contain both.
     */
    public interface OnCategoryClicked {
        void onCategoryClicked(Category category);
        void onOfferClicked(Offer offer);
    }
}
