/*
 * Pairs an image URL with Glide request options that show a placeholder drawable while loading.
 */
package app.ui.html;

import com.welmenex.amoozaa.R;

import com.bumptech.glide.request.RequestOptions;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

public class ImageSource implements MediaLoader {

    public String url;
    public RequestOptions options;

    public ImageSource(String url) {
        this.url = url;
        this.options = new RequestOptions().placeholder(R.drawable.placeholder_image);
    }
}
