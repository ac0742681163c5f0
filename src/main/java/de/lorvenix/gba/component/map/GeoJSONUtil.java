/*
 * Parses a GeoJSON string into a GeoJsonLayer bound to the given map and styles each feature from
 * its properties "stroke", "stroke-width", "fill", "fill-opacity", "marker-symbol" and
 * "marker-text". For each feature, createLayer parses the stroke color and width once, falling
 * back to defaults, then dispatches on the geometry type to a static render helper. Only Point,
 * LineString and Polygon features get styles here. The layer is returned without being added to
 * the map.
 */
package de.lorvenix.gba.component.map;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonLineStringStyle;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import de.lorvenix.R;

import org.json.JSONObject;

/**
 * Hilfsklasse, um GeoJSON als {@link GeoJsonLayer} für die {@link GoogleMap} zu erzeugen und die einzelnen
 * {@link GeoJsonFeature} anhand ihrer Properties zu stylen.
 */
public class
GeoJSONUtil {

    /**
     * The map is used only to construct the layer in createLayer.
     */
    private GoogleMap googleMap;

    public GeoJSONUtil(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    /**
     * Erzeugt den Layer aus dem GeoJSON-String und setzt die Styles der Features.
     */
    public GeoJsonLayer createLayer(String geo) throws Exception {
        // Malformed JSON throws a JSONException here, which reaches the caller through throws
        // Exception.
        JSONObject jsonObject = new JSONObject(geo);
        GeoJsonLayer layer = new GeoJsonLayer(googleMap, jsonObject);

        Iterable<GeoJsonFeature> features = layer.getFeatures();
        features.forEach(feature -> {
            if (feature.getGeometry() == null) {
                return; // GeoJSON allows features without geometry: nothing to style
            }
            // The geometry type is the GeoJSON type name, such as "Point" or "MultiPolygon".
            String type = feature.getGeometry().getGeometryType();
            String strokeWidth = feature.getProperty("stroke-width");
            String fill = feature.getProperty("fill");
            String stroke = feature.getProperty("stroke");
            String fillOpacity = feature.getProperty("fill-opacity");
            // A missing or invalid stroke makes parseColor throw, which is swallowed below, so
            // black remains. For example, "#ff0000" gives red, while a null value keeps black.
            int iStroke = Color.BLACK;
            // A null or non-numeric "stroke-width" makes parseFloat throw, which is also
            // swallowed, so the width stays 10.
            float iStrokeWidth = 10f; // the map's default width

            try {
                iStroke = Color.parseColor(stroke);
            } catch (Throwable t) {
            }
            try {
                iStrokeWidth = Float.parseFloat(strokeWidth);
            } catch (Throwable t) {
            }

            // Lines and polygons receive the already parsed stroke values, while points read their
            // own properties instead.
            switch (type) {
                case "Point":
                    renderPoint(feature);
                    break;
                case "LineString":
                    renderLineString(feature, iStroke, iStrokeWidth);
                    break;
                case "Polygon":
                    renderPolygon(feature, iStroke, iStrokeWidth, fill, fillOpacity);
                    break;
                // Other types, such as MultiPoint, MultiLineString, MultiPolygon or
                // GeometryCollection, keep the layer's default styles.
                default:
            }
        });
        return layer;
    }

    /**
     * A line style sets only color and width, both taken from the values already resolved in
     * createLayer.
     */
    private static void renderLineString(GeoJsonFeature feature, int stroke, float width) {
        GeoJsonLineStringStyle geoJsonLineStringStyle = new GeoJsonLineStringStyle();
        geoJsonLineStringStyle.setColor(stroke);
        geoJsonLineStringStyle.setLineStringWidth(width);
        feature.setLineStringStyle(geoJsonLineStringStyle);
    }

    private static void renderPolygon(GeoJsonFeature feature, int stroke, float width, String fill,
                                      String fillOpacity) {
        // The stroke is always applied, while the fill is applied only when it parses.
        GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();
        polygonStyle.setStrokeColor(stroke);
        polygonStyle.setStrokeWidth(width);
        // With no "fill" property, the polygon gets a stroke only, and the fill stays at the
        // style's default.
        if (fill == null) {
            feature.setPolygonStyle(polygonStyle);
        } else {
            try {
                int fillColor = Color.parseColor(fill);
                // "fill-opacity" replaces the fill's alpha channel. For example, fill "#00ff00"
                // with opacity "0.5" gives 0.5 × 255 = 127.5, cut to 127, which is argb(127, 0,
                // 255, 0). Without an opacity, a "#RRGGBB" fill stays fully opaque.
                if (fillOpacity != null) {
                    int r = Color.red(fillColor);
                    int g = Color.green(fillColor);
                    int b = Color.blue(fillColor);
                    fillColor = Color.argb((int) (Float.parseFloat(fillOpacity) * 255), r, g, b);
                }

                polygonStyle.setFillColor(fillColor);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            feature.setPolygonStyle(polygonStyle);
        }
    }

    /**
     * Known "marker-symbol" names select the matching pin drawable. A missing or unknown name
     * keeps the default marker icon.
     */
    private static void renderPoint(GeoJsonFeature feature) {
        GeoJsonPointStyle geoJsonPointStyle = new GeoJsonPointStyle();
        String markerSymbol = feature.getProperty("marker-symbol");
        if (markerSymbol != null) {
            switch (markerSymbol) {
                case "white":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinwhite));
                    break;
                case "magenta":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinmagenta));
                    break;
                case "violet":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinviolet));
                    break;
                case "purple":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinpurple));
                    break;
                case "mediumblue":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinmediumblue));
                    break;
                case "darkblue":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pindarkblue));
                    break;
                case "blue":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinblue));
                    break;
                case "lightblue":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinlightblue));
                    break;
                case "mediumred":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinmediumred));
                    break;
                case "red":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinred));
                    break;
                case "darkred":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pindarkred));
                    break;
                case "lightgrey":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinlightgrey));
                    break;
                case "darkgrey":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pindarkgrey));
                    break;
                case "mediumgreen":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinmediumgreen));
                    break;
                case "lightgreen":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinlightgreen));
                    break;
                case "turquoise":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinturquoise));
                    break;
                case "petrol":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinpetrol));
                    break;
                case "darkgreen":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pindarkgreen));
                    break;
                case "olive":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinolive));
                    break;
                case "darkorange":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pindarkorange));
                    break;
                case "orange":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinorange));
                    break;
                case "lightorange":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinlightorange));
                    break;
                case "yellow":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinyellow));
                    break;
                case "lightyellow":
                    geoJsonPointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinlightyellow));
                    break;
                default:/* ignorieren, was nicht bekannt ist */
            }

        }
        // "marker-text" becomes the marker's title and is null when the property is absent.
        geoJsonPointStyle.setTitle(feature.getProperty("marker-text"));
        feature.setPointStyle(geoJsonPointStyle);
    }
}
