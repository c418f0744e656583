/*
 * Uses Glide to crop one 240×135 tile out of a grid bitmap. The tile is picked from a playback
 * time, so each minute moves to the next tile in row-major order, and column and row also form the
 * cache key and equality.
 */
package app.player.media;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class ThumbnailTileTransform extends BitmapTransformation {

    public int column;
    public int row;

    public ThumbnailTileTransform(long timeMs, int frameWidth, int frameHeight) {
        // Each 60,000 ms picks the next tile; frames under 240 wide divide by zero.
        int position = (int) timeMs / 60_000;
        // With frameWidth 1200 there are 5 tiles per row, so timeMs 420,000 gives position 7, row
        // 1 and column 2.
        row = position / (frameWidth / 240);
        column = position % (frameWidth / 240);
    }

    /**
     * Length = 8 bytes
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(8).putInt(column).putInt(row).array());
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The tile's pixel origin is (column × 240, row × 135).
        return Bitmap.createBitmap(toTransform, column * 240, row * 135, 240, 135);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ThumbnailTileTransform))
            return false;

        ThumbnailTileTransform other = (ThumbnailTileTransform) obj;
        return other.column == column && other.row == row;
    }

    @Override
    public int hashCode() {
        // Equal tiles always hash alike. Column 1, row 12 and column 11, row 2 also share the
        // string "112".
        return String.valueOf(column).concat(String.valueOf(row)).hashCode();
    }
}
