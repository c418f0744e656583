/*
 * Tests ProductListFragment inside ProductsListActivity against the test server's market data. It
 * covers paging at 24 products a page, asking again for a page that failed, the four sort buttons,
 * filters sent as query keys, filters taken from a data URI, the empty-list messages, and a pull
 * to refresh. The requests helper counts products-endpoint lines in the server log that contain a
 * given query part, and the fragment is always found under BetterActivity.requestTag.
 */
package app.market.productlist;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.market.product.ProductsListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import app.ui.common.state.view.helper.ViewHelper;
import ir.yrajabi.BetterActivity;
import support.ServerTest;

import static org.junit.Assert.assertEquals;

public class ProductListFragmentTest extends ServerTest {

    ProductListFragment open(Intent intent) {
        ProductsListActivity activity = Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
        return (ProductListFragment) activity.getSupportFragmentManager().findFragmentByTag(BetterActivity.requestTag);
    }

    ProductListFragment open(ListParams params) {
        // The list parameters travel in the "productsParams" extra.
        return open(new Intent(context(), ProductsListActivity.class).putExtra("productsParams", params));
    }

    long requests(String part) {
        return server.log.stream().filter(line -> line.contains("v2/products") && line.contains(part)).count();
    }

    @Test
    public void pagesToAShortPageAndSortsByEachButton() throws Exception {
        // 26 products of provider 12: a page of 24 and a short page of 2.
        JSONArray products = server.data("market").getJSONArray("products");
        // Each copy of product 3 gets id 100 + i and a title from "Drill a" to "Drill z", with its
        // creation day rising with i. Because 7 and 3 share no factor with 26, i * 7 % 26 and i *
        // 3 % 26 each take all values 0 to 25 exactly once. Views peak at 25 for i = 11, "Drill
        // l", and the price peaks at 1025 for i = 17, "Drill r".
        for (int i = 0; i < 26; i++)
            products.put(new JSONObject(products.getJSONObject(3).toString()).put("id", 100 + i).put("user_id", 12)
                    .put("title", "Drill " + (char) ('a' + i)).put("created", "2022-01-" + (10 + i))
                    .put("views", i * 7 % 26).put("price", 1000 + i * 3 % 26));
        ListParams params = new ListParams();
        params.inUser = "12";
        ProductListFragment list = open(params);
        // The first page holds 24 of the 26 products.
        waitFor("the first page", () -> list.products.size() == 24);

        // A rebuilt view goes on with the second page; when that fails (a product the stand-in
        // cannot list), the next scroll asks for the second page again.
        JSONObject broken = products.getJSONObject(products.length() - 2);
        // Without its title this product makes the second page fail. Detaching and attaching
        // rebuild the view, which then asks for that page.
        Object title = broken.remove("title");
        FragmentManager fm = list.requireActivity().getSupportFragmentManager();
        fm.beginTransaction().detach(list).commitNow();
        fm.beginTransaction().attach(list).commitNow();
        // The failure shows as a retry view in the child fragment manager, and the 24 products
        // already loaded stay.
        waitFor("the failed second page", () -> list.getChildFragmentManager().findFragmentByTag(ViewHelper.RETRY_VIEW_TAG) != null);
        assertEquals(24, list.products.size());
        // With the title restored, scrolling to row 23, the last one loaded, asks for the second
        // page again.
        broken.put("title", title);
        list.productList.scrollToPosition(23);
        waitFor("the second page", () -> list.products.size() == 26);
        list.productList.scrollToPosition(25);
        waitFor("the last row", () -> list.productList.getChildCount() > 0);
        // The second page holds only 2 products, so scrolling to the end never asks for page 3.
        assertEquals(0, requests("page=3"));

        int[] buttons = {R.id.list_sort_by_date, R.id.list_sort_by_name, R.id.list_sort_by_visits, R.id.list_sort_by_price};
        String[] sorts = {"newer", "title", "mostvisited", "highprice"};
        String[] firsts = {"Drill z", "Drill a", "Drill l", "Drill r"};
        for (int i = 0; i < 4; i++) {
            // Each button must send its sort key, and the first product must be the one that key
            // ranks highest: the newest "Drill z", "Drill a" by title, and the most visited and
            // priciest as worked out above.
            list.getView().findViewById(buttons[i]).performClick();
            String sort = sorts[i], first = firsts[i];
            waitFor("sorted by " + sort, () -> requests("sort=" + sort) > 0 && list.products.size() >= 24
                    && list.products.get(0).title.equals(first));
        }
    }

    @Test
    public void filtersGoOutUnderTheirKeysAndEmptyListsTellWhy() throws Exception {
        ListParams params = new ListParams();
        params.inCategories = "1";
        params.outCategories = "3";
        params.inPersons = "1";
        params.outTags = "9";
        params.maxPrice = "9000";
        ProductListFragment list = open(params);
        waitFor("the filtered products", () -> list.products.size() == 2);
        assertEquals("English for beginners", list.products.get(0).title);
        // The counts are whole numbers, so their product is 1 only if every filter key appears in
        // exactly one request.
        assertEquals(1, requests("i_categories=1") * requests("o_categories=3") * requests("i_persons=1")
                * requests("o_tags=9") * requests("maxprice=9000") * requests("perpage=24"));

        // A data URI adds its filters.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/products?i_sptags=2&sort=title"),
                context(), ProductsListActivity.class);
        // The URI's query adds i_sptags=2 and sort=title to the request.
        ProductListFragment special = open(view);
        waitFor("the special tag", () -> special.products.size() == 2);
        assertEquals("Algebra in ten days", special.products.get(0).title);

        params = new ListParams();
        params.search = "no such title";
        // A search, a bought-only list and other filters each get their own empty message.
        assertEquals("Nothing matches your search", emptyText(open(params)));
        params = new ListParams();
        params.bought = "1";
        assertEquals("You have not bought anything yet", emptyText(open(params)));
        params = new ListParams();
        params.minPrice = "1000000";
        ProductListFragment none = open(params);
        assertEquals("No products found", emptyText(none));

        // A pull on the empty list asks again, and its spinner stops.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The refresh listener is a private field, read by reflection so a pull can be fired
        // without a touch gesture.
        listener.setAccessible(true);
        // The spinner is switched on first, so the wait below shows that the fragment switches it
        // off once the answer arrives.
        none.swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(none.swipeRefresh)).onRefresh();
        waitFor("the answer again", () -> !none.swipeRefresh.isRefreshing() && none.empty);
        assertEquals(View.VISIBLE, none.getView().findViewById(R.id.list_empty_info).getVisibility());
    }

    static String emptyText(ProductListFragment list) {
        // Waits for the fragment to mark the list empty before reading the message, so the text
        // read is the final one.
        TextView empty = list.getView().findViewById(R.id.list_empty_info);
        waitFor("the empty list", () -> list.empty);
        return empty.getText().toString();
    }
}
