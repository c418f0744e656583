package com.welmenex.vod;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welmenex.amoozaa.R;

import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

public class FeedbackActivity extends BetterActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);
  }

  /**
   * Sends an email to support team
   *
   * @param v The clicked view
   */
  public void sendEmail(View v) {
    String subject = App.getAppLabel(this);
    String body = AppUtils.getFeedbackEmailBody(this);
    String url = "mailto:feedback@support.example";
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The mailto: scheme limits the chooser to apps that handle it. Subject and body go as extras.
    intent.setData(Uri.parse(url));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    startActivity(Intent.createChooser(intent, getString(R.string.intent_chooser_send_email)));
  }

  /**
   * Opens the rating screen and closes this one.
   *
   * @param v The clicked view
   */
  public void openComments(View v) {
    Intent intent = new Intent(this, RateActivity.class);
    startActivity(intent);
    // Pressing back from the rating screen then skips this screen.
    finish();
  }

}
