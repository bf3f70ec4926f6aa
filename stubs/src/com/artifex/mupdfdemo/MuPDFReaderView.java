/*
 * Stand-in for MuPDF's reader view: it lists the adapter's pages one under another, and tells
 * its subclass of taps and scrolling.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MuPDFReaderView extends ListView {

    public MuPDFReaderView(Context context) {
        super(context);
        setBackgroundColor(0xFF9E9E9E);
        setDividerHeight((int) (8 * context.getResources().getDisplayMetrics().density));
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTapMainDocArea();
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        onDocMotion();
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }
}
