/*
 * Stand-in for MuPDF's page adapter: one view per page of the document, a plain placeholder with
 * the page's number (there is no renderer here).
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {
    private final Context mContext;
    private final MuPDFCore mCore;

    /**
     * filePickerSupport is ignored here, while MuPDF's adapter keeps it and hands it to the page
     * views it creates.
     */
    public MuPDFPageAdapter(Context context, Object filePickerSupport, MuPDFCore core) {
        mContext = context;
        mCore = core;
    }

    @Override
    public int getCount() {
        return mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView page = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        page.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) (400 * mContext.getResources().getDisplayMetrics().density)));
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(0xFFFFFFFF);
        page.setTextColor(0xFF000000);
        page.setText(String.valueOf(position + 1));
        return page;
    }
}
