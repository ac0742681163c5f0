/*
 * Takes, picks and prepares pictures for upload. Camera results are read from a static file that
 * the last createImageFile call created. Gallery results are first copied into such a file. Both
 * paths then go through processCameraResult: a two-pass sampled decode, scaling to fit 1200 x 900,
 * rotation by the Exif orientation, and JPEG output that overwrites the same file.
 */
package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import de.tellavio.webview.TempFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Taking and picking pictures: camera intents, image files, scaling to a size and turning them upright.
 */
public class CameraHelper {
    public static final int REQUEST_CODE_CAMERA = 3001;
    public static final int REQUEST_CODE_GALLERY = 3002;

    /** the file the last camera intent of this app writes to */
    private static File lastImageFile;

    private final Activity activity;

    public interface StreamProvider {
        InputStream get() throws IOException;
    }

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    /** the picture taken lies in the last image file: scaled and turned upright there */
    public void processCameraResult(Intent data) {
        try {
            // The intent is ignored and the picture is read from lastImageFile. createImageFile
            // must therefore have run before the camera intent was launched.
            processCameraResult(lastImageFile, 1200, 900, 90);
        } catch (IOException e) {
            android.util.Log.e("CameraHelper", "camera result", e);
        }
    }

    /** the picked picture is copied to a new image file, scaled and turned upright there */
    public void processGalleryResult(Intent data) {
        try {
            // This also replaces lastImageFile, so a later camera result reads this gallery file.
            File file = createImageFile("gallery");
            // The content stream is copied to a file because the Exif reader needs a path and the
            // decode opens the source twice.
            FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(data.getData()), file);
            processCameraResult(file, 1200, 900, 90);
        } catch (IOException e) {
            android.util.Log.e("CameraHelper", "gallery result", e);
        }
    }

    public static File createImageFile(String prefix) {
        // Names follow prefix_millis.jpg in the temp folder, so two calls with the same prefix in
        // the same millisecond share a file.
        lastImageFile = new File(TempFileHelper.getTempFolder(), prefix + "_" + System.currentTimeMillis() + ".jpg");
        return lastImageFile;
    }

    public static Intent createCameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grants let the camera app write to and read the output URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent createCameraIntent(String prefix, Uri output) {
        // The prefix is not used.
        return createCameraIntent(output);
    }

    /** scales the picture in the file to fit maxWidth x maxHeight, turns it upright and writes it back */
    public static void processCameraResult(File file, int maxWidth, int maxHeight, int quality) throws IOException {
        Bitmap bitmap = decodeSampledBitmapFromStream(() -> FileUtils.openInputStream(file), maxWidth, maxHeight);
        // The orientation is read before compressToFile overwrites the file, because the rewritten
        // JPEG carries no orientation tag and the turn has to be in the pixels.
        int rotation = getImageRotation(file.getAbsolutePath());
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            // For 90 or 270 degrees, width and height swap, so a 1200 x 900 fit becomes 900 x
            // 1200.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        compressToFile(bitmap, file, quality);
    }

    public static int getImageRotation(String path) throws IOException {
        // Only the three plain rotations map to an angle, and flipped or transposed orientations
        // give 0.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** decodes the picture no larger than needed and scales it to fit reqWidth x reqHeight */
    public static Bitmap decodeSampledBitmapFromStream(StreamProvider provider, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = provider.get()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // The sample size doubles while one more halving stays at or above both requested sizes.
        // For example, 4000 x 3000 with a request of 1200 x 900 gives a size of 2 and a bitmap of
        // 2000 x 1500.
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        // A new stream is needed because the bounds pass consumed the first one.
        try (InputStream in = provider.get()) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("no picture");
        }
        // The scale is capped at 1 so small pictures are not enlarged, and the aspect ratio is
        // kept. In the example, min(1200/2000, 900/1500) = 0.6, which gives 1200 x 900.
        float scale = Math.min(1f, Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    public static void compressToFile(Bitmap bitmap, File file, int quality) throws IOException {
        // The file is overwritten in place with the JPEG at the given quality.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
