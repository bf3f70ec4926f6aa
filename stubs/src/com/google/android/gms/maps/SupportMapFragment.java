/*
 * Stand-in for the Maps API's SupportMapFragment: a plain view in place of Google's renderer, and
 * a GoogleMap stand-in once that view exists (null before, as the real one answers).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFE8EAD3);
        return view;
    }

    public GoogleMap getMap() {
        if (mMap == null && getView() != null) {
            mMap = new GoogleMap(getActivity());
        }
        return mMap;
    }
}
