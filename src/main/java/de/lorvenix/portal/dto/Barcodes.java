package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * The barcodes of the app, loaded by type only
 */
public class Barcodes implements Serializable {
}
