/*
 * Shows the transit lines as a checkable list and keeps the check marks in step with the line
 * selection stored through Prefs. A tap on a row toggles that line in Prefs and reports the new
 * state to the Listener, and the clear button empties the selection and reports onLinesClear.
 * While the fragment is started, a preference listener reacts to changes of the stored lines key
 * by updating the clear button and running refreshList. The class can be embedded in a layout or
 * shown as a dialog, and with a station id it lists only that station's lines.
 */
package com.veldaro.zet.map.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldaro.zet.R;
import com.veldaro.zet.map.data.line.Line;
import com.veldaro.zet.map.data.line.LineProvider;
import com.veldaro.zet.map.data.station.Station;
import com.veldaro.zet.map.data.station.StationProvider;
import com.veldaro.zet.utils.Prefs;

import java.util.List;

public class LinesFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key for the station whose lines are listed; a value of zero or below falls back to
     * all lines.
     */
    public static final String EXTRA_STATION_ID = "extra_station_id";

    /**
     * Receives show, hide and clear events; only the clear path checks it for null, so a row tap
     * needs it set.
     */
    private Listener mListener;

    /**
     * Non-null only when the fragment runs as a dialog, because onCreateDialog is the only place
     * that assigns it.
     */
    private Dialog mDialog;
    private Spinner mSpinner;
    private ListView mListview;
    private Button mClear;

    /**
     * Lines backing the adapter; list row positions are indexes into this list.
     */
    private List<Line> mLines;
    private FilterAdapter mAdapter;

    /**
     * Registered in onStart and removed in onStop, so it only fires after onActivityCreated has
     * built mAdapter and mLines; keys other than the stored lines key are ignored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mPrefsChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (Prefs.PREFERENCES_LINES.equals(key)) {
                String lines = sharedPreferences.getString(key, null);
                if (TextUtils.isEmpty(lines)) {
                    mClear.setVisibility(View.GONE);
                } else {
                    mClear.setVisibility(View.VISIBLE);
                }
                refreshList();
            }
        }
    };

    public static LinesFragment newInstance() {
        return new LinesFragment();
    }

    /**
     * The station id goes into the arguments so onActivityCreated can load that station's lines
     * and use its name as the dialog title.
     */
    public static LinesFragment newInstance(long stationId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_STATION_ID, stationId);

        LinesFragment fragment = new LinesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public LinesFragment() {
        super();
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity implementing Listener overwrites whatever setListener stored before
        // attachment.
        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        mSpinner = (Spinner) view.findViewById(R.id.filter_spinner);
        mSpinner.setOnItemSelectedListener(spinnerSelectListener);

        mListview = (ListView) view.findViewById(R.id.filter_listview);
        mListview.setOnItemClickListener(listClickListener);

        mClear = (Button) view.findViewById(R.id.filter_clear);
        mClear.setOnClickListener(this);

        // When the fragment is shown as a dialog, onCreateDialog has already run by this point, so
        // a non-null mDialog marks dialog mode and the filter_container view is hidden.
        if (mDialog != null) {
            view.findViewById(R.id.filter_container).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = super.onCreateDialog(savedInstanceState);
        mDialog.setTitle(R.string.choose_lines);
        return mDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing argument reads as 0, so newInstance() without a station lists all lines; with
        // a station id the title goes on mDialog, so that path expects dialog mode.
        Bundle args = getArguments();
        if (args != null) {
            long stationId = args.getLong(EXTRA_STATION_ID);
            if (stationId > 0) {
                Station station = StationProvider.getInstance(getActivity()).getStationById(stationId);
                mLines = station.getLines();
                mDialog.setTitle(station.getName());
            }
        }

        // Falls back to every line from LineProvider when no station narrowed the list.
        if (mLines == null) {
            mLines = LineProvider.getInstance(getActivity()).getLines();
        }

        mAdapter = new FilterAdapter(getActivity(), mLines);
        mListview.setAdapter(mAdapter);
        // Sets the initial check marks, since the preference listener only reports later changes.
        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE).
                registerOnSharedPreferenceChangeListener(mPrefsChangedListener);
    }

    @Override
    public void onStop() {
        getActivity().getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(mPrefsChangedListener);
        super.onStop();
    }

    private AdapterView.OnItemSelectedListener spinnerSelectListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is the line id from FilterAdapter.getItemId; toggleLine's result tells
            // whether the line is now selected, and the listener is asked to show or hide it to
            // match.
            boolean visible = Prefs.toggleLine(getActivity(), id);
            if (visible) {
                mListener.onLineShow(id);
            } else {
                mListener.onLineHide(id);
            }
        }
    };

    /**
     * Adapter whose item ids are line ids, so click callbacks receive the line id rather than the
     * row index.
     */
    private static class FilterAdapter extends ArrayAdapter<Line> {

        public FilterAdapter(Context context, List<Line> objects) {
            super(context, R.layout.list_item_filter, objects);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reuses the recycled row when the ListView offers one and inflates only when there is
            // none.
            if (convertView == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_filter, parent, false);
            } else {
                v = convertView;
            }
            Line item = getItem(position);
            TextView tvNumber = (TextView) v.findViewById(R.id.filter_list_item_number);
            // The line number is drawn as text on a background in the line's own color.
            tvNumber.setText(String.valueOf(item.getNum()));
            tvNumber.setBackgroundColor(item.getColor());
            TextView tvName = (TextView) v.findViewById(R.id.filter_list_item_name);
            tvName.setText(item.getName());
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_clear:
                // Empties the stored selection, then lets the listener hide every drawn line.
                Prefs.clearLines(getActivity());
                if (mListener != null) {
                    mListener.onLinesClear();
                }
                break;
        }
    }

    /**
     * Check marks come only from the stored selection. With nothing stored, every row is unchecked
     * and the clear button is hidden. Otherwise each line's row is checked exactly when its id is
     * selected. Example: stored ids [3, 7] and lines with ids 1, 3, 7 leave row 0 unchecked and
     * check rows 1 and 2.
     */
    private void refreshList() {
        // Refresh checked
        List<Long> selectedLines = Prefs.getUserSelectedLines(getActivity());
        if (selectedLines.isEmpty()) {
            mClear.setVisibility(View.GONE);
            // Uncheck all
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mListview.setItemChecked(i, false);
            }
        } else {
            mClear.setVisibility(View.VISIBLE);
            for (int i = 0; i < mLines.size(); i++) {
                Line line = mLines.get(i);
                // The row is located by id; because the id comes from mLines itself,
                // getPositionForId always finds a row.
                mListview.setItemChecked(getPositionForId(line.getId()), selectedLines.contains(line.getId()));
            }
        }
    }

    /**
     * Linear search for the first line with this id; returns -1 when none matches.
     */
    private int getPositionForId(long id) {
        for (int i = 0; i < mLines.size(); i++) {
            if (mLines.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Callbacks for selection changes; MapFragment implements them to show, hide or clear line
     * overlays.
     */
    public interface Listener {
        void onLineShow(long lineId);

        void onLineHide(long lineId);

        void onLinesClear();
    }
}
