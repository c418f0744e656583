package app.ui.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import g.b.a.h_2;
import g.b.a.r.i.g_2;

import java.lang.ref.WeakReference;

/**
 * Returns an empty placeholder at once and fills it in when the bitmap arrives. The view's text is
 * then set again so that the new size takes effect.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    public interface ImageLoadListener {
        public void onImageRequested(String url);
    }

    public ImageLoadListener listener;
    public float density = 1.0f;
    /**
     * Held weakly, but every use calls get() with no null check, so the view has to outlive any
     * load still pending.
     */
    public WeakReference<TextView> textView;
    public boolean allowUpscale;

    @Override
    public Drawable getDrawable(String source) {

        if (listener != null)
            listener.onImageRequested(source);

        LazyImageDrawable image = new LazyImageDrawable();

        // Loading is posted to the view's thread rather than started here, so the placeholder is
        // returned before any request begins.
        textView.get().post(() -> loadImage(source, image));
        return image;
    }

    public void loadImage(String url, LazyImageDrawable image) {
        h_2 request = g.b.a.b.e(textView.get().getContext()).m();
        // the model and its "set" flag are written on the builder directly
        request.G = url;
        request.J = true;
        request.u(image);

    }

    public HtmlImageGetter(TextView textView, boolean allowUpscale, boolean useDensity, ImageLoadListener listener) {
        this.textView = new WeakReference<>(textView);
        this.allowUpscale = allowUpscale;
        this.listener = listener;
        if (useDensity) {
            this.density = this.textView.get().getResources().getDisplayMetrics().density;
        }
    }

    public class LazyImageDrawable extends BitmapDrawable implements g.b.a.r.i.h_2 {

        public Drawable drawable;

        public LazyImageDrawable() {
            // A 1x1 bitmap only satisfies the superclass; draw() paints the loaded drawable
            // instead.
            super(textView.get().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void c(Object resource, g.b.a.r.j.d transition) {
            Bitmap bm = (Bitmap) resource;

            Drawable drawable = new BitmapDrawable(textView.get().getResources(), bm);
            applyDrawable(drawable);
        }

        public final void applyDrawable(Drawable drawable) {
            this.drawable = drawable;
            // Example: 200x100 intrinsic at density 2 gives 400x200. In a view 300 wide it shrinks
            // to 300x150.
            int multiplier = (int) (drawable.getIntrinsicWidth() * density);
            int finalHeight = (int) (drawable.getIntrinsicHeight() * density);
            int screenWidth = textView.get().getMeasuredWidth();

            // keep the natural size if it fits, otherwise scale to the view's width
            if (multiplier <= screenWidth && !allowUpscale) {
                drawable.setBounds(0, 0, multiplier, finalHeight);
                setBounds(0, 0, multiplier, finalHeight);
            } else {
                int newHeight = finalHeight * screenWidth / multiplier;

                drawable.setBounds(0, 0, screenWidth, newHeight);
                setBounds(0, 0, screenWidth, newHeight);
            }
            // Setting the same text again makes the TextView lay out with the new bounds.
            textView.get().setText(textView.get().getText());
        }

        @Override
        public void j(g_2 cb) {
            cb.d(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        @Override
        public void a() {

        }

        @Override
        public void b(g_2 cb) {

        }


        @Override
        public void k(g.b.a.r.b request) {

        }

        @Override
        public void l() {

        }

        @Override
        public void g(Drawable placeholder) {
            // Placeholder and error drawables replace the content only when non-null.
            if (placeholder != null)
                applyDrawable(placeholder);
        }

        @Override
        public void i(Drawable errorDrawable) {
            if (errorDrawable != null)
                applyDrawable(errorDrawable);
        }

        @Override
        public void d(Drawable errorDrawable) {
            if (errorDrawable != null)
                applyDrawable(errorDrawable);
        }

        @Override
        public void e() {

        }

        @Override
        public g.b.a.r.b h() {
            return null;
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing until a drawable has been applied.
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
