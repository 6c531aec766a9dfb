/*
 * Mutable, serializable holder for a map position together with a bearing and a tilt, kept as
 * public fields that callers may also set directly.
 */
package com.fenvera.app.compassk.geodata;

import com.google.android.gms.maps.model.LatLng;
import com.fenvera.astrox.UseAstro;

import java.io.Serializable;

public class geoPosition implements Serializable {
    public LatLng position;
    public float bearing;
    public float tilt;

    /**
     * Builds a new LatLng from the source's coordinates; a null source or a null source position
     * throws NullPointerException.
     */
    public geoPosition(geoPosition src) {
        position = new LatLng(src.position.latitude, src.position.longitude);
        bearing = src.bearing;
        tilt = src.tilt;
    }
    public geoPosition(LatLng position) {
        this.position = position;
        this.bearing = 0;
        this.tilt = 0;
    }

    public geoPosition(LatLng position, float bearing, float tilt) {
        this.position = position;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    /**
     * Replaces only the position; bearing and tilt keep their current values.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setPosition(LatLng position, float bearing, float tilt) {
        this.position = position;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    /**
     * Formatting is delegated to UseAstro.coordToString with latitude first and longitude second;
     * this throws if position is null.
     */
    public String toStringPosition() {
        return UseAstro.coordToString(position.latitude,
                position.longitude);
    }

    /**
     * Gives the class name, then the formatted position, bearing and tilt, e.g. "... :
     * position=<coords>, bearing=0.0, tilt=0.0" for an object built with the single-argument
     * constructor.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(geoPosition.class.getName())
                .append(" : ")
                .append("position=")
                .append(toStringPosition())
                .append(", bearing=")
                .append(bearing)
                .append(", tilt=")
                .append(tilt);
        return sb.toString();
    }
}
