/*
 * Glide listener for a cover drawable: a loaded image becomes the default artwork of the
 * controller's player view, and a failed load is left to Glide's normal handling.
 */
package app.player;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ArtworkListener implements RequestListener<Drawable> {
    public final PlayerController controller;

    public ArtworkListener(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Returning false lets Glide go on to pass the failure to the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        controller.playerView.setDefaultArtwork(resource);
        // Returning true marks the image as handled, so Glide does not also deliver it to the
        // target.
        return true;
    }
}
