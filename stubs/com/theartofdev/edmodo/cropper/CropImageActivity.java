/*
 * Stand-in for Android Image Cropper's CropImageActivity (the library is not served). With no
 * crop window to drag, it crops the picked image to the initial window the library would offer:
 * the largest centred rectangle of the requested aspect ratio, less the padding ratio on each
 * side. The result is scaled down to fit the requested size, saved as a JPEG in the cache folder,
 * and returned as RESULT_OK; a failure returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 * Needs <activity android:name="com.theartofdev.edmodo.cropper.CropImageActivity" /> in the manifest.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        Intent result = new Intent();
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            Bitmap cropped = crop(decode((Uri) options.getParcelableExtra(CropImage.EXTRA_SOURCE)), options);
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, options.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            }
            setResult(RESULT_OK, result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }

    private Bitmap decode(Uri source) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalArgumentException("Not an image: " + source);
            return bitmap;
        }
    }

    static Bitmap crop(Bitmap image, Intent options) {
        float padding = options.getFloatExtra(CropImage.EXTRA_PADDING, 0.1f);
        int width = Math.round(image.getWidth() * (1 - 2 * padding));
        int height = Math.round(image.getHeight() * (1 - 2 * padding));
        int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
        int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
        if (options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
            if ((long) width * aspectY > (long) height * aspectX) width = height * aspectX / aspectY;
            else height = width * aspectY / aspectX;
        }
        width = Math.max(1, width);
        height = Math.max(1, height);
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);

        int maxWidth = options.getIntExtra(CropImage.EXTRA_WIDTH, 0);
        int maxHeight = options.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        return cropped;
    }
}
