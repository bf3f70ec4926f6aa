/*
 * Hosts a Google map and a drawer layout holding an embedded LinesFragment, and draws each
 * selected transit line as a LineOverlay stored in the overlays map. Line selections arrive
 * through the LinesFragment.Listener callbacks, and a tap on a station info window opens a
 * LinesFragment dialog for that station. User location from a LocationClient is pushed to every
 * overlay. The map can only be obtained once it is ready, so setUpMapIfNeeded runs from both
 * onActivityCreated and onResume, and setUpMap runs once for the first non-null map. Map type and
 * traffic follow the default shared preferences, which are re-read on start and whenever they
 * change.
 */
package com.veldaro.zet.map.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.veldaro.zet.App;
import com.veldaro.zet.R;
import com.veldaro.zet.map.data.line.Line;
import com.veldaro.zet.map.data.line.LineProvider;
import com.veldaro.zet.map.data.station.Station;
import com.veldaro.zet.map.data.station.StationProvider;
import com.veldaro.zet.map.overlays.GoogleMapOverlay;
import com.veldaro.zet.map.overlays.LineOverlay;
import com.veldaro.zet.map.overlays.NearestStationsOverlay;
import com.veldaro.zet.utils.ErrorHelper;
import com.veldaro.zet.utils.Prefs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment implements
        LinesFragment.Listener,
        GoogleMapOverlay.Listener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Request code handed to startResolutionForResult when the Play services connection fails with
     * a resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 1;

    private StationProvider mStationProvider;

    private SupportMapFragment mFragmentMap;
    private LinesFragment mFragmentFilter;
    private DrawerLayout mDrawer;

    private GoogleMap mMap;
    /**
     * One overlay per line that has ever been shown; entries are hidden but never removed, and
     * insertion order decides which overlay answers info-window requests first.
     */
    private Map<Line, LineOverlay> overlays;
    /**
     * Latest known user location; null until the client delivers one, and the nearest stations
     * action waits on it.
     */
    private Location mLocation;
    private LocationClient mLocationClient;

    /**
     * Created lazily on the first nearest stations request that has a location.
     */
    private NearestStationsOverlay mNearestStationOverlay;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public MapFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStationProvider = StationProvider.getInstance(getActivity());
        overlays = new LinkedHashMap<Line, LineOverlay>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        mDrawer = (DrawerLayout) v.findViewById(R.id.map_drawer);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragments are added on the first creation; a re-created activity restores them.
        // The GoogleMap may not exist yet, so setUpMapIfNeeded is called again in onResume.
        if (savedInstanceState == null) {
            mFragmentMap = SupportMapFragment.newInstance();
            mFragmentFilter = LinesFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map_map, mFragmentMap)
                    .add(R.id.map_filter, mFragmentFilter)
                    .commit();
        } else {
            mFragmentMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_map);
            mFragmentFilter = (LinesFragment) getChildFragmentManager().findFragmentById(R.id.map_filter);
        }
        // Set on every creation because a restored child fragment is a new instance without the
        // listener reference.
        mFragmentFilter.setListener(this);

        // This fragment handles both connection callbacks and failures; the client connects in
        // onStart and disconnects in onStop.
        mLocationClient = new LocationClient(getActivity(), this, this);

        setUpMapIfNeeded();
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preferences may have changed while the listener was unregistered, so they are re-applied
        // before listening again; before the map exists this call does nothing.
        mLocationClient.connect();
        mapPreferencesChanged();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(mOnPrefsChangeListener);
        // Records a screen view for the map with the app's analytics tracker.
        Tracker t = ((App) getActivity().getApplication()).getTracker();
        t.setScreenName("Map");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(mOnPrefsChangeListener);
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_map_filter:
                // Toggles the end-edge drawer of the map layout.
                if (mDrawer.isDrawerOpen(Gravity.END)) {
                    mDrawer.closeDrawer(Gravity.END);
                } else {
                    mDrawer.openDrawer(Gravity.END);
                }
                handled = true;
                break;
            case R.id.menu_map_closest_stations:
                // The action needs a location; until one arrives it only shows a toast and leaves
                // the icon unchanged.
                if (mLocation == null) {
                    Toast.makeText(getActivity(), R.string.waiting_for_location, Toast.LENGTH_SHORT).show();
                } else {
                    if (mNearestStationOverlay == null) {
                        mNearestStationOverlay = new NearestStationsOverlay(getActivity(), this, mMap);
                    }
                    // The icon mirrors the overlay's visibility; on show the current location is
                    // passed in right away, and later fixes arrive through notifyOverlays.
                    if (mNearestStationOverlay.isVisible()) {
                        mNearestStationOverlay.hide();
                        item.setIcon(R.drawable.ic_action_nearest_off);
                    } else {
                        mNearestStationOverlay.show();
                        mNearestStationOverlay.setLocation(mLocation);
                        item.setIcon(R.drawable.ic_action_nearest_on);
                        Tracker t = ((App) getActivity().getApplication()).getTracker();
                        t.send(new HitBuilders.EventBuilder("map", "nearest stations").build());
                    }
                }
                handled = true;
                break;
            default:
                // Menu items not handled here go to the base class.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * getMap returns null while the map is not ready, so this retries on each call until a map is
     * obtained and then sets it up only once.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = mFragmentMap.getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        mapPreferencesChanged();

        // A bounds camera update needs a map that has a size, so camera setup waits for a layout
        // pass in which this fragment's view has non-zero width and height.
        final View mapView = mFragmentMap.getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            // The fragment's view may be gone by the time a layout pass fires.
                            if (getView() == null) {
                                return;
                            }
                            int width = getView().getWidth();
                            int height = getView().getHeight();
                            if (width != 0 && height != 0) {
                                mMap.setMyLocationEnabled(true);
                                // Runs once: the listener removes itself, using the older method
                                // name below API 16.
                                if (Build.VERSION.SDK_INT < 16) {
                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                // Frames all stations with 50 pixels of padding.
                                final LatLngBounds stationBounds = mStationProvider.getLatLngBounds();
                                mMap.moveCamera(
                                        CameraUpdateFactory.newLatLngBounds(stationBounds, 50));
                                // After two seconds, if the map's location layer knows the user's
                                // position and it lies inside the station bounds, the camera zooms
                                // to level 15 around it; a position outside the bounds keeps the
                                // station overview.
                                Handler mapHandler = new Handler();
                                mapHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Location location = mMap.getMyLocation();
                                        if (location != null) {
                                            LatLng latLng = new LatLng(location.getLatitude(),
                                                    location.getLongitude());
                                            if (stationBounds.contains(latLng)) {
                                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                                        latLng, 15.0f));
                                            }
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    });
        }
        LineProvider lineProvider = LineProvider.getInstance(getActivity());
        List<Long> selectedLines = Prefs.getUserSelectedLines(getActivity());
        // No lines chosen yet: ask the user to pick some
        if (selectedLines.isEmpty()) {
            LinesFragment f = LinesFragment.newInstance();
            f.setListener(this);
            f.show(getChildFragmentManager(), null);
        } else {
            // Ids without a matching line give null, which showLine ignores.
            for (Long id : selectedLines) {
                showLine(lineProvider.getLineById(id));
            }
        }

        // Each overlay is asked in insertion order and the first non-null view wins; when every
        // overlay returns null the map uses its default rendering.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View infoWindow = null;
                for (LineOverlay overlay : overlays.values()) {
                    infoWindow = overlay.getInfoWindow(marker);
                    if (infoWindow != null) {
                        break;
                    }
                }
                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View infoContents = null;
                for (LineOverlay overlay : overlays.values()) {
                    infoContents = overlay.getInfoContents(marker);
                    if (infoContents != null) {
                        break;
                    }
                }
                return infoContents;
            }
        });

        // The nearest stations overlay gets the first chance; after that, line overlays are tried
        // until one reports that it handled the click.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (mNearestStationOverlay != null && mNearestStationOverlay.onInfoWindowClick(marker)) {
                    return;
                }
                for (LineOverlay overlay : overlays.values()) {
                    if (overlay.onInfoWindowClick(marker)) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * An existing overlay is shown again rather than rebuilt, while a new line gets a new overlay
     * that is stored for reuse. Either way the overlay receives the current location when one is
     * known. A null line, for example from an unknown id, does nothing.
     */
    public void showLine(Line line) {
        if (line != null) {
            if (overlays.containsKey(line)) {
                LineOverlay overlay = overlays.get(line);
                overlay.show();
                if (mLocation != null) {
                    overlay.setUserLocation(mLocation);
                }
            } else {
                LineOverlay overlay = new LineOverlay(getActivity(), mMap, line, this);
                overlays.put(line, overlay);
                if (mLocation != null) {
                    overlay.setUserLocation(mLocation);
                }
            }
        }
    }

    /**
     * Lines that were never shown have no overlay and are skipped.
     */
    public void hideLine(Line line) {
        if (overlays.containsKey(line)) {
            LineOverlay overlay = overlays.get(line);
            overlay.hide();
        }
    }

    /**
     * Hides every overlay but keeps each one in the map so showLine can reuse it.
     */
    public void clearLines() {
        for (LineOverlay overlay : overlays.values()) {
            overlay.hide();
        }
    }

    @Override
    public void onLineShow(long lineId) {
        // Resolves the id through LineProvider; showLine drops a null result.
        showLine(LineProvider.getInstance(getActivity()).getLineById(lineId));
    }

    @Override
    public void onLineHide(long lineId) {
        hideLine(LineProvider.getInstance(getActivity()).getLineById(lineId));
    }

    @Override
    public void onLinesClear() {
        clearLines();
    }

    /**
     * Opens a LinesFragment dialog limited to the tapped station's lines, which reports back to
     * this fragment.
     */
    @Override
    public void onInfoWindowClicked(Marker marker, Station station) {
        LinesFragment f = LinesFragment.newInstance(station.getId());
        f.setListener(this);
        f.show(getChildFragmentManager(), null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // With a resolution, Play services starts its own resolution activity; otherwise the
        // numeric error code is shown as a toast through ErrorHelper.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            ErrorHelper.handleErrorWithToast(String.valueOf(result.getErrorCode()), getActivity());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Uses a balanced accuracy request. The last known location is stored at once and may be
        // null, but overlays only receive a location on the next update or when a line is shown.
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        mLocation = mLocationClient.getLastLocation();
        mLocationClient.requestLocationUpdates(request, this);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update replaces mLocation and is forwarded to the nearest stations overlay if it
        // exists, and to every line overlay, hidden ones included.
        mLocation = location;
        notifyOverlays();
    }

    private void notifyOverlays() {
        if (mNearestStationOverlay != null) {
            mNearestStationOverlay.setLocation(mLocation);
        }
        for (LineOverlay overlay : overlays.values()) {
            if (overlay != null) {
                overlay.setUserLocation(mLocation);
            }
        }
    }

    /**
     * Maps the stored map type string onto a GoogleMap type, with any unrecognised value giving
     * the normal map; traffic defaults to a resource boolean. Nothing happens until mMap exists.
     */
    private void mapPreferencesChanged() {
        if (mMap != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String mapType = prefs.getString(getString(R.string.key_map_type),
                    getString(R.string.pref_default_map_type));
            if (getString(R.string.key_map_type_satellite).equals(mapType)) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (getString(R.string.key_map_type_hybrid).equals(mapType)) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (getString(R.string.key_map_type_terrain).equals(mapType)) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            boolean traffic = prefs.getBoolean(getString(R.string.key_map_traffic),
                    getResources().getBoolean(R.bool.pref_default_map_traffic));
            mMap.setTrafficEnabled(traffic);
        }
    }

    /**
     * Reacts only to the map type and traffic keys, applying both settings again for either
     * change.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnPrefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (getString(R.string.key_map_type).equals(key) ||
                    getString(R.string.key_map_traffic).equals(key)) {
                mapPreferencesChanged();
            }
        }
    };
}
