/*
 * Stand-in for Android Image Cropper's CropImageView (the library is not served): only the option
 * types and the crop result that RolePlayerActivity uses. The cropping itself is done by the
 * stand-in CropImageActivity, which has no crop window to show.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image, written to a file in the cache folder; null after an error. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
