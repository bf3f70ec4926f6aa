/*
 * Draws one transit line on a Google map as a polyline plus a flat circular marker for each
 * station, and builds a shared info view for those markers. The constructor adds everything to the
 * map at once; show and hide only toggle visibility afterwards. The marker-to-station map is the
 * ownership test used by getInfoContents and onInfoWindowClick, which return null or false for
 * other markers. getInfoContents records the selected marker, which updateDistance and
 * setUserLocation then use to fill the distance line of the reused info view.
 */
package com.veldaro.zet.map.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.veldaro.zet.R;
import com.veldaro.zet.map.data.line.Line;
import com.veldaro.zet.map.data.station.Station;
import com.veldaro.zet.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineOverlay extends GoogleMapOverlay {

    /**
     * Map which holds overlays' markers and their associated stations.
     */
    private Map<Marker, Station> mMarkers;

    /**
     * Single polyline through all stations in the order Line.getStations returns them; it is
     * created once in the constructor.
     */
    private Polyline mLine;
    private Context mContext;
    private Listener mListener;

    /**
     * Reference to the latest selected marker.
     */
    private Marker mSelectedMarker;
    /**
     * Reference to the info view that is inflated in {@link LineOverlay#getInfoContents(Marker)}
     */
    private View mInfoView;
    /**
     * Reference to the user's location.
     */
    private Location mUserLocation;

    /**
     * One icon bitmap is built and shared by every station marker, and the points list gathers the
     * same positions in order for the polyline.
     */
    public LineOverlay(Context context, GoogleMap googleMap, Line line, Listener listener) {
        mContext = context;
        mListener = listener;
        mMarkers = new HashMap<>();
        BitmapDescriptor icon = createIcon(line.getColor());
        List<LatLng> points = new ArrayList<>();
        for (Station station : line.getStations()) {
            LatLng point = station.getLatLng();
            points.add(point);
            // Anchor 0.5,0.5 centres the circle on the station and flat keeps it aligned with the
            // map; markers start visible, so the overlay is shown as soon as it is built.
            Marker marker = googleMap.addMarker(
                new MarkerOptions()
                    .position(point)
                    .title(station.getName())
                    .icon(icon)
                    .anchor(0.5f, 0.5f)
                    .visible(true)
                    .flat(true));
            mMarkers.put(marker, station);
        }
        mLine = googleMap.addPolyline(
            new PolylineOptions()
                .addAll(points)
                .color(line.getColor())
                .width(16.0f));
    }

    public void show() {
        for(Marker marker : mMarkers.keySet()) {
            marker.setVisible(true);
        }
        mLine.setVisible(true);
    }

    public void hide() {
        for(Marker marker : mMarkers.keySet()) {
            marker.setVisible(false);
        }
        mLine.setVisible(false);
    }

    /**
     * Create circular icon of given color and draw it on Canvas.
     * @param color The color of icon.
     * @return The BitmapDescriptor icon.
     */
    private BitmapDescriptor createIcon(int color) {
        // Worked example: at density 2.0 the bitmap is 32 by 32 px with radius 16, so the filled
        // circle touches the bitmap edges. The stroke is 4 raw pixels wide and centred on radius
        // 14, so it spans 12 to 16 and stays inside the bitmap. Black at alpha 96 of 255 gives a
        // translucent dark rim.
        Resources res = mContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int sizeDp = 16;
        int sizePx = (int) (sizeDp * dm.density);
        int radius = sizePx / 2;
        int strokeSizePx = 4;
        int strokeRadius = strokeSizePx / 2;
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAlpha(96);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeSizePx);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(radius, radius, radius, fillPaint);
        canvas.drawCircle(radius, radius, radius - strokeRadius, strokePaint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null lets the map draw its default window frame and then ask getInfoContents for the
        // inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Only markers created by this overlay are handled; any other marker gets null, so another
        // overlay or the default contents can supply it.
        if(mMarkers.containsKey(marker)) {
            // The view is inflated once and refilled for each marker, so everything it showed for
            // the previous marker is overwritten below.
            if(mInfoView==null) {
                mInfoView = LayoutInflater.from(mContext).inflate(R.layout.map_info_content, null);
            }
            // Must be set before updateDistance, which measures from the selected marker.
            mSelectedMarker = marker;
            TextView textTitle = (TextView) mInfoView.findViewById(R.id.map_info_title);
            textTitle.setText(marker.getTitle());
            updateDistance();
            Station station = mMarkers.get(marker);
            float density = mContext.getResources().getDisplayMetrics().density;
            // bubble size
            int bubbleDimen = (int) (24 * density);
            // bubble spacing
            int bubbleSpacing = (int) (4 * density);
            LinearLayout container = (LinearLayout) mInfoView.findViewById(R.id.map_info_container);
            // Clears bubbles left from the previous marker before this station's lines are added.
            container.removeAllViews();
            // Sizes are scaled by screen density: at density 2.0 each bubble is 48 px square, with
            // 8 px top, right and bottom margins. One params object is shared by all bubbles.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bubbleDimen, bubbleDimen);
            params.setMargins(0, bubbleSpacing, bubbleSpacing, bubbleSpacing);
            // for each line that passes through station create text view with it's number
            for (Line line : station.getLines()) {
                TextView bubble = new TextView(mContext);
                bubble.setText(String.valueOf(line.getNum()));
                bubble.setBackgroundColor(line.getColor());
                bubble.setTextSize(12f);
                bubble.setTypeface(Typeface.DEFAULT_BOLD);
                bubble.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                bubble.setTextColor(Color.WHITE);
                container.addView(bubble, params);
            }
            return mInfoView;
        }
        return null;
    }

    @Override
    public boolean onInfoWindowClick(Marker marker) {
        // Returns true for its own markers even when there is no listener, so the caller can stop
        // asking other overlays.
        if(mMarkers.containsKey(marker)) {
            if(mListener!=null) {
                mListener.onInfoWindowClicked(marker, mMarkers.get(marker));
            }
            return true;
        }
        return false;
    }

    /**
     * Can be called at any time; if the info view exists, its distance text is refreshed against
     * the last selected marker.
     */
    public void setUserLocation(Location userLocation) {
        mUserLocation = userLocation;
        updateDistance();
    }

    private void updateDistance() {
        // Does nothing until getInfoContents has inflated the view. The distance line is hidden
        // when either the user location or the selected marker is missing. Otherwise it shows the
        // straight-line distance in metres from Location.distanceBetween, formatted by Utils.
        if(mInfoView!=null) {
            TextView textDistance = (TextView) mInfoView.findViewById(R.id.map_info_distance);
            if (textDistance != null) {
                if (mUserLocation != null && mSelectedMarker != null) {
                    float[] results = new float[1];
                    Location.distanceBetween(
                        mSelectedMarker.getPosition().latitude,
                        mSelectedMarker.getPosition().longitude,
                        mUserLocation.getLatitude(),
                        mUserLocation.getLongitude(),
                        results);
                    textDistance.setVisibility(View.VISIBLE);
                    textDistance.setText(Utils.getDistanceFormatted(mContext, results[0]));
                } else {
                    textDistance.setVisibility(View.GONE);
                }
            }
        }
    }

}
