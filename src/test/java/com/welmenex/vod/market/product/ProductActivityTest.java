/*
 * Robolectric tests of the product screen, run against the local server that ServerTest provides.
 * Each screen test opens ProductActivity through open, waits for its product to load, and then
 * checks the screen against the server's fixture data: details, section and item lists with lock
 * icons, cast, bookmark toggling, review sending and the purchase round trip. The last test needs
 * no screen: it parses product JSON directly and checks the lock rule of ProductItemAdapter.
 * Screens opened through open are collected in the shared opened list and destroyed after every
 * test, so tests should open screens only through open.
 */
package com.welmenex.vod.market.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.PurchaseActivity;
import com.welmenex.vod.market.models.Product;
import com.welmenex.vod.player.PlayerActivity;
import com.welmenex.vod.profile.ProfileActivity;

import app.home.model.FileItem;
import app.home.model.ProductItem;
import app.home.model.ProductRef;
import app.market.productlist.ProductItemAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import support.ServerTest;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ListView creates child views only for rows that fit on screen, and the tests count rows with
 * getChildCount, so a short screen could report fewer rows than the product has.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class ProductActivityTest extends ServerTest {

    /**
     * Casts whatever view has this id under root to TextView, so it throws if the id is missing
     * there or names a view of another type.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Static, so it is shared by every test in the run; closeAll empties it after each test.
     */
    static final List<ActivityController<ProductActivity>> opened = new ArrayList<>();

    /** Ends the screens, with the timers of their lists of files. */
    @After
    public void closeScreens() {
        // Runs after every test, passed or failed.
        closeAll();
    }

    public static void closeAll() {
        // Destroys each screen in the order it was opened.
        opened.forEach(ActivityController::destroy);
        // Clearing stops the next test's cleanup from destroying the same controllers again.
        opened.clear();
    }

    /**
     * setup() drives the activity through create, start and resume, but the product arrives later
     * from the server, so the method blocks until the activity's product field is set and returns
     * only a screen with its data in place.
     */
    public static ProductActivity open(int id) {
        Intent intent = new Intent(context(), ProductActivity.class).putExtra("productID", id).putExtra("productName", "P");
        opened.add(Robolectric.buildActivity(ProductActivity.class, intent).setup());
        ProductActivity product = opened.get(opened.size() - 1).get();
        waitFor("the product", () -> product.product != null);
        return product;
    }

    /** The lock icon of a row of items. */
    public static Object lock(ListView items, int position) {
        // Index 0 of getCompoundDrawables is the left drawable, where rows show the lock; null
        // means the row has no lock. Each row view must itself be a TextView, or the cast fails.
        return ((TextView) items.getChildAt(position)).getCompoundDrawables()[0];
    }

    @Test
    public void productShowsItsDetailsSectionsItemsAndCast() {
        // Product 2 of the server fixture; every expected string below comes from that fixture.
        ProductActivity product = open(2);
        View root = product.findViewById(R.id.product_root);
        assertEquals("Algebra in ten days", text(root, R.id.product_title));
        assertEquals("Ali Karimi", text(root, R.id.product_owner));
        assertEquals("Rating 4.5 (2 reviews)", text(root, R.id.product_rating));
        assertEquals("301 views", text(root, R.id.product_views));
        assertEquals("240 minutes", text(root, R.id.product_duration));
        assertEquals("Equations and functions.", text(root, R.id.product_description));
        assertEquals(View.VISIBLE, product.findViewById(R.id.product_buy_btn).getVisibility());

        ListView sections = product.findViewById(R.id.product_sections);
        ListView items = product.findViewById(R.id.product_items);
        // The lists fill after the product itself, so the test waits for the exact counts of 1
        // section and 2 items rather than reading at once.
        waitFor("the sections and items", () -> sections.getChildCount() == 1 && items.getChildCount() == 2);
        assertEquals("Basics", text(sections.getChildAt(0), R.id.product_section_title));
        assertEquals("Equations", text(items.getChildAt(0), R.id.product_item_title));
        // The first item has no lock and the second has one, following the per-item rule checked
        // in the last test of this file.
        assertNull(lock(items, 0));
        assertNotNull(lock(items, 1));

        // The cast list is the base_list RecyclerView inside the product_cast container; it is
        // looked up inside the wait because it fills through its own request.
        waitFor("the cast", () -> {
            RecyclerView cast = product.findViewById(R.id.product_cast).findViewById(R.id.base_list);
            return cast.getChildCount() == 1 && text(cast.getChildAt(0), R.id.person_name_fa).equals("Ali Karimi");
        });
        // The cast comes from a separate persons request that is filtered by the product's id.
        assertTrue(server.log.stream().anyMatch(line -> line.contains("v1/persons") && line.contains("product_id=2")));
    }

    @Test
    public void bookmarkTogglesForAUserAndSendsAGuestToLogIn() throws Exception {
        // No loginAs has run yet, so this screen belongs to a guest.
        ProductActivity guest = open(2);
        guest.findViewById(R.id.product_bookmark_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(guest).getNextStartedActivityForResult();
        // A guest's bookmark tap opens ProfileActivity for a result instead of changing anything
        // on the server; the test expects request code 100.
        assertEquals(ProfileActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(100, login.requestCode);

        // After the login, a new screen reads the user's bookmark state, and the fixture already
        // has product 2 bookmarked for this user.
        loginAs(7, "token-of-sara");
        ProductActivity product = open(2);
        TextView bookmark = product.findViewById(R.id.product_bookmark_btn);
        assertEquals("Bookmarked", bookmark.getText().toString());
        bookmark.performClick();
        waitFor("the bookmark removed", () -> bookmark.getText().toString().equals("Bookmark"));
        // The server's bookmarks array goes from 1 to 0 to 1, showing that each tap sends a real
        // remove or add request.
        assertEquals(0, server.data("market").getJSONArray("bookmarks").length());
        bookmark.performClick();
        waitFor("the bookmark again", () -> bookmark.getText().toString().equals("Bookmarked"));
        assertEquals(1, server.data("market").getJSONArray("bookmarks").length());
    }

    @Test
    public void reviewRefusesNoStarsThenSendsTheReviewAndCloses() throws Exception {
        loginAs(8, "token-of-reza");
        ProductActivity product = open(1);
        product.findViewById(R.id.product_review_btn).performClick();
        // The dialog fragment is committed on the main looper, so the looper must be idled before
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = product.getSupportFragmentManager().findFragmentByTag("review").getView();
        dialog.findViewById(R.id.review_submit_btn).performClick();
        // Toasts use a custom layout, so the message is read from its toast_text view.
        assertEquals("Please choose a rating first", text(ShadowToast.getLatestToast().getView(), R.id.toast_text));

        ((ViewGroup) dialog.findViewById(R.id.review_rate_bar)).getChildAt(3).performClick();
        ((TextView) dialog.findViewById(R.id.review_text)).setText("Clear");
        // The tap before this one was on child 3 of the rate bar, and the stored review has rate
        // 4, so child i stands for rate i + 1.
        dialog.findViewById(R.id.review_submit_btn).performClick();
        // Dismissing the dialog removes the fragment, so a null lookup by the same tag shows that
        // the dialog closed.
        waitFor("the dialog closed", () -> product.getSupportFragmentManager().findFragmentByTag("review") == null);
        // Exactly one review request reached the server, which proves the refused submit sent
        // nothing.
        assertEquals(1, server.log.stream().filter(line -> line.contains("v1/product/review")).count());
        JSONArray reviews = server.data("market").getJSONArray("reviews");
        // Only the last entry is checked, so reviews already in the fixture do not matter.
        assertEquals("{\"product_id\":1,\"user_id\":8,\"rate\":4,\"text\":\"Clear\"}",
                reviews.getJSONObject(reviews.length() - 1).toString());
        // A freshly opened screen shows 4.0 over 1 review, so this new review is the only one
        // counted for product 1.
        assertEquals("Rating 4.0 (1 reviews)", text(open(1).findViewById(R.id.product_root), R.id.product_rating));
    }

    @Test
    public void buyOpensThePurchaseAndTheProductReloadsOnReturn() throws Exception {
        loginAs(7, "token-of-sara");
        // Product 3 is not yet owned by this user, so its single item shows a lock.
        ProductActivity product = open(3);
        ListView items = product.findViewById(R.id.product_items);
        waitFor("the locked item", () -> items.getChildCount() == 1 && lock(items, 0) != null);
        product.findViewById(R.id.product_buy_btn).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(product).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // PurchaseActivity is started for a result with request code 101 and is told the purchase
        // type, the product id and a callback URI that ends in the product id.
        assertEquals(101, purchase.requestCode);
        assertEquals("product", purchase.intent.getStringExtra("purchaseType"));
        assertEquals(3, purchase.intent.getIntExtra("purchaseItemId", 0));
        assertEquals("learnapp://product/3", purchase.intent.getStringExtra("purchaseCallback"));

        // Paid (the test's own call), the product comes back open.
        server.data("purchase").getJSONArray("owned").put(new JSONObject("{user_id: 7, type: 'product', item_id: 3}"));
        // The ownership record is added before the result is delivered, so the reload that
        // RESULT_OK triggers finds the product owned.
        shadowOf(product).receiveResult(purchase.intent, Activity.RESULT_OK, null);
        // Ownership sets fullAccess, which removes the lock from the item row; the buy button is
        // then hidden with GONE.
        waitFor("the open product", () -> product.fullAccess && items.getChildCount() == 1 && lock(items, 0) == null);
        assertEquals(View.GONE, product.findViewById(R.id.product_buy_btn).getVisibility());

        // Its audio file plays in the player.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Tapping an item fills this RecyclerView with that item's files.
        RecyclerView files = product.findViewById(R.id.product_files);
        waitFor("the audio file", () -> files.getChildCount() == 1);
        files.getChildAt(0).findViewById(R.id.file_view_btn).performClick();
        // The view button of the audio file starts PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void productParsesSectionsItemsAndFilesAndLocksItemsWithoutAccess() throws Exception {
        // No screen or server is needed here; the JSON uses the lenient org.json syntax of
        // unquoted keys and single-quoted strings.
        Product product = new Product();
        product.fillFromJson(context(), new JSONObject("{id: 9, title: 'P', price: 100, rate: {avg: '2.0', sum: 1},"
                + " sections: [{id: 3, product_id: 9, title: 'S', items: ["
                + "  {title: 'I1', is_free: 1, files: [{id: 1, type: 0, link: 'a', original_link: 'o', downloadable: 0},"
                + "    {id: 2, title: 'V', type: 2, link: 'b', original_link: null, sprite_image: null}]},"
                + "  {title: 'I2', is_free: 0}]}],"
                + " files: [{id: 5, type: 6, link: 'c', downloadable: 1}], tags: [{id: 4, name: 'T'}]}"));
        // A section becomes a ProductRef whose title goes into subtitle and whose id goes into
        // sectionId; its items become ProductItem entries in versions.
        ProductRef section = product.sections.get(0);
        assertEquals("S", section.subtitle);
        assertEquals(3, section.sectionId);
        ProductItem open = section.versions.get(0), locked = section.versions.get(1);
        assertEquals("I1", open.suffix);
        // An item's title goes into suffix, and is_free maps to selected: 1 gives true and 0 gives
        // false.
        assertTrue(open.selected);
        assertFalse(locked.selected);
        // An item with no files key gets an empty list, not null.
        assertTrue(locked.files.isEmpty());
        FileItem generic = open.files.get(0), video = open.files.get(1);
        // The first file keeps its own original_link, and downloadable 0 gives false.
        assertEquals("o", generic.originalLink);
        assertFalse(generic.downloadable);
        // A null original_link falls back to the link, here "b"; a null sprite_image becomes an
        // empty string; a file with no downloadable key counts as downloadable.
        assertEquals("b", video.originalLink);
        assertEquals("", video.spriteImage);
        assertTrue(video.downloadable);
        // versionText joins the section title and the item title with " - ", giving "S - I1".
        assertEquals("S - I1", video.versionText);
        assertTrue(product.files.get(0).downloadable);
        assertEquals("T", product.tags.get(0).name);
        // With no key for them in the JSON, sptags comes out empty rather than null.
        assertTrue(product.sptags.isEmpty());

        // Serves only as the parent view that getView needs.
        ListView items = new ListView(context());
        // The same two items are rendered once without full access and once with it.
        for (boolean fullAccess : new boolean[]{false, true}) {
            ProductItemAdapter adapter = new ProductItemAdapter(context(), section.versions, fullAccess);
            TextView openRow = (TextView) adapter.getView(0, null, items);
            TextView lockedRow = (TextView) adapter.getView(1, null, items);
            assertEquals("I2", lockedRow.getText().toString());
            assertNull(openRow.getCompoundDrawables()[0]);
            // The free item never has a lock; the non-free item has a lock only when fullAccess is
            // false.
            assertEquals(!fullAccess, lockedRow.getCompoundDrawables()[0] != null);
        }
    }
}
