// Stand-in for CropImageActivity of Android Image Cropper (com.theartofdev.edmodo:android-image-cropper),
// which the package registry does not serve. Written from this app's use: it shows no crop UI; it scales the
// source image down to fit the requested size (aspect ratio kept, no upscaling), writes it as JPEG into the
// cache directory and returns that file's Uri for CropImage.getActivityResult.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        try {
            Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE_URI);
            if (source == null) {
                throw new FileNotFoundException("no source image");
            }
            int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
            int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
            int quality = intent.getIntExtra(CropImage.EXTRA_OUTPUT_QUALITY, 90);

            Bitmap bitmap = scaleToFit(decode(source), requestedWidth, requestedHeight);

            File output = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(output)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw new IOException("could not write " + output);
                }
            }

            Intent result = new Intent();
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(output));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            Log.e("CropImageActivity", "image could not be processed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new FileNotFoundException("cannot open " + source);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }
            return bitmap;
        }
    }

    /**
     * Scales down so that the image fits into requestedWidth x requestedHeight; a size of 0
     * leaves that side unconstrained. Never scales up.
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int requestedWidth, int requestedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = 1f;
        if (requestedWidth > 0) {
            scale = Math.min(scale, (float) requestedWidth / width);
        }
        if (requestedHeight > 0) {
            scale = Math.min(scale, (float) requestedHeight / height);
        }
        if (scale >= 1f) {
            return bitmap;
        }
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
