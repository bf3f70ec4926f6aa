/*
 * Shows a PDF from a file path in a MuPDF reader view inside a FrameLayout. newInstance stores the
 * path in the arguments, and onActivityCreated, which runs after onCreateView has found the
 * container, passes a non-empty path to showFile. showFile builds a new MuPDFCore and reader,
 * swaps the reader into the container and then releases the previous core; onDestroy releases the
 * current one. A screen view is sent to analytics on each start.
 */
package com.veldaro.zet.pdf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldaro.zet.App;
import com.veldaro.zet.R;

import java.io.File;

public class PdfFragment extends Fragment {
    public static final String EXTRA_FILENAME = "extra_filename";

    private String mFilename;
    private MuPDFCore mCore;

    private FrameLayout mContainer;

    public static PdfFragment newInstance(String filename) {
        Bundle args = new Bundle();
        args.putString(EXTRA_FILENAME, filename);
        PdfFragment f = new PdfFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.container, container, false);
        mContainer = (FrameLayout) v.findViewById(R.id.container);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String filename = args.getString(EXTRA_FILENAME);
            // A missing or empty path leaves the container empty.
            if (!TextUtils.isEmpty(filename)) showFile(filename);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        Tracker t = ((App) getActivity().getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("PDF");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        // mCore stays null when no file was ever opened.
        if (mCore != null) {
            mCore.onDestroy();
        }
        super.onDestroy();
    }

    public void showFile(String filename) {
        mFilename = filename;
        File file = new File(mFilename);
        // A file that is missing or unreadable is skipped without notice, and any document already
        // shown stays on screen.
        if (!file.exists() || !file.canRead()) return;
        try {
            // If the MuPDFCore constructor throws, mCore is never reassigned and keeps the old
            // document, which therefore is not released.
            MuPDFCore previousCore = mCore;
            mCore = new MuPDFCore(getActivity(), mFilename);
            // The empty overrides make taps and motion on the page trigger nothing in this
            // fragment.
            MuPDFReaderView docView = new MuPDFReaderView(getActivity()) {
                @Override
                protected void onTapMainDocArea() {
                }

                @Override
                protected void onDocMotion() {
                }
            };
            docView.setAdapter(new MuPDFPageAdapter(getActivity(), null, mCore));

            // Clears any earlier reader and its document so repeated calls show only one.
            mContainer.removeAllViews();
            if (previousCore != null) {
                previousCore.onDestroy();
            }
            mContainer.addView(docView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        catch (Exception e) {
        }
    }

}
