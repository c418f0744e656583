/*
 * Tests the market home in MainActivity against the stub server. It covers the showcase's four
 * block types and where a tap on each leads, pull-to-refresh, an ad position past the last block,
 * search-bar suggestions and submitting a search, the special-tags grid, and a tags reply that
 * arrives while the activity is stopped. It also checks how HomeSection.parse reads each block
 * type from JSON. Started activities are read back through next and, where needed, built by hand
 * from the recorded intent.
 */
package market.home;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.tmall.ultraviewpager.UltraViewPager;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.market.person.PersonActivity;
import com.welmenex.vod.market.product.ProductActivity;
import com.welmenex.vod.market.product.ProductsListActivity;

import app.home.model.HomeSection;
import app.market.productlist.ProductListFragment;
import app.ui.common.state.view.helper.ViewHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ir.yrajabi.BetterActivity;
import stubserver.StubServer;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 2000dp tall screen gives room for all four showcase blocks, which the tests count as
 * laid-out children of the list.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class MarketHomeTest extends ServerTest {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the next activity start recorded by the shadow, or null when there is none.
     */
    Intent next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showcaseShowsEachBlockTypeOpensProductsAndLinksAndRefreshes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView sections = main.findViewById(R.id.base_list);
        waitFor("the blocks", () -> sections.getChildCount() == 4);

        // By sort_no: the banner pager, a row of products, the featured product, a list of images.
        UltraViewPager banner = sections.getChildAt(0).findViewById(R.id.pager);
        // The banner block holds a single page.
        assertEquals(1, banner.getAdapter().getCount());
        View row = sections.getChildAt(1);
        assertEquals("New courses", text(row, R.id.market_section_title));
        RecyclerView cards = row.findViewById(R.id.market_section_items);
        assertEquals(4, cards.getAdapter().getItemCount());
        assertEquals("Algebra in ten days", text(sections.getChildAt(2), R.id.product_name));
        RecyclerView images = sections.getChildAt(3).findViewById(R.id.market_section_items);
        assertEquals(2, images.getAdapter().getItemCount());

        // Card position 1 is product 3, "French conversation", which is sent with its name and
        // thumbnail.
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent product = next(main);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(3, product.getIntExtra("productID", 0));
        assertEquals("French conversation", product.getStringExtra("productName"));
        // Only the end of the thumbnail path is checked, so the host part of the URL does not
        // matter.
        assertTrue(product.getStringExtra("productThumbImage").endsWith("/main/img/fr.jpg"));

        // Tapping the featured block opens its product, id 2.
        sections.getChildAt(2).performClick();
        assertEquals(2, next(main).getIntExtra("productID", 0));
        // The "more" button and the banner open their links as intent data, not as screens of
        // their own.
        row.findViewById(R.id.market_section_more_btn).performClick();
        assertEquals("http://shop.example/products?sort=newer", next(main).getDataString());
        banner.getChildAt(0).performClick();
        assertEquals("http://shop.example/products?i_sptags=1", next(main).getDataString());
        // A teacher's image links to the person, a screen of this app.
        images.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent teacher = next(main);
        // Resolving the intent through the package manager shows the teacher link is handled by
        // PersonActivity in this app.
        assertEquals(PersonActivity.class.getName(),
                main.getPackageManager().resolveActivity(teacher, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, teacher).setup().get();
        waitFor("the teacher", () -> text(person.getWindow().getDecorView(), R.id.person_name_fa).equals("Maryam Rahimi"));

        // Pulling down asks for the showcase again, past the cache.
        server.data("market").getJSONArray("vitrins").getJSONObject(0).getJSONArray("blocks").remove(3);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // mListener is a private field of SwipeRefreshLayout, read by reflection. Calling its
        // onRefresh does what a pull would trigger, with no gesture needed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor("the refreshed blocks", () -> sections.getChildCount() == 3);

        // An ad position past the blocks: the blocks are shown, with the retry view.
        server.data("market").getJSONArray("vitrins").getJSONObject(0).getJSONArray("ads").put(9);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The retry view is looked for by its tag in HomeFragment's child fragments, while the
        // list still holds the three blocks.
        waitFor("the retry view", () -> home.getChildFragmentManager().findFragmentByTag(ViewHelper.RETRY_VIEW_TAG) != null);
        assertEquals(3, sections.getAdapter().getItemCount());
    }

    @Test
    public void searchBarSuggestsProductsAndSubmitsTheSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The query is typed in capitals, yet "Algebra in ten days" is still suggested.
        main.searchBar.setText("ALG");
        // Child 1 of the search bar is its suggestions list.
        RecyclerView suggestions = (RecyclerView) main.searchBar.getChildAt(1);
        waitFor("the suggestions", () -> main.searchBar.isSuggestionsVisible() && suggestions.getChildCount() == 1);
        assertEquals("Algebra in ten days", text(suggestions.getChildAt(0), android.R.id.text1));
        suggestions.getChildAt(0).performClick();
        Intent product = next(main);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(2, product.getIntExtra("productID", 0));

        main.searchBar.setText("nothing like it");
        waitFor("no suggestions", () -> !main.searchBar.isSuggestionsVisible());

        main.searchBar.setText("french");
        // The keyboard's search action submits the query as an ACTION_SEARCH intent with the text
        // under SearchManager.QUERY.
        main.searchBar.getSearchEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = next(main);
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("french", search.getStringExtra(SearchManager.QUERY));

        // The same search intent is fed to the results screen, which must find one product.
        ProductsListActivity results = Robolectric.buildActivity(ProductsListActivity.class, search).setup().get();
        waitFor("the search results", () -> {
            // The fragment can be null before it is attached, and products is null before the
            // load, so both are checked first.
            ProductListFragment list = (ProductListFragment) results.getSupportFragmentManager()
                    .findFragmentByTag(BetterActivity.requestTag);
            return list != null && list.products != null && list.products.size() == 1
                    && list.products.get(0).title.equals("French conversation");
        });
    }

    @Test
    public void specialTagsOpenTheirProducts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.main_navigation);
        drawer.getMenu().performIdentifierAction(R.id.nav_special_tags, 0);
        waitFor("the tags", () -> {
            RecyclerView grid = main.findViewById(R.id.base_list);
            // base_list is shared with other screens, so the wait holds until its adapter is a
            // GenreAdapter with two items.
            return grid.getAdapter() instanceof GenreAdapter && grid.getChildCount() == 2;
        });
        RecyclerView grid = main.findViewById(R.id.base_list);
        assertEquals("Exam season", text(grid.getChildAt(1), R.id.genre_caption));
        grid.getChildAt(1).performClick();
        Intent list = next(main);
        assertEquals(ProductsListActivity.class.getName(), list.getComponent().getClassName());
        // The tag's caption gets the prefix "Special: ", and its id "2" goes into
        // ListParams.inSptags.
        assertEquals("Special: Exam season", list.getStringExtra("caption"));
        assertEquals("2", ((ListParams) list.getParcelableExtra("productsParams")).inSptags);
    }

    @Test
    public void tagsLeftWhileLoadingComeOnReturn() {
        // The latch holds the stub server's tags reply until it is released, for at most 10
        // seconds.
        CountDownLatch back = new CountDownLatch(1);
        server.route(StubServer.MAIN, "GET", "v1/tags", request -> {
            back.await(10, TimeUnit.SECONDS);
            return StubServer.Response.ok(StubServer.obj("status", true, "tags", server.data("market").getJSONArray("tags")));
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) controller.get().findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(R.id.nav_special_tags, 0);
        // The activity is stopped only once the request has reached the server.
        waitFor("the request", () -> server.log.stream().anyMatch(line -> line.contains("v1/tags")));
        // The reply is released while the activity is stopped; after restart and resume the grid
        // must still fill with tags.
        controller.pause().stop();
        back.countDown();
        controller.restart().resume();
        RecyclerView grid = controller.get().findViewById(R.id.base_list);
        waitFor("the tags", () -> grid.getAdapter() instanceof GenreAdapter && grid.getAdapter().getItemCount() > 0);
    }

    @Test
    public void sectionsParseTheirBlockTypes() throws Exception {
        // org.json accepts the unquoted keys and single quotes. The string entry 'not a product'
        // is left out, so only one product remains; "#FF0000" gives Color.RED and the unreadable
        // bgcolor gives 0.
        HomeSection row = section("{type: 1, title: 'Row', titlecolor: '#FF0000', bgcolor: 'no colour',"
                + " data: [{id: 5, title: 'A', thumbnail: 'a.jpg', price: 10}, 'not a product']}");
        assertEquals(1, row.products.size());
        assertEquals(5, row.products.get(0).productId);
        assertEquals(Color.RED, row.titleColor);
        assertEquals(0, row.bgColor);

        HomeSection featured = section("{type: 2, reference: '5', data: {id: 5, title: 'B', description: 'd',"
                + " rate: {avg: '3.5', sum: 2}, sections: [{id: 1, title: 'S', items: []}]}}");
        assertEquals("B", featured.product.title);
        assertEquals(3.5f, featured.product.rate.average, 0);
        assertEquals("S", featured.product.sections.get(0).subtitle);

        HomeSection banners = section("{type: 4, data: [{imagefile: 'b.jpg', link: 'http://x'}]}");
        assertEquals("b.jpg", banners.links.get(0).image);
        assertEquals("http://x", banners.links.get(0).link);

        // A persons block fills only persons, leaving products and links empty and product null.
        HomeSection persons = section("{type: 6, data: [{person_id: 1, name_fa: 'P'}]}");
        assertTrue(persons.products.isEmpty() && persons.links.isEmpty());
        assertNull(persons.product);
        assertEquals("P", persons.persons.get(0).name);
        HomeSection person = section("{type: 5, data: {person_id: 2, name_fa: 'Q', birthday: '1990-01-01'}}");
        assertEquals("Q", person.person.name);

        // An item with no ratings yet has no average.
        assertEquals(0, section("{type: 2, data: {id: 6, title: 'C', rate: {sum: 0}}}").product.rate.average, 0);
    }

    /**
     * Builds a HomeSection and fills it from the JSON through parse with the test context; every
     * assertion above reads the fields parse set for its block type.
     */
    static HomeSection section(String json) throws Exception {
        HomeSection section = new HomeSection(1);
        section.parse(context(), new JSONObject(json));
        return section;
    }
}
