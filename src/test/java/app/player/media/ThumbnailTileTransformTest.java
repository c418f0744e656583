/*
 * Checks that ThumbnailTileTransform picks the sprite tile for a playback time and cuts it out.
 * The sprite is 960x270, with eight 240x135 tiles that each have their own red level. Each time is
 * 59 seconds into its minute, so the minute must be rounded down. For example, minute 5 maps to
 * row 1, column 1, and red 150.
 */
package app.player.media;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTileTransformTest {

    @Test
    public void picksTheTileOfEachMinuteRowByRowInANonSquareGrid() {
        // a sprite of 4 columns and 2 rows of 240x135 tiles, one tile a minute
        Bitmap sprite = Bitmap.createBitmap(960, 270, Bitmap.Config.ARGB_8888);
        for (int tile = 0; tile < 8; tile++)
            for (int x = 0; x < 240; x++)
                for (int y = 0; y < 135; y++)
                    sprite.setPixel(tile % 4 * 240 + x, tile / 4 * 135 + y, Color.rgb(tile * 30, 0, 0));
        for (int minute = 0; minute < 8; minute++) {
            ThumbnailTileTransform transform = new ThumbnailTileTransform(minute * 60_000L + 59_000, 960, 270);
            assertEquals(minute / 4, transform.row);
            assertEquals(minute % 4, transform.column);
            Bitmap tile = transform.transform(null, sprite, 240, 135);
            assertEquals(Color.rgb(minute * 30, 0, 0), tile.getPixel(120, 60));
        }
    }
}
