/*
 * An activity that only calls the AppCompat onCreate and sets no content view.
 */
package com.welmenex.vod;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class IntroActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
