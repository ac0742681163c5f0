package de.lorvenix.gba;

/**
 * A component screen as the main screens see it.
 */
public interface IGbaFragment {
    int getRequestedOrientation();

    String getComponentTypeMetaData();
}
