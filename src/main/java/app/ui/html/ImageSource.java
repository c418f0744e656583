package app.ui.html;

import com.welmenex.amoozaa.R;

import com.bumptech.glide.request.RequestOptions;
import g.n.a.f.a;

public class ImageSource implements a {

    public String url;
    public RequestOptions options;

    public ImageSource(String url) {
        this.url = url;
        // Every source starts with placeholder_image set in its options.
        this.options = new RequestOptions().placeholder(R.drawable.placeholder_image);
    }
}
