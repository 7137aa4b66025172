/*
 * Mapbox marker options that build a PinMarker carrying a map point, a pin index and a label
 * character. The public constructor places the marker at the point's coordinates and renders its
 * icon from the point, the label and the index. The Parcel form holds only the position, snippet,
 * icon id, icon bitmap and title, read back in the order writeToParcel writes them. A restored
 * instance therefore has a null map point and map, and a zero index and label.
 */
package com.zenlatia.portal.commons;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcel;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import unnamed.AppUtils;
import unnamed.MapPoint;
import unnamed.PinMarker;

public class PinMarkerOptions extends BaseMarkerOptions {

    MapboxMap mapboxMap;
    MapPoint markerData;
    private char pinLabel;
    private int pinIndex;

    @Override
    public Marker getMarker() {
        // Delegates to createMarker, so each call builds a new PinMarker.
        return createMarker();
    }

    @Override
    public BaseMarkerOptions getThis() {
        return getSelf();
    }

    public PinMarkerOptions(MapPoint markerData, int pinIndex, char pinLabel, Activity activity, MapboxMap mapboxMap){
        this.markerData = markerData;
        this.mapboxMap = mapboxMap;
        this.pinIndex = pinIndex;
        this.pinLabel = pinLabel;
        this.position(new LatLng(this.markerData.getLatitude(), this.markerData.getLongitude()));
        // The bitmap is drawn by AppUtils from the point, label and index, then wrapped as an icon
        // through the activity's IconFactory.
        this.icon(IconFactory.getInstance(activity).fromBitmap(AppUtils.createMarkerBitmap(activity, markerData, pinLabel, pinIndex)));
    }

    private PinMarkerOptions(Parcel in) {
        this.position((LatLng) in.readParcelable(LatLng.class.getClassLoader()));
        this.snippet(in.readString());
        // Reads the icon id and then its bitmap, the order writeToParcel writes them, and rebuilds
        // the icon with IconFactory.recreate.
        this.icon(IconFactory.recreate(in.readString(), (Bitmap) in.readParcelable(Bitmap.class.getClassLoader())));
        this.title(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PinMarker createMarker() {
        // Hands this options object to PinMarker together with the stored point, label, index and
        // map.
        return new PinMarker(this, this.markerData, this.pinLabel, this.pinIndex, this.mapboxMap);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.position, flags);
        dest.writeString(this.snippet);

        dest.writeString(this.icon.getId());
        dest.writeParcelable(this.icon.getBitmap(), flags);
        dest.writeString(this.title);
    }

    public static final Creator<PinMarkerOptions> CREATOR = new Creator<PinMarkerOptions>() {
        @Override
        public PinMarkerOptions createFromParcel(Parcel in) {
            return new PinMarkerOptions(in);
        }

        @Override
        public PinMarkerOptions[] newArray(int size) {
            return new PinMarkerOptions[size];
        }
    };

    /**
     * Returns this typed as PinMarkerOptions; getThis uses it for the builder chaining of the base
     * options class.
     */
    public PinMarkerOptions getSelf() {
        return this;
    }
}
