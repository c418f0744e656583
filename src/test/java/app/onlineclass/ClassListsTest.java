/*
 * Exercises the two class lists that the main screen's drawer opens, against the test server. It
 * covers loading, paging, the provider, tag and search filters, and opening a class from its row.
 * The static helpers drive real views: they open a list through the navigation menu, read its
 * titles, tap its first row and pick a tag in the filter dialog. They idle the main looper so that
 * fragment changes and clicks take effect. Replies arrive asynchronously, so every list is polled
 * with waitFor, and the server log is read to check the query each filter sent.
 */
package app.onlineclass;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welmenex.amoozaa.R;
import com.welmenex.models.FilterableListParams;
import com.welmenex.onlineclass.ui.ClassRoomActivity;
import com.welmenex.onlineclass.ui.OnlineClassActivity;
import com.welmenex.vod.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.attendance.filter.TagFilterFragment;
import app.attendance.filter.UserFilterFragment;
import app.list.FilterableListFragment;
import app.onlineclass.model.OnlineClass;
import stubserver.StubServer;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClassListsTest extends ServerTest {

    /**
     * The drawer action commits a fragment transaction, which only runs when the main looper is
     * idled. The list is whatever fragment sits in main_content afterwards.
     */
    static FilterableListFragment<?> openList(MainActivity main, int drawerItem) {
        NavigationView navigation = main.findViewById(R.id.main_navigation);
        navigation.getMenu().performIdentifierAction(drawerItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (FilterableListFragment<?>) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    static List<String> titles(FilterableListFragment<?> list) {
        // Every item is cast to OnlineClass, and both lists tested here hold that type.
        return list.items.stream().map(item -> ((OnlineClass) item).title).collect(java.util.stream.Collectors.toList());
    }

    /** Taps the first row, as laid out on the screen. */
    static Intent tapFirst(MainActivity main, FilterableListFragment<?> list) {
        // Layout runs for a moment first so that the RecyclerView has bound row 0. Until then
        // findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        // Robolectric records the started activity instead of launching it, so the intent is read
        // back from the shadow.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the list's tag filter, checks the tags it offers and chooses one. */
    static void chooseTag(MainActivity main, List<String> offered, int position) {
        main.findViewById(R.id.tag_filter_btn).performClick();
        TagFilterFragment dialog = dialogOf(main, TagFilterFragment.class);
        // The expected list includes the "All tags" entry, so the sizes must match before the
        // names are compared. This stops a half-loaded list from being compared.
        waitFor("the tags", () -> dialog.tags != null && dialog.tags.size() == offered.size());
        assertEquals(offered, dialog.tags.stream().map(tag -> tag.name).collect(java.util.stream.Collectors.toList()));
        dialog.selectTag(position);
    }

    @Test
    public void drawerListsPageFilterAndOpenTheClasses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FilterableListFragment<?> classes = openList(main, R.id.drawer_online_classes);
        assertTrue(classes instanceof OnlineClassListFragment);
        // The unfiltered list has four classes; the later steps return to this count.
        waitFor("the classes", () -> classes.items != null && classes.items.size() == 4);

        // Two a page: the list at its end asks for the next page.
        classes.pageSize = 2;
        // The wait needs both four items and a logged request for page 2 of size 2. The earlier
        // load already reached four items, so the count alone would not prove that paging ran.
        classes.reloadWithFilter();
        waitFor("both pages", () -> classes.items != null && classes.items.size() == 4
                && server.log.stream().anyMatch(line -> line.contains("perpage=2, page=2")));
        // Whole pages again, so that no late next-page answer of one filter ends the next filter's list.
        classes.pageSize = 24;

        // Provider, tag and search filters.
        classes.listParams = new FilterableListParams();
        // A fresh params object drops any earlier filter. The provider and tag are set directly,
        // and nothing else triggers a reload, so changing the search text is what sends the
        // filtered request.
        classes.listParams.iUser = "22";
        classes.listParams.iTags = "4";
        classes.searchEdit.setText("chem");
        waitFor("the filtered list", () -> classes.items != null && titles(classes).equals(List.of("Chemistry review")));
        // This takes the last logged request with the search term and checks that it carried all
        // three filters together.
        String request = server.log.stream().filter(line -> line.contains("search=chem")).reduce((first, last) -> last).get();
        assertTrue(request, request.contains("i_user=22") && request.contains("i_tags=4") && request.contains("search=chem"));
        Intent open = tapFirst(main, classes);
        assertEquals(OnlineClassActivity.class.getName(), open.getComponent().getClassName());
        // The only matching row is class 3, and tapping it passes that id to the class screen.
        assertEquals(3, open.getIntExtra("classId", 0));

        // A provider chosen in the filter (its tag reset to "0", all) lists its classes; "All providers" all again.
        main.findViewById(R.id.provider_filter_btn).performClick();
        UserFilterFragment providers = dialogOf(main, UserFilterFragment.class);
        // There are three entries. Entry 0 is the all-providers choice that selectUser(0) uses
        // below.
        waitFor("the providers", () -> providers.users != null && providers.users.size() == 3);
        providers.selectUser(2);
        waitFor("Parsa's classes", () -> classes.items != null && titles(classes).equals(List.of("Chemistry review", "Biology recap")));
        providers.selectUser(0);
        waitFor("all classes", () -> classes.items != null && classes.items.size() == 4);
        // Position 1 is the first real tag after the "All tags" entry.
        chooseTag(main, List.of("All tags", "Science", "Workshops"), 1);
        waitFor("the Science classes", () -> classes.items != null && titles(classes).equals(List.of("Algebra live", "Chemistry review")));

        FilterableListFragment<?> rooms = openList(main, R.id.drawer_classrooms);
        // The classrooms drawer item opens a different fragment class from the online classes
        // list.
        assertTrue(rooms instanceof ClassListFragment);
        waitFor("the classrooms", () -> rooms.items != null && titles(rooms).equals(List.of("English conversation", "Math olympiad")));
        chooseTag(main, List.of("All tags", "Languages", "Olympiad"), 1);
        waitFor("the Languages classroom", () -> rooms.items != null && titles(rooms).equals(List.of("English conversation")));
        open = tapFirst(main, rooms);
        assertEquals(ClassRoomActivity.class.getName(), open.getComponent().getClassName());
        // A classroom row opens ClassRoomActivity rather than OnlineClassActivity, with that row's
        // id, 11.
        assertEquals(11, open.getIntExtra("classId", 0));
    }

    @Test
    public void aNextPageThatFailsIsAskedAgainOnTheNextScroll() {
        // The server's own handler is kept so the wrapper can hand every request to it except the
        // one it fails.
        StubServer.Handler served = server.handler(StubServer.PANEL, "GET", "v1/onlineclasses");
        AtomicInteger failures = new AtomicInteger();
        server.route(StubServer.PANEL, "GET", "v1/onlineclasses", request -> {
            // Only the first page-2 request fails with 404, because getAndIncrement returns 0 just
            // once. The retry and every later request are served normally. A missing page
            // parameter counts as page 1.
            if (request.intParam("page", 1) == 2 && failures.getAndIncrement() == 0)
                throw new StubServer.HttpError(404, "not there for a moment");
            return served.handle(request);
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FilterableListFragment<?> classes = openList(main, R.id.drawer_online_classes);
        waitFor("the classes", () -> classes.items != null && classes.items.size() == 4);
        classes.pageSize = 2;
        classes.reloadWithFilter();
        // This waits until the failure has happened and loading has stopped, so the count below
        // reflects the state after the error.
        waitFor("the failed second page", () -> failures.get() == 1 && !classes.loading);
        // Only the first page is in the list.
        assertEquals(2, classes.items.size());

        // the user scrolls to the end again, and the list asks its pager
        if (classes.shouldLoad())
            classes.loadNextPage();
        // If the failure had left the list marked as loading, or page 2 counted as fetched,
        // shouldLoad would be false. Nothing would then be requested, and the count below would
        // stay at 2.
        waitFor("the next page", () -> !classes.loading);
        assertEquals(4, classes.items.size());
    }
}
