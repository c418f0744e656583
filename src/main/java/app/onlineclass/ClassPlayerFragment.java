/*
 * Hosts the stream player for one class. The arguments give the class id and stream address.
 * onCreateView wraps the player view in a PlayerController, onResume asks it to play an item built
 * from them, and onPause stores the position before releasing the inner player. The fullscreen
 * button in the player controls goes to the host listener, and onDestroy releases the controller.
 */
package app.onlineclass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.welmenex.amoozaa.R;

import com.google.android.exoplayer2.SimpleExoPlayer;
import app.player.PlaybackItem;
import app.player.PlayerController;
import app.util.AppUtils;

/**
 * Plays the class stream. The player is built in onResume and dropped in onPause, so each onResume starts playback
 * anew.
 */
public class ClassPlayerFragment extends BaseClassFragment implements View.OnClickListener {

    public PlayerController playerHelper;
    public int classId;
    public String classStream;
    public PlayerView playerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_online_class_player, container, false);
        playerView = v.findViewById(R.id.player_view);
        // The callbacks object overrides nothing, so no player events are handled here.
        playerHelper = new PlayerController(requireContext(), playerView, null, new PlayerController.PlayerCallbacks() {
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fullscreen button belongs to the player's control layout, so it is looked up on
        // playerView.
        playerView.findViewById(R.id.exo_fullscreen_button).setOnClickListener(this);
        playerView.showController();
    }

    /**
     * Nothing to reload here; playback restarts only through onResume.
     */
    @Override
    public void resetAndLoad() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            classId = getArguments().getInt("classId");
            classStream = getArguments().getString("classStream");
        }
    }

    @Override
    public void onDestroy() {
        // The helper is released before the fragment's own onDestroy runs.
        playerHelper.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_fullscreen_button:
                listener.onFullscreen();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keep the playback position and release the player
        SimpleExoPlayer player = playerHelper.player;
        // The position is saved on the helper before release. Nulling the player makes a second onPause
        // do nothing.
        if (player != null) {
            playerHelper.resumePosition = player.getCurrentPosition();
            playerHelper.player.release();
            playerHelper.player = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The item id is "class" plus the class id, e.g. class42 for id 42.
        PlaybackItem item = new PlaybackItem("class" + classId,
                classStream, null, null, null, false, true, 0);
        playerHelper.play(item);

        // With a VPN active, an indefinite hint is shown on every resume; its OK action only
        // dismisses it.
        if (AppUtils.isVpnConnected(requireContext())) {
            Snackbar snackbar = Snackbar.make(playerView, R.string.toast_turn_vpn_off_to_speedup, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.dialog_ok, view -> {

            });
            snackbar.show();
        }
    }
}
