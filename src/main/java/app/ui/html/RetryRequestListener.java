package app.ui.html;

import android.graphics.drawable.Drawable;

import g.b.a.n.u.r;
import g.b.a.r.i.h_2;
import g.n.a.f.a;

/**
 * Calls the listener once a resource is ready and ignores failures. Both callbacks return false.
 * The source argument is not kept.
 */
public class RetryRequestListener implements g.b.a.r.e_2 {

    public final a.a_2 listener;

    public RetryRequestListener(ImageSource source, a.a_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean m(r e, Object model, h_2 target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean f(Object resource, Object model, h_2 target, g.b.a.n.a dataSource, boolean isFirstResource) {
        Drawable bm = (Drawable) resource;
        listener.a();
        return false;
    }
}
