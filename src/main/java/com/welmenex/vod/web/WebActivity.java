package com.welmenex.vod.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.welmenex.amoozaa.R;

import app.ui.web.WebFragment;
import app.ui.web.WebFragmentListener;

import ir.yrajabi.BetterActivity;

/**
 * Shows the page of the extra url in a WebFragment, under the extra caption when one is given.
 */
public class WebActivity extends BetterActivity implements WebFragmentListener {

    /**
     * Opens the page; newTask is needed from a context outside an activity, noHistory leaves no
     * trace of the page once the user moves on.
     */
    public static void open(Context context, String url, boolean newTask, boolean noHistory) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (noHistory)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.web_toolbar);
        setSupportActionBar(toolbar);
        // open() never sets a caption; without one the title stays as it is.
        String caption = getIntent().getStringExtra("caption");
        if (caption != null)
            setTitle(caption);

        // After recreation the fragment is restored; adding it again would stack a second page.
        if (savedInstanceState == null) {
            WebFragment fragment = new WebFragment();
            Bundle args = new Bundle();
            args.putString("url", getIntent().getStringExtra("url"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.web_container, fragment).commit();
        }
    }

    @Override
    public void onUrlChanged(String url) {
        // A URL with no host gives null, which clears the subtitle.
        getSupportActionBar().setSubtitle(Uri.parse(url).getHost());
    }

    @Override
    public void onBackRequested() {
        // The fragment's back request closes the screen; the caller then resumes, e.g.
        // PurchaseActivity checks the payment.
        finish();
    }
}
