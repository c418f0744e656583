package app.ui.html;

import com.welmenex.amoozaa.R;

import g.b.a.r.f_2;
import g.n.a.f.a;

public class ImageSource implements a {

    public String url;
    public f_2 options;

    public ImageSource(String url) {
        this.url = url;
        // Every source starts with placeholder_image set in its options.
        this.options = new f_2().i(R.drawable.placeholder_image);
    }
}
