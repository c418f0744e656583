package market.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welmenex.amoozaa.R;
import app.util.AppUtils;
import com.vod.app.market.data.Slide;

import java.util.List;

/**
 * Pages of slide images; each page opens its slide's link when tapped.
 */
public class SlidesPagerAdapter extends f.y.a.a {

    public Context context;
    public List<Slide> slides;
    public LayoutInflater inflater;
    public SlideClickListener listener;

    public interface SlideClickListener {
    }

    public SlidesPagerAdapter(Context context, List<Slide> slides, SlideClickListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.slides = slides;
        this.listener = listener;
    }

    @Override
    public int c() {
        // A null slide list is not allowed here, unlike the list adapters.
        return slides.size();
    }

    @Override
    public boolean h(View view, Object object) {
        // Each page object is the view itself, so a page matches only its own view.
        return view == object;
    }

    @Override
    public Object g(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.slide_pager_item, container, false);
        Slide slide = slides.get(position);

        ImageView imageView = view.findViewById(R.id.slide_image);
        g.b.a.b.e(context)
                .p(slide.imageUrl)
                .w(imageView);

        final String link = slide.link;
        // The link is captured when the page is built, so later slide changes do not alter it.
        view.setOnClickListener(v -> openLink(link, v));

        // The page is added here, and must be removed in the destroy method below.
        container.addView(view);

        return view;
    }

    public void openLink(String link, View view) {
        // Only works when the listener is a HomeSectionAdapter whose listener is a HomeFragment.
        AppUtils.openLink(((HomeFragment) ((HomeSectionAdapter) this.listener).listener).u(), link, null);
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }
}
