/*
 * Screen for a streamed online class. It finds the class by link slug or intent id, shows an info
 * fragment, and reacts to that fragment's ClassInfoListener callbacks. Register, join, leave and
 * chat messages are posted through OnlineClassApi as request types 2, 3, 4 and 6, and onSuccess
 * routes the replies by that number. A successful join swaps the info fragment for a player
 * fragment and a chat fragment, and a successful leave closes the screen. onClassLoaded keeps the
 * loaded session, which the share menu, purchase and the player's stream link all read.
 */
package com.welmenex.onlineclass.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welmenex.amoozaa.R;
import com.android.volley.Request;
import com.welmenex.vod.market.PurchaseActivity;

import androidx.fragment.app.FragmentTransaction;

import app.ui.common.state.view.helper.ViewHelper;

import app.network.ApiRequestHandler;
import app.network.NetworkErrors;
import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.OnlineClass;
import app.onlineclass.model.StreamingClassSession;
import app.onlineclass.ClassInfoListener;
import app.onlineclass.ClassMessagesFragment;
import app.onlineclass.ClassPlayerFragment;
import app.onlineclass.OnlineClassInfoFragment;
import app.util.AppUtils;
import app.util.UrlUtils;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OnlineClassActivity extends BetterActivity implements ClassInfoListener, ApiRequestHandler.ApiCallback
{
    /**
     * Null until onClassLoaded runs; share, purchase and the join reply read its fields.
     */
    public StreamingClassSession onlineClass;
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

        // The second path segment is taken as the slug; for example, /onlineclass/xyz gives xyz.
        Uri uri = getIntentUri();
        if (uri != null)
        {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 1)
            {
                this.classSlug = pathSegments.get(1);
            }
        }

        loadInfoFragment();
    }

    /**
     * A non-empty slug is passed instead of the id. addFragment replaces whatever fragment the
     * container holds, so repeated calls refresh the info.
     */
    public void loadInfoFragment()
    {
        final OnlineClassInfoFragment infoFragment = new OnlineClassInfoFragment();
        Bundle args = new Bundle();
        if (classSlug != null && classSlug.length() > 0)
        {
            args.putString("classSlug", classSlug);
        }
        else
        {
            args.putInt("classId", classId);
        }

        addFragment(infoFragment, R.id.class_info_container, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_share:
                // onCreateOptionsMenu inflates this menu only after onlineClass is set, so its
                // fields are available here.
                String shareText = getString(R.string.classroom_share_text, this.onlineClass.title,
                        this.onlineClass.owner.name);

                AppUtils.shareText(this, shareText + UrlUtils.buildUrl(false, "/onlineclass/", this.onlineClass.slug) +
                        "\n\n" + this.onlineClass.description);

                ViewHelper.logEvent(firebaseAnalytics, "ONLINECLASS", this.onlineClass.title,
                        "onlineclass/" + this.onlineClass.id);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRegister()
    {
        HashMap<String, String> params = new HashMap<>();
        // Request type 2 must match the onSuccess case that reloads the info fragment.
        params.put("id", String.valueOf(this.classId));

        OnlineClassApi api = new OnlineClassApi(this,
                params, 2, Request.Method.POST, this,
                findViewById(R.id.progress_view), false);
        api.execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onJoin()
    {
        HashMap<String, String> params = new HashMap<>();
        // Request type 3 must match the onSuccess case that builds the player and chat views.
        params.put("id", String.valueOf(this.classId));

        OnlineClassApi api = new OnlineClassApi(this,
                params, 3, Request.Method.POST, this,
                findViewById(R.id.progress_view), false);
        api.execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onLeave()
    {
        HashMap<String, String> params = new HashMap<>();
        // Request type 4 must match the onSuccess case that closes this screen.
        params.put("id", String.valueOf(this.classId));

        OnlineClassApi api = new OnlineClassApi(this,
                params, 4, Request.Method.POST, this,
                findViewById(R.id.progress_view), false);
        api.execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onPurchase()
    {
        int purchaseItemId = onlineClass.id;
        String purchaseSlug = onlineClass.slug;
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("purchaseType", "onlineclass");
        intent.putExtra("purchaseItemId", purchaseItemId);
        intent.putExtra("purchaseCallback",
                UrlUtils.buildUrl(true, "/onlineclass/", purchaseSlug));

        // Request code 101 makes onActivityResult reload the info fragment when the purchase
        // screen returns without cancelling.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onFullscreen()
    {
        // Hides the chat pane when it is visible and shows it otherwise. It looks the pane up from
        // the window's root view in the activity_online_class layout.
        View chats = getWindow().getDecorView().getRootView().findViewById(R.id.class_chats_container);
        chats.setVisibility(chats.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClassLoaded(OnlineClass onlineClass)
    {
        this.setTitle(onlineClass.title);
        // Stores the server id, so later register, join, leave and message calls use it even when
        // the class was opened by slug.
        this.classId = onlineClass.id;
        this.onlineClass = (StreamingClassSession) onlineClass;

        // Rebuilds the menu so the share item appears now that onlineClass is set.
        invalidateOptionsMenu();
    }

    @Override
    public void onSendMessage(String msg)
    {
        HashMap<String, String> params = new HashMap<>();
        // Messages are keyed by online_class_id, while the other requests here send the class as
        // id.
        params.put("online_class_id", String.valueOf(this.classId));
        params.put("msg", msg);

        // onSuccess has no case for request type 6, so a successful send changes nothing here.
        OnlineClassApi api = new OnlineClassApi(this,
                params, 6, Request.Method.POST,
                this, findViewById(R.id.progress_view), false);
        api.execute(BetterActivity.requestTag, false, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Because there are no breaks, 101 and 102 share the reload when not cancelled. A
        // cancelled 102 finishes the screen.
        if (resultCode != Activity.RESULT_CANCELED)
        {
            switch (requestCode)
            {
                case 101:
                case 102:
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
        switch (method)
        {
            case 2:
                loadInfoFragment();
                break;
            case 3:
                // The info fragment is removed before the player is added, so after joining the
                // info container no longer shows the class details.
                Fragment infoFragment = getSupportFragmentManager().findFragmentById(R.id.class_info_container);
                if (infoFragment != null)
                {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(infoFragment);
                    transaction.commit();
                }

                ClassPlayerFragment playerFragment = new ClassPlayerFragment();
                Bundle playerFragmentArgs = new Bundle();
                playerFragmentArgs.putInt("classId", this.classId);
                // streamLink comes from the session stored by onClassLoaded.
                playerFragmentArgs.putString("classStream", this.onlineClass.streamLink);
                addFragment(playerFragment, R.id.class_player_container, playerFragmentArgs);

                ClassMessagesFragment chatsFragment = new ClassMessagesFragment();
                // The chat fragment gets the same bundle as the player, so it also receives
                // classId and the stream link.
                addFragment(chatsFragment, R.id.class_chats_container, playerFragmentArgs);

                break;
            case 4:
                finish();
                break;
        }
    }

    /**
     * The arguments are set before the transaction commits, so the fragment can read them when it
     * is created. replace drops any fragment already in the container.
     */
    public final void addFragment(Fragment fragment, int containerId, Bundle args)
    {
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment, null);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Until the class has loaded the menu stays empty, which keeps the share action out of
        // reach.
        if (this.onlineClass == null)
        {
            return true;
        }

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.classroom, menu);

        return true;
    }
}
