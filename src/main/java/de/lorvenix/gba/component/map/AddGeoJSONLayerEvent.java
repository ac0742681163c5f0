/*
 * Carries one prebuilt GeoJsonLayer as an event object; the constructor sets it, and afterwards it
 * is only read.
 */
package de.lorvenix.gba.component.map;

import com.google.maps.android.data.geojson.GeoJsonLayer;

public class AddGeoJSONLayerEvent {
    private GeoJsonLayer geoJsonLayer;

    public GeoJsonLayer getGeoJsonLayer() {
        return geoJsonLayer;
    }

    public AddGeoJSONLayerEvent(GeoJsonLayer geoJsonLayer) {
        this.geoJsonLayer = geoJsonLayer;
    }
}
