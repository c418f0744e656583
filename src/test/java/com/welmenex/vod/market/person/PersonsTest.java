/*
 * Tests the persons list and one person's screen against the market data on the test server. The
 * list is searched, rebuilt in mid-paging and opened on a person. The person screen shows its
 * header, bio, photo gallery, like button and share menu, and sends a guest to log in before
 * liking. It also still shows a person whose load ended while the screen was stopped. persons
 * finds the list's fragment by its tag, and digits and text turn expected numbers and shown text
 * into strings that can be compared.
 */
package com.welmenex.vod.market.person;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.ImageGalleryActivity;
import com.welmenex.vod.profile.ProfileActivity;

import app.person.ui.PersonCastFragment;
import app.profile.NetworkUtils;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ir.yrajabi.BetterActivity;
import stubserver.StubServer;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall screen gives the lists room for the rows the tests count, since a RecyclerView's children
 * are only its laid-out rows.
 */
@Config(qualifiers = "w400dp-h1200dp")
public class PersonsTest extends ServerTest {

    static String digits(String number) {
        // Numbers on screen use the locale's digits, so expected numbers are turned the same way
        // before comparing.
        return AppUtils.convertDigitsToLocale(number);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listSearchesAndOpensAPerson() {
        PersonsListActivity list = Robolectric.buildActivity(PersonsListActivity.class).setup().get();
        // The seed holds three persons, all on the first page.
        waitFor("the persons", () -> persons(list) != null && persons(list).persons != null
                && persons(list).persons.size() == 3);

        // The upper-case query still finds exactly one person, so the search ignores case.
        list.searchView.setQuery("CLAIRE", true);
        waitFor("the search result", () -> persons(list).search != null && persons(list).persons != null
                && persons(list).recyclerView.getChildCount() == 1);
        RecyclerView found = persons(list).recyclerView;
        assertEquals("Claire Dubois", text(found.getChildAt(0), R.id.person_name_fa));
        found.getChildAt(0).performClick();
        Intent person = shadowOf(list).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        // The started screen gets the found person's id, 3.
        assertEquals(3, person.getIntExtra("personID", 0));
    }

    @Test
    public void aRebuiltListGoesOnWithTheNextPage() throws Exception {
        JSONArray seed = server.data("market").getJSONArray("persons");
        // Adds 24 copies of the third person with ids 100 to 123, giving 27 persons, more than the
        // first page's 24.
        for (int i = 0; i < 24; i++)
            seed.put(new JSONObject(seed.getJSONObject(2).toString()).put("person_id", 100 + i));
        PersonsListActivity list = Robolectric.buildActivity(PersonsListActivity.class).setup().get();
        waitFor("the first page", () -> persons(list) != null && persons(list).persons != null
                && persons(list).persons.size() == 24);
        // The list's view is built again, as when its screen comes back.
        list.getSupportFragmentManager().beginTransaction().detach(persons(list)).commitNow();
        // Detach then attach, each committed at once, tears down and rebuilds the fragment's view
        // without a new fragment.
        list.getSupportFragmentManager().beginTransaction().attach(persons(list)).commitNow();
        // At least 27 means the second page, holding the 3 persons left, was added after the
        // rebuild.
        waitFor("the second page", () -> persons(list).persons.size() >= 27);
        // Counting distinct ids catches a page loaded twice: a repeated first page would add
        // copies, not new ids.
        assertEquals(27, persons(list).persons.stream().mapToInt(p -> p.id).distinct().count());
    }

    static PersonCastFragment persons(PersonsListActivity list) {
        // Looks up the list's fragment by the shared request tag; it is null until the activity
        // has added it, which is why the waits check for null first.
        return (PersonCastFragment) list.getSupportFragmentManager().findFragmentByTag(BetterActivity.requestTag);
    }

    @Test
    public void personShowsHeaderBioGalleryAndLikesAndShares() throws Exception {
        Intent intent = new Intent(context(), PersonActivity.class).putExtra("personID", 1).putExtra("personName", "M");
        ActivityController<PersonActivity> controller = Robolectric.buildActivity(PersonActivity.class, intent).setup();
        PersonActivity person = controller.get();
        // The likes count of 1 appears only once the person has loaded, so it marks the end of the
        // load.
        waitFor("the person", () -> text(person.getWindow().getDecorView(), R.id.person_likes).equals(digits("1")));
        assertEquals("Maryam Rahimi", text(person.getWindow().getDecorView(), R.id.person_name_fa));
        assertEquals(3, person.tabLayout.getTabCount());
        waitFor("the bio", () -> person.findViewById(R.id.person_bio_text) != null);
        assertEquals("Teaches English since 2005.", text(person.getWindow().getDecorView(), R.id.person_bio_text));
        // The expected age is this year minus 1980, a plain difference of years.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1980;
        assertEquals("Age " + digits(String.valueOf(age)) + ", born in Tabriz", text(person.getWindow().getDecorView(), R.id.person_age_birthplace));

        // The second tab shows the person's photos in a list with two rows.
        person.viewPager.setCurrentItem(1);
        waitFor("the photos", () -> {
            RecyclerView photos = person.findViewById(R.id.base_list);
            return photos != null && photos.getChildCount() == 2;
        });
        ((RecyclerView) person.findViewById(R.id.base_list)).getChildAt(1).performClick();
        Intent gallery = shadowOf(person).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getStringArrayListExtra("galleryImages").size());
        // Clicking the second photo opens the gallery on index 1 with both images.
        assertEquals(1, gallery.getIntExtra("galleryIndex", 0));

        // A guest is sent to log in; the login's result reloads the screen, where the like is kept.
        person.likeButton.performClick();
        // The guest's click starts the login screen for a result, with request code 100.
        ShadowActivity.IntentForResult login = shadowOf(person).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(100, login.requestCode);
        loginAs(7, "token-of-sara");
        // The result code is the like reason's ordinal plus one, which the screen answers by
        // loading again.
        shadowOf(person).receiveResult(login.intent, NetworkUtils.LoginReason.POR_LIKE_PERSON.ordinal() + 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        PersonActivity user = controller.get();
        // controller.get() now returns a new activity, so the screen was recreated rather than
        // refreshed in place.
        assertNotSame(person, user);
        waitFor("the person again", () -> user.likeButton.getVisibility() == View.VISIBLE
                && text(user.getWindow().getDecorView(), R.id.person_likes).equals(digits("1")));
        user.likeButton.performClick();
        waitFor("the like", () -> text(user.getWindow().getDecorView(), R.id.person_likes).equals(digits("2")));
        JSONArray likes = server.data("market").getJSONArray("persons").getJSONObject(0).getJSONArray("liked_by");
        // The seeded like by user 8 stays first and user 7 is appended, which is why the count
        // went from 1 to 2.
        assertEquals("[8,7]", likes.toString());
        // Once the user has liked, the button turns invisible but keeps its space.
        assertEquals(View.INVISIBLE, user.likeButton.getVisibility());

        shadowOf(user).clickMenuItem(R.id.action_share_person);
        Intent share = shadowOf(user).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Maryam Rahimi (Maryam Rahimi) on Amoozaa: http://vod.example/person/1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailLeftWhileLoadingComesOnReturnWithTheAgeOfOneBornIn2001() throws Exception {
        // The third person gets a birthday so that the bio shows an age.
        JSONObject claire = server.data("market").getJSONArray("persons").getJSONObject(2).put("birthday", "2001-03-04");
        CountDownLatch back = new CountDownLatch(1);
        // Each person request waits on the latch for up to ten seconds, so the answer can be held
        // back until the screen is stopped.
        server.route(StubServer.MAIN, "GET", "v1/person", request -> {
            back.await(10, TimeUnit.SECONDS);
            return StubServer.Response.ok(StubServer.obj("status", true, "person", claire));
        });
        Intent intent = new Intent(context(), PersonActivity.class).putExtra("personID", 3);
        ActivityController<PersonActivity> controller = Robolectric.buildActivity(PersonActivity.class, intent).setup();
        // The trailing space matches the single-person path but not a path that goes on as
        // persons.
        waitFor("the request", () -> server.log.stream().anyMatch(line -> line.contains("v1/person ")));
        controller.pause().stop();
        // The answer is released only after the screen has stopped, so it arrives while the screen
        // is away.
        back.countDown();
        // Bringing the screen back must show the data that came in while it was stopped.
        controller.restart().resume();
        PersonActivity person = controller.get();
        waitFor("the bio", () -> person.findViewById(R.id.person_bio_text) != null);
        int age = Calendar.getInstance().get(Calendar.YEAR) - 2001;
        assertEquals("Age " + digits(String.valueOf(age)) + ", born in Lyon", text(person.getWindow().getDecorView(), R.id.person_age_birthplace));
    }
}
