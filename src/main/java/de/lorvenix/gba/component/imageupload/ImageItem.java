package de.lorvenix.gba.component.imageupload;

import android.net.Uri;

import java.io.File;

/**
 * An image of the upload slider, either at a uri or in a local file
 */
public class ImageItem {
    private Uri uri;
    private File localImageFile;

    public ImageItem(Uri uri, File localImageFile) {
        this.uri = uri;
        this.localImageFile = localImageFile;
    }

    public Uri getUri() {
        return uri;
    }

    public File getLocalImageFile() {
        return localImageFile;
    }
}
