/*
 * Feeds a list view with timetable items grouped by category, drawing a header row wherever the
 * category changes between neighbouring items. setData flattens a Timetable into mItems and builds
 * one section name per category for fast scrolling. TimetableFilter swaps mItems for a
 * title-matched subset while keeping the full list in mOriginalItems, and getView highlights the
 * match. Row buttons carry their item id and position as tags, and onClick hands them to the
 * registered TimetableAdapterAction. mConnected, mEditMode and mShowOptions decide which rows are
 * enabled and which button shows, and each setter redraws the list.
 */
package com.veldaro.zet.timetable.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.veldaro.zet.R;
import com.veldaro.zet.timetable.data.Category;
import com.veldaro.zet.timetable.data.Item;
import com.veldaro.zet.timetable.data.Timetable;
import com.veldaro.zet.utils.CommonStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimetableAdapter extends BaseAdapter
        implements
            View.OnClickListener,
            SectionIndexer {
    public interface TimetableAdapterAction {
        /**
         * @param view
         *            list item view calling this method
         * @param position
         *            of list item
         * @param id
         *            of list item
         * @return new favorite status
         */
        boolean onFavoriteToggleRequest(View view, int position, long id);

        /**
         * @param view
         *            list item view calling this method
         * @param position
         *            of list item
         * @param id
         *            of list item
         */
        void onOptionsRequest(View view, int position, long id);
    };

    /**
     * View type codes returned by getItemViewType; TYPE_COUNT must equal the number of distinct
     * types so recycled views match their layout.
     */
    private static final int TYPE_ITEM = 0, TYPE_HEADER = 1, TYPE_COUNT = 2;

    /**
     * mItems is what the list shows; mOriginalItems holds the unfiltered snapshot once a filter
     * has run and is null until then.
     */
    private List<Item> mItems, mOriginalItems;

    private Context mContext;

    private TimetableAdapterAction mListener;

    /**
     * mConnected gates isEnabled; mEditMode shows the favourite button and hides the options
     * button; mShowOptions shows the options button outside edit mode.
     */
    private boolean mEditMode, mShowOptions, mConnected;

    private Timetable mTimetable;

    private List<Category> mCategories;

    /**
     * Category names in category order, returned by getSections; index i matches
     * mCategories.get(i).
     */
    private Object[] mSections;

    private TimetableFilter mFilter;

    private int mFocusColor;
    /**
     * Guards mOriginalItems and the copies taken from it against concurrent use by the filter's
     * background thread and setData.
     */
    private final Object mLock = new Object();

    /**
     * Case-insensitive substring filter over item titles; query lowercases the text before
     * filtering so performFiltering can compare it with lowercased titles.
     */
    public class TimetableFilter extends Filter {
        private String mQuery;

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            List<Item> originalItems;
            // Takes the unfiltered snapshot on the first run, so later queries, including an empty
            // one, filter the full list and not a previous result.
            synchronized (mLock) {
                if (mOriginalItems == null) {
                    mOriginalItems = new ArrayList<Item>(mItems);
                }
                originalItems = mOriginalItems;
            }

            // A null or empty prefix restores a copy of every original item.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Item> list;
                synchronized (mLock) {
                    list = new ArrayList<Item>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<Item> values;
                synchronized (mLock) {
                    values = new ArrayList<Item>(originalItems);
                }

                final int count = values.size();
                final ArrayList<Item> newValues = new ArrayList<Item>();

                for (int i = 0; i < count; i++) {
                    final Item value = values.get(i);
                    // Titles are lowercased with Locale.US, as in query. Example: query "BRA"
                    // becomes "bra" and matches the title "Dubrava".
                    final String valueText = value.getTitle().toLowerCase(Locale.US);

                    // Match against the whole, non-splitted value
                    if (valueText.contains(prefix)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * Runs on the UI thread and replaces mItems with the filtered list, so getCount and
         * getItem see only matches until the next filter or setData; an empty result invalidates
         * the data set instead.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // noinspection unchecked
            mItems = (List<Item>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Stores the lowercased query for getView's highlighting and starts asynchronous
         * filtering; a null query brings back every item.
         */
        public void query(String query) {
            mQuery = query;
            if (mQuery != null) {
                mQuery = mQuery.toLowerCase(Locale.US);
            }
            filter(mQuery);
        }

        public String getQuery() {
            return mQuery;
        }
    }

    /**
     * Reads the highlight colour once; getView uses it as the background of the matched title
     * text.
     */
    public TimetableAdapter(Context context) {
        this.mContext = context;
        this.mItems = new ArrayList<Item>();
        mCategories = new ArrayList<Category>();

        mFocusColor = mContext.getResources().getColor(R.color.focus);
    }

    /**
     * set data display timetable, if timetable is null data will be cleared
     */
    public void setData(Timetable data) {
        // Clears the snapshot, items and sections under the lock before rebuilding, so a null
        // timetable leaves an empty list while mTimetable keeps its previous value.
        synchronized (mLock) {
            mOriginalItems = null;
            mItems.clear();

            mSections = new Object[0];
            mCategories.clear();

            if (data != null) {
                mTimetable = data;

                if (mTimetable.getCategories() != null) {
                    mCategories.addAll(mTimetable.getCategories());
                    mSections = new Object[mCategories.size()];

                    // Section i is the name of category i, the order that getPositionForSection
                    // and getSectionForPosition search.
                    for (int i = 0; i < mCategories.size(); i++) {
                        String name = mCategories.get(i).getName();
                        mSections[i] = name;
                    }
                }

                if (mOriginalItems != null) {
                    mOriginalItems.addAll(mTimetable.flatItems());
                } else {
                    // Items arrive grouped category by category, which is what isHeader depends
                    // on.
                    mItems.addAll(mTimetable.flatItems());
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(TimetableAdapterAction listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        // Returns null past the end instead of throwing.
        return position >= mItems.size() ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's URL hash, so it stays the same across filtering and reloads, as
        // hasStableIds promises.
        return position >= mItems.size() ? -1 : getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is clickable only when its item has a URL and mConnected is true.
        Item item = getItem(position);
        final boolean timetableExists = !TextUtils.isEmpty(item.getUrl());
        return timetableExists && mConnected;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * A row starts a new section when it is first or its category differs from the row above.
     * Example: category ids 3, 3, 5 make positions 0 and 2 headers.
     */
    private boolean isHeader(int position) {
        return position == 0
                || (position > 0 && getItem(position).getCategoryId() != getItem(
                        position - 1).getCategoryId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);

        View v;
        // Inflates by view type only when nothing is recycled; getViewTypeCount makes the list
        // hand back recycled views of the same type.
        if (convertView == null) {
            switch (type) {
                case TYPE_HEADER :
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.list_item_timetable_header, parent, false);
                break;

                case TYPE_ITEM :
                default :
                    v = LayoutInflater.from(mContext).inflate(R.layout.list_item_timetable, parent,
                            false);
                break;
            }
        } else {
            v = convertView;
        }

        final Item item = getItem(position);
        final boolean isEnabled = isEnabled(position);

        switch (type) {
            case TYPE_HEADER : {
                // Header rows also show their item; the header text is hidden when the category id
                // is not found in mTimetable.
                Category c = mTimetable.getCategoryById(item.getCategoryId());
                TextView header = (TextView) v.findViewById(R.id.list_item_timetable_header_textview);
                if (c == null) {
                    header.setVisibility(View.GONE);
                } else {
                    header.setVisibility(View.VISIBLE);

                    header.setText(c.getName());
                }
            }
            break;
        }

        // The lookups below run for both view types, so the header layout must also hold the title
        // and both buttons.
        String title = item.getTitle();
        TextView titleView = (TextView) v.findViewById(R.id.timetable_item_title);

        final String query = getFilter().getQuery();

        if (!TextUtils.isEmpty(query)) {
            // Using lowercase strings for case insensitive comparison
            int idx;
            // Example: title "Dubrava" and query "bra" give idx 2 and end 5, so characters 2 to 4
            // get the focus background and white text.
            if ((idx = title.toLowerCase(Locale.US).indexOf(query)) >= 0) {
                int end = idx + query.length();
                Spannable wordtoSpan = new SpannableString(title);
                wordtoSpan.setSpan(new BackgroundColorSpan(mFocusColor), idx, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                wordtoSpan.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), idx, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(wordtoSpan);
            } else {
                titleView.setText(title);
            }
        } else {
            titleView.setText(title);
        }

        titleView.setEnabled(isEnabled);

        ImageButton favoriteButton = (ImageButton) v.findViewById(R.id.timetable_item_favorite_button);
        // Tags carry id and position for onClick, since a recycled button has no other link to the
        // row it now shows.
        favoriteButton.setTag(R.id.tag_id, Long.valueOf(item.getId()));
        favoriteButton.setTag(R.id.tag_position, Integer.valueOf(position));
        favoriteButton.setOnClickListener(this);
        favoriteButton.setFocusable(false);
        favoriteButton.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        // Favourites are stored as URLs, so the star follows the stored state.
        item.setFavorite(CommonStorage.getFavoriteTimetableUrls(mContext).contains(item.getUrl()));
        favoriteButton.setImageResource(item.isFavorite() ? R.drawable.ic_favorite
                : R.drawable.ic_favorite_outline);

        ImageButton optionsButton = (ImageButton) v.findViewById(R.id.timetable_item_options_button);
        optionsButton.setTag(R.id.tag_id, Long.valueOf(item.getId()));
        optionsButton.setTag(R.id.tag_position, Integer.valueOf(position));
        optionsButton.setOnClickListener(this);
        optionsButton.setFocusable(false);
        optionsButton.setVisibility(!mEditMode && mShowOptions ? View.VISIBLE : View.GONE);

        v.setEnabled(isEnabled);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.timetable_item_options_button : {
                int position = (Integer) v.getTag(R.id.tag_position);
                long id = (Long) v.getTag(R.id.tag_id);
                if (mListener != null) {
                    mListener.onOptionsRequest(v, position, id);
                }
            }
            break;

            case R.id.timetable_item_favorite_button : {
                int position = (Integer) v.getTag(R.id.tag_position);
                long id = (Long) v.getTag(R.id.tag_id);
                if (mListener != null) {
                    // The listener receives the row view, the button's parent, and returns the new
                    // state, which is stored on the item and shown on the button at once without
                    // redrawing the list.
                    final boolean newValue = mListener.onFavoriteToggleRequest((View) v.getParent(),
                            position, id);
                    getItem(position).setFavorite(newValue);
                    ((ImageButton) v)
                            .setImageResource(newValue ? R.drawable.ic_favorite
                                    : R.drawable.ic_favorite_outline);
                }
            }
            break;
        }
    }

    /**
     * Each setter redraws every visible row, because getView reads these flags for each row.
     */
    public void setConnected(boolean connected) {
        mConnected = connected;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean edit) {
        mEditMode = edit;
        notifyDataSetChanged();
    }

    public void showOptions(boolean show) {
        mShowOptions = show;
        notifyDataSetChanged();
    }

    /**
     * Returns the row's category id, or -1 past the end; getSectionForPosition treats -1 as
     * section 0.
     */
    public long getHeaderId(int position) {
        return position >= mItems.size() ? -1 : mItems.get(position).getCategoryId();
    }

    /**
     * Created lazily and reused, so getView's getQuery sees the last text passed to query.
     */
    public TimetableFilter getFilter() {
        if (mFilter == null) {
            mFilter = new TimetableFilter();
        }
        return mFilter;
    }

    @Override
    public int getPositionForSection(int section) {
        // Finds the category with the section's name, then the first visible row in it; returns 0
        // when no visible row belongs to it, for example after filtering.
        Object name = mSections[section];
        for (Category c : mCategories) {
            if (c.getName().equals(name)) {
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).getCategoryId() == c.getId()) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Maps a row to its category, then to the index of that category's name in mSections;
        // unknown categories fall back to section 0.
        long catId = getHeaderId(position);
        if (catId == -1) {
            return 0;
        } else {
            Category category = mTimetable.getCategoryById(catId);
            if (category != null) {
                String sectionStr = category.getName();
                for (int i = 0; i < mSections.length; i++) {
                    if (mSections[i].equals(sectionStr)) {
                        return i;
                    }
                }
            }
            return 0;
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }
}
