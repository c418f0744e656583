/*
 * Glide request listener that tells a gallery success callback when an image has loaded. Both
 * hooks return false, so Glide still does its default handling and delivers the resource or error
 * to the target itself.
 */
package app.ui.html;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.veinhorn.scrollgalleryview.loader.MediaLoader;

public class FallbackRequestListener implements RequestListener<Object> {

    public final MediaLoader.SuccessCallback listener;

    public FallbackRequestListener(ImageSource source, MediaLoader.SuccessCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
        // The resource must be a Drawable, or this cast throws before the callback is reached.
        Drawable bm = (Drawable) resource;
        listener.onSuccess();
        return false;
    }
}
