/*
 * Screen for a classroom session. It finds the class by a slug from the opening link or by an id
 * from the intent extras, shows an info fragment, and acts on that fragment's ClassInfoListener
 * callbacks. Register and join go to the server through OnlineClassApi as request types 9 and 10,
 * and onSuccess tells the replies apart by those numbers. Once onClassLoaded stores the loaded
 * session, the share menu appears and purchase and share can use it. Results from the purchase
 * screen and the opened link reload the info fragment.
 */
package com.welmenex.onlineclass.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.welmenex.amoozaa.R;
import com.android.volley.Request;
import com.welmenex.vod.market.PurchaseActivity;

import androidx.fragment.app.FragmentTransaction;

import app.ui.common.state.view.helper.ViewHelper;

import app.network.ApiRequestHandler;
import app.network.NetworkErrors;
import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.ClassroomSession;
import app.onlineclass.model.OnlineClass;
import app.onlineclass.ClassControls;
import app.onlineclass.ClassInfoListener;
import app.onlineclass.GroupClassInfoFragment;
import app.util.AppUtils;
import app.util.UrlUtils;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ClassRoomActivity extends BetterActivity implements ClassInfoListener, ApiRequestHandler.ApiCallback
{
    /**
     * Null until onClassLoaded runs; onPurchase and the share action read its fields.
     */
    public ClassroomSession classroom;
    public int classId;
    public String classSlug;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_online_class);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            this.classId = extras.getInt("classId");
        }

        Uri uri = getIntentUri();
        if (uri != null)
        {
            // For a link path such as /classroom/abc the segments are [classroom, abc], so the
            // slug is abc. A single-segment path leaves the slug unset.
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 1)
            {
                this.classSlug = pathSegments.get(1);
            }
        }

        loadInfoFragment();
    }

    /**
     * A non-empty slug wins over the id, so a class opened from a link is looked up by slug even
     * when the extras also held an id. replace swaps out any earlier info fragment, which is how
     * register and purchase results refresh the screen.
     */
    public void loadInfoFragment()
    {
        final Fragment infoFragment = new GroupClassInfoFragment();
        Bundle args = new Bundle();
        if (classSlug != null && classSlug.length() > 0)
        {
            args.putString("classSlug", classSlug);
        }
        else
        {
            args.putInt("classId", classId);
        }

        infoFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.class_info_container, infoFragment, null);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_share:
                // This point is reached only after classroom is set, because onCreateOptionsMenu
                // inflates this menu only after onClassLoaded.
                String shareText = getString(R.string.classroom_share_text, this.classroom.title,
                        this.classroom.owner.name);

                AppUtils.shareText(this, shareText + UrlUtils.buildUrl(false, "/classroom/", this.classroom.slug) +
                        "\n\n" + this.classroom.description);

                ViewHelper.logEvent(firebaseAnalytics, "CLASSROOM", this.classroom.title,
                        "classroom/" + this.classroom.id);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRegister()
    {
        HashMap<String, String> params = new HashMap<>();
        // Request type 9 must match the case in onSuccess that reloads the info fragment.
        params.put("id", String.valueOf(this.classId));

        OnlineClassApi api = new OnlineClassApi(this,
                params, 9, Request.Method.POST, this,
                findViewById(R.id.progress_view), false);
        api.execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onJoin()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(this.classId));

        // Request type 10 must match the onSuccess case that opens the returned link.
        OnlineClassApi api = new OnlineClassApi(this,
                params, 10, Request.Method.POST, this,
                findViewById(R.id.progress_view), false);
        api.execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onLeave()
    {
        ClassControls.notifyLeave(this);
    }

    @Override
    public void onPurchase()
    {
        int purchaseItemId = classroom.id;
        String purchaseSlug = classroom.slug;
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("purchaseType", "classroom");
        intent.putExtra("purchaseItemId", purchaseItemId);
        intent.putExtra("purchaseCallback",
                UrlUtils.buildUrl(true, "/classroom/", purchaseSlug));

        // When this request code 101 comes back, onActivityResult reloads the info fragment.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onFullscreen()
    {
        ClassControls.notifyAction(this);
    }

    @Override
    public void onClassLoaded(OnlineClass onlineClass)
    {
        this.setTitle(onlineClass.title);
        // Takes the server id, so later register and join calls send it even when the screen was
        // opened by slug.
        this.classId = onlineClass.id;
        this.classroom = (ClassroomSession) onlineClass;

        invalidateOptionsMenu();
    }

    @Override
    public void onSendMessage(String msg)
    {
        ClassControls.notifyMessage(this, msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The cases fall through without break, so any result that is not cancelled for 101, 102
        // or 103 reloads the info. A cancelled 102 closes the screen, and other cancelled codes do
        // nothing.
        if (resultCode != Activity.RESULT_CANCELED)
        {
            switch (requestCode)
            {
                case 101:
                case 102:
                case 103:
                    loadInfoFragment();
            }
        }
        else
        {
            switch (requestCode)
            {
                case 102:
                    finish();
            }
        }
    }

    @Override
    public boolean hasCachedResponse(int method)
    {
        // Both error hooks hand the decision to NetworkErrors, with this activity as context and
        // the request type as method.
        return NetworkErrors.isHandled(this, method);
    }

    @Override
    public boolean handleError(int method, ApiRequestHandler.ApiResponse err)
    {
        return NetworkErrors.isHandledWithError(this, method, err);
    }

    @Override
    public void onSuccess(int method, JSONObject result)
    {
        String link;
        switch (method)
        {
            case 9:
                loadInfoFragment();
                break;
            case 10:
                link = result.optString("link");
                // The link is opened only when AppUtils.isLongString accepts it. The custom tab
                // returns with request code 103, which reloads the info fragment.
                if (AppUtils.isLongString(link))
                {
                    AppUtils.openCustomTab(this, link, 103);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true with no items keeps the menu empty until the classroom has loaded.
        if (this.classroom == null)
        {
            return true;
        }

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.classroom, menu);

        return true;
    }
}
