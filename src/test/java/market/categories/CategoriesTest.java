package market.categories;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.category.CategoriesActivity;
import com.welmenex.vod.market.category.CategoryActivity;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.market.product.ProductsListActivity;

import app.market.productlist.ProductListFragment;
import app.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ir.yrajabi.BetterActivity;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CategoriesTest extends ServerTest {

    /** Whether the category's list shows this one product alone. */
    static boolean onlyProduct(CategoryActivity category, String title) {
        // The product list is found by BetterActivity.requestTag. The method returns false while
        // products is still null, before the list has loaded, so it can serve as a wait condition.
        ProductListFragment products = (ProductListFragment) category.getSupportFragmentManager()
                .findFragmentByTag(BetterActivity.requestTag);
        return products.products != null && products.products.size() == 1 && products.products.get(0).title.equals(title);
    }

    /**
     * position counts laid-out children of list.
     */
    static String caption(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.cat_caption)).getText().toString();
    }

    @Test
    public void treeDrillsDownGoesBackAndOpensALeafWithItsProductsSearchAndShare() {
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.base_list);
        View levels = activity.findViewById(R.id.category_levels_scroller);
        waitFor("the root categories", () -> list.getChildCount() == 2);
        assertEquals("Languages", caption(list, 0));
        assertEquals("3 products", ((TextView) list.getChildAt(0).findViewById(R.id.cat_count)).getText().toString());
        // At the root level the breadcrumb scroller is hidden.
        assertEquals(View.GONE, levels.getVisibility());

        // A category with children opens them in place, under a breadcrumb that goes back up.
        list.getChildAt(0).performClick();
        waitFor("the children", () -> list.getChildCount() == 2 && caption(list, 0).equals("English"));
        assertEquals("French", caption(list, 1));
        assertEquals(View.VISIBLE, levels.getVisibility());
        // Tapping the breadcrumb goes back to the root, where row 1 is "Mathematics" and the
        // scroller hides again.
        activity.findViewById(R.id.category_levels).performClick();
        waitFor("the root again", () -> caption(list, 1).equals("Mathematics"));
        assertEquals(View.GONE, levels.getVisibility());

        // A leaf opens its products.
        list.getChildAt(1).performClick();
        Intent leaf = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), leaf.getComponent().getClassName());
        assertEquals("4", leaf.getStringExtra("catID"));
        // Robolectric records started activities without running them, so the recorded intent is
        // used to build the category screen.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, leaf).setup().get();
        assertEquals("Mathematics", category.getSupportActionBar().getTitle());
        waitFor("the products", () -> onlyProduct(category, "Algebra in ten days"));

        shadowOf(category).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(category).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), search.getComponent().getClassName());
        // The search passes the category on as a ListParams whose inCategories is "4", and asks
        // for the search field to open expanded.
        assertEquals("4", ((ListParams) search.getParcelableExtra("productsParams")).inCategories);
        assertTrue(search.getBooleanExtra("expandSearch", false));

        shadowOf(category).clickMenuItem(R.id.action_share_category);
        // Sharing starts a chooser, so the share intent itself is read from its EXTRA_INTENT.
        Intent share = shadowOf(category).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Courses of Mathematics: http://vod.example/cat/4", share.getStringExtra(Intent.EXTRA_TEXT));
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(category).events;
        // The last logged event names the shared category as item "cat/4".
        assertEquals("cat/4", events.get(events.size() - 1).params.getString(FirebaseAnalytics.Param.ITEM_ID));
    }

    @Test
    public void aCategoryLinkOpensThatCategory() {
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        AppUtils.openLink(activity, "learnapp://category?id=3", null);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, link).setup().get();
        // The id in the link, 3, decides the products shown: only "French conversation".
        waitFor("the category's products", () -> onlyProduct(category, "French conversation"));
    }
}
