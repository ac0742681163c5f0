package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * Listing of the files stored for the app, loaded by type only
 */
public class S3ObjectListing implements Serializable {
}
