/*
 * Hosts a MessageListFragment in the container layout and passes the launching intent's extras
 * through unchanged as the fragment's arguments.
 */
package com.welmenex.service.pull.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welmenex.amoozaa.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.message.ui.MessageListFragment;

import ir.yrajabi.BetterActivity;

public class MessagesDbActivity extends BetterActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);

    Fragment fragment = new MessageListFragment();
    // When the intent has no extras, the fragment gets null arguments.
    fragment.setArguments(getIntent().getExtras());
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    // Place the message list into the container and commit.
    transaction.replace(R.id.container, fragment, null);
    transaction.commit();
  }
}
