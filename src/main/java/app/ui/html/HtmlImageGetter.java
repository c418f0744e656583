/*
 * Image getter for Html.fromHtml that answers at once with an empty placeholder drawable and fills
 * it in later. The Glide load is posted to the TextView's message queue. When the bitmap arrives,
 * its size is scaled by density and fitted to the view's measured width. The text is then set
 * again so the layout takes up the new bounds. The TextView is held weakly and shared by the
 * getter and every drawable it creates.
 */
package app.ui.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;

public class HtmlImageGetter implements Html.ImageGetter {

    public interface ImageLoadListener {
        public void onImageRequested(String url);
    }

    /**
     * Optional; when set, it hears each image source before its load starts.
     */
    public ImageLoadListener listener;
    /**
     * Multiplier on intrinsic image sizes; it stays 1.0 unless the constructor is asked to use the
     * display density.
     */
    public float density = 1.0f;
    public WeakReference<TextView> textView;
    /**
     * When true, every image is stretched to the view's width, even one narrower than the view.
     */
    public boolean allowUpscale;

    @Override
    public Drawable getDrawable(String source) {

        if (listener != null)
            listener.onImageRequested(source);

        LazyImageDrawable image = new LazyImageDrawable();

        // Posting defers the Glide call until the view's queue runs, so the view can be measured
        // before the bitmap is fitted to its width.
        textView.get().post(() -> loadImage(source, image));
        return image;
    }

    /**
     * Loads the URL as a Bitmap straight into the given drawable, which acts as its own Glide
     * target.
     */
    public void loadImage(String url, LazyImageDrawable image) {
        RequestBuilder<Bitmap> request = Glide.with(textView.get().getContext()).asBitmap();
        request = request.load(url);
        request.into(image);

    }

    public HtmlImageGetter(TextView textView, boolean allowUpscale, boolean useDensity, ImageLoadListener listener) {
        this.textView = new WeakReference<>(textView);
        this.allowUpscale = allowUpscale;
        this.listener = listener;
        // Without useDensity, density keeps its default of 1.0, so images keep their pixel sizes.
        if (useDensity) {
            this.density = this.textView.get().getResources().getDisplayMetrics().density;
        }
    }

    /**
     * A drawable that is also a Glide target: it starts as a 1x1 bitmap and draws whatever
     * drawable it is later given.
     */
    public class LazyImageDrawable extends BitmapDrawable implements Target<Bitmap> {

        public Drawable drawable;

        public LazyImageDrawable() {
            // The 1x1 ARGB bitmap only gives the base class something to hold; draw never paints
            // it.
            super(textView.get().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            Drawable drawable = new BitmapDrawable(textView.get().getResources(), resource);
            applyDrawable(drawable);
        }

        /**
         * Worked example: a 200x100 image at density 2 becomes 400x200; in a 1080-wide view
         * without upscale it keeps 400x200. A 1500-wide result, or any width with upscale, becomes
         * 1080 wide with height 200*1080/400 = 540 for the 400x200 case. Multiplying before
         * dividing keeps the integer height accurate.
         */
        public final void applyDrawable(Drawable drawable) {
            this.drawable = drawable;
            int finalWidth = (int) (drawable.getIntrinsicWidth() * density);
            int finalHeight = (int) (drawable.getIntrinsicHeight() * density);
            int screenWidth = textView.get().getMeasuredWidth();

            // keep the natural size if it fits, otherwise scale to the view's width
            if (finalWidth <= screenWidth && !allowUpscale) {
                drawable.setBounds(0, 0, finalWidth, finalHeight);
                setBounds(0, 0, finalWidth, finalHeight);
            } else {
                int newHeight = finalHeight * screenWidth / finalWidth;

                drawable.setBounds(0, 0, screenWidth, newHeight);
                setBounds(0, 0, screenWidth, newHeight);
            }
            // Setting the same text again makes the TextView lay out once more and take up the new
            // bounds.
            textView.get().setText(textView.get().getText());
        }

        @Override
        public void getSize(SizeReadyCallback cb) {
            // SIZE_ORIGINAL asks Glide for the bitmap at its full decoded size; scaling happens in
            // applyDrawable.
            cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void removeCallback(SizeReadyCallback cb) {

        }


        @Override
        public void setRequest(Request request) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            if (placeholder != null)
                applyDrawable(placeholder);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (errorDrawable != null)
                applyDrawable(errorDrawable);
        }

        @Override
        public void onLoadCleared(Drawable errorDrawable) {
            if (errorDrawable != null)
                applyDrawable(errorDrawable);
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public Request getRequest() {
            return null;
        }

        @Override
        public void draw(Canvas canvas) {
            // Until a bitmap, placeholder or error drawable arrives, nothing is drawn.
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
