/*
 * Stand-in for the Android-Image-Cropper library's CropImageView (com.theartofdev.edmodo:
 * android-image-cropper), which the registry does not serve: only the nested types the app names,
 * the guidelines setting and the result of a crop.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * This is not a view here, unlike the library's CropImageView.
 */
public class CropImageView {

    /** When the crop window shows its guidelines. */
    public enum Guidelines {
        ON
    }

    /** What a crop gave: the picked image and the file of the cropped one. */
    public static class CropResult {

        final Uri originalUri;
        final Uri uri;

        CropResult(Uri originalUri, Uri uri) {
            this.originalUri = originalUri;
            this.uri = uri;
        }

        /** The cropped image, written to the options' outputUri. */
        public Uri getUri() {
            return uri;
        }
    }
}
