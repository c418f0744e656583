/*
 * Stand-in for the Android-Image-Cropper library's CropImageActivity (com.theartofdev.edmodo:
 * android-image-cropper), which the registry does not serve. It lets the user pick an image,
 * crops its centre to the options' aspect ratio when fixAspectRatio is set, writes it as JPEG to
 * the options' outputUri (a file uri) and returns a CropImage.ActivityResult with both uris.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST = 200;

    private CropImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE");
        options = bundle.getParcelable("CROP_IMAGE_EXTRA_OPTIONS");
        // Always asks the user to pick an image, ignoring any source uri the library's intent may
        // carry. The library uses that uri directly when one is given.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST)
            return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // There is no crop window for the user to adjust; the centre of the image is taken.
            if (options.fixAspectRatio) {
                width = Math.min(width, height * options.aspectRatioX / options.aspectRatioY);
                height = Math.min(height, width * options.aspectRatioY / options.aspectRatioX);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                    (bitmap.getHeight() - height) / 2, width, height);
            // Writes through the uri's file path with a fixed JPEG quality of 90, ignoring the
            // options' format and quality.
            try (OutputStream out = new FileOutputStream(options.outputUri.getPath())) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(source, options.outputUri));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure comes back only as a cancel, with no error result.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
