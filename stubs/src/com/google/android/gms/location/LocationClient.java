/*
 * Stand-in for Play services' LocationClient (no Play services here): it hands on to Android's
 * own LocationManager for the last known location and for updates, and reports a failed
 * connection when the device has no location service.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final LocationManager mLocationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect() {
        if (mLocationManager == null) {
            mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            return;
        }
        mConnected = true;
        // onConnected runs synchronously inside connect, whereas Play services connects in the
        // background and calls back later.
        mCallbacks.onConnected(null);
    }

    public void disconnect() {
        for (android.location.LocationListener listener : mListeners.values()) {
            mLocationManager.removeUpdates(listener);
        }
        mListeners.clear();
        if (mConnected) {
            mConnected = false;
            mCallbacks.onDisconnected();
        }
    }

    /**
     * The newest fix that any provider knows, or null.
     */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only the request's priority is used here: high accuracy picks GPS and anything else the
        // network provider, with no minimum time or distance. The request's interval is ignored,
        // unlike in Play services.
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        mLocationManager.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
        mListeners.put(listener, platformListener);
    }
}
