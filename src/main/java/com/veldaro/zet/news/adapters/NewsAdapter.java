/*
 * Binds news items to list rows. setData swaps the backing list and notifies observers. The count,
 * item and id all read straight from that list. getView fills a reused or newly inflated row with
 * the title, a year-and-date string and a new mark that it shows or hides.
 */
package com.veldaro.zet.news.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldaro.zet.R;
import com.veldaro.zet.news.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * News rows: title, publication date, and a mark on the items that are new.
 */
public class NewsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Starts empty, so the list shows no rows before the first setData.
     */
    private List<Item> mItems = new ArrayList<Item>();

    public NewsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the rows; null clears them.
     */
    public void setData(List<Item> items) {
        // A null argument becomes an empty list, so getCount and getItem never touch null; any
        // other list is kept as given, not copied.
        mItems = items == null ? new ArrayList<Item>() : items;
        // Without this the list view would keep drawing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's own id, not its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.list_item_news, parent, false);
        Item item = getItem(position);
        ((TextView) v.findViewById(R.id.news_item_title)).setText(item.getTitle());
        TextView date = (TextView) v.findViewById(R.id.news_item_date);
        // Shows the date with its year and no time of day.
        date.setText(DateUtils.formatDateTime(mContext, item.getPubDate().getTime(),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
        // Set both ways because a recycled row may still carry the previous item's mark; GONE also
        // frees the mark's space.
        v.findViewById(R.id.news_item_new).setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
        return v;
    }
}
