/*
 * Pages through a section's banner slides in a ViewPager, one inflated image page per Slide, and
 * each page opens its slide's link when tapped. Links open with the context of the HomeFragment
 * reached through the listener. So the listener must be a HomeSectionAdapter whose own listener is
 * a HomeFragment.
 */
package market.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welmenex.amoozaa.R;
import app.util.AppUtils;
import app.home.model.Slide;
import androidx.viewpager.widget.PagerAdapter;
import com.bumptech.glide.Glide;

import java.util.List;

public class SlidesPagerAdapter extends PagerAdapter {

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
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.slide_pager_item, container, false);
        Slide slide = slides.get(position);

        ImageView imageView = view.findViewById(R.id.slide_image);
        Glide.with(context)
                .load(slide.image)
                .into(imageView);

        final String link = slide.link;
        view.setOnClickListener(v -> openLink(link, v));

        // The page was inflated without being attached, so it has to be added here; destroyItem
        // removes it again.
        container.addView(view);

        return view;
    }

    public void openLink(String link, View view) {
        // Opens the link with no title.
        AppUtils.openLink(((HomeFragment) ((HomeSectionAdapter) this.listener).listener).getContext(), link, null);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }
}
