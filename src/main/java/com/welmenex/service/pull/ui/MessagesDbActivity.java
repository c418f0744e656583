package com.welmenex.service.pull.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welmenex.amoozaa.R;

import f.m.a.i_2;
import f.m.a.p_2;

import app.message.ui.MessageListFragment;

import ir.yrajabi.BetterActivity;

import java.util.Objects;

/**
 * Hosts MessageListFragment in the container layout.
 */
public class MessagesDbActivity extends BetterActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container);

    Fragment fragment = new MessageListFragment();
    fragment.P0(getIntent().getExtras());
    i_2 fragmentManager = (i_2) d0();
    // Fails here with a NullPointerException before any transaction is built.
    Objects.requireNonNull(fragmentManager);

    p_2 transaction = new f.m.a.a(fragmentManager);

    // Place the message list into the container and commit.
    transaction.i(R.id.container, fragment, null);
    transaction.d();
  }
}
