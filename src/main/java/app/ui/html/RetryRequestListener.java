package app.ui.html;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import g.n.a.f.a;

/**
 * Calls the listener once a resource is ready and ignores failures. Both callbacks return false.
 * The source argument is not kept.
 */
public class RetryRequestListener implements RequestListener<Object> {

    public final a.a_2 listener;

    public RetryRequestListener(ImageSource source, a.a_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
        Drawable bm = (Drawable) resource;
        listener.a();
        return false;
    }
}
