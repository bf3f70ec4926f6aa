package com.veldaro.zet.news.adapters;

import android.content.Context;

/**
 * Rows of the new-news card: the same rows as the news list, at most two of them; the card's
 * footer counts the rest.
 */
public class NewsNewAdapter extends NewsAdapter {
    private static final int MAX_ITEMS = 2;

    public NewsNewAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return Math.min(MAX_ITEMS, super.getCount());
    }
}
