/*
 * Full-screen video player screen that drives a PlayerController from intent extras. onCreate
 * wires the views and reads the stream fields and a saved resume position. onResume starts
 * playback and reapplies the chosen speed; onPause stores the current position under userId, then
 * releases the player and sets it to null, so each pause and resume pair works with a new player.
 * The controller calls back here for pause state, video size, track changes and artwork, which
 * drive the play/pause animation, resize mode, quality label and seek preview. A shared Handler
 * hides the action bar and system UI after a delay, and the quality panel opens and closes with a
 * circular reveal.
 */
package com.welmenex.vod.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.github.rubensousa.previewseekbar.PreviewView;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.circularreveal.CircularRevealCompat;
import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.snackbar.Snackbar;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.player.widgets.PlayPauseView;
import com.welmenex.vod.player.widgets.PreviewTimeBar;
import com.welmenex.vod.player.widgets.TrackSelectorView;

import app.util.AppUtils;
import app.player.PlaybackItem;
import app.player.PlayerController;
import app.ui.progress.ProgressDrawable;
import app.ui.progress.ReverseOnStartListener;

import ir.yrajabi.BetterActivity;

import java.text.DecimalFormat;

public class PlayerActivity extends BetterActivity implements View.OnClickListener,
        PlayerController.PlayerCallbacks, PlayerControlView.VisibilityListener, PreviewView.OnPreviewChangeListener {
    /**
     * Set true on creation and false by hideControls; onRootClick hides the controls only while it
     * is true.
     */
    public boolean controlsVisible;

    /**
     * Reset from the video's aspect ratio on every size change; the size toggle flips it between
     * the two modes.
     */
    public ResizeMode resizeMode = ResizeMode.VIDEO_RESIZE_MODE_FIT;
    /**
     * Starts at 1x and survives player recreation, because onResume reapplies it to each new
     * player.
     */
    public PlaybackSpeed playbackSpeed = PlaybackSpeed.PLAYBACK_SPEED_10;

    public String streamLink;
    public String streamImage, streamSubtitle, streamPreviewSprite;
    public boolean showAds;
    public String userId;             // The userId used to save playback position
    /**
     * Loaded from preferences keyed by userId only when it is not already positive; then passed
     * into every PlaybackItem.
     */
    public long resumePosition;       // The playback position used to start media from

    public PlayerView playerView;
    public View rootView, titleLayout, qualityFrame;
    public Button qualitySelector;

    public PlayerController playbackController;
    public PlayPauseView playPauseView;
    public PreviewTimeBar previewTimeBar;

    public Toast toast;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        controlsVisible = true;
        playerView = findViewById(R.id.player_view);
        previewTimeBar = playerView.findViewById(R.id.exo_progress);
        playbackController = new PlayerController(this, playerView, findViewById(R.id.imageView), this);
        rootView = playerView;

        titleLayout = findViewById(R.id.player_title_layout);
        qualityFrame = findViewById(R.id.player_quality_selector_frame);
        qualitySelector = findViewById(R.id.player_quality_selector);

        playPauseView = findViewById(R.id.exo_play_pause);
        playPauseView.setOnClickListener(this);
        findViewById(R.id.exo_size_toggle).setOnClickListener(this);
        findViewById(R.id.exo_speed_toggle).setOnClickListener(this);
        findViewById(R.id.player_exit_btn).setOnClickListener(this);
        previewTimeBar.previewListeners.add(this);
        // The controller acts as the time bar's preview loader.
        previewTimeBar.setPreviewLoader(playbackController);
        // Preview stays off from creation until the refreshArtwork() callback enables it.
        previewTimeBar.setPreviewEnabled(false);

        qualitySelector.setOnClickListener(this);

        playerView.setControllerVisibilityListener(this);
        // A tap on the player surface closes an open quality panel; if none is open, it hides the
        // controls.
        rootView.setOnClickListener(this::onRootClick);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            streamLink = bundle.getString("streamLink");
            streamImage = bundle.getString("streamImage");
            streamSubtitle = bundle.getString("streamSubtitle");
            streamPreviewSprite = bundle.getString("streamPreviewSprite");
            showAds = bundle.getBoolean("streamShowAds");
            String caption = bundle.getString("caption");
            if (caption != null) {
                AppUtils.setTextOrHide(findViewById(R.id.player_title), caption);
                setTitle(caption);
            }

            // Defaults to an empty id, which skips loading a saved position here.
            userId = bundle.getString("uid", "");
            if (userId.length() > 0 && resumePosition <= 0)
                resumePosition = AppUtils.getLongPreference(this, userId);
        }
    }

    @Override
    public void onDestroy() {
        playbackController.release();
        cancelToast();
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the controls 100 ms after creation completes.
        scheduleHideControls(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new PlaybackItem is built on each resume from the stored extras and resumePosition.
        playbackController.play(new PlaybackItem(userId, streamLink, streamImage, streamSubtitle, streamPreviewSprite,
                showAds, true, resumePosition));
        // The chosen speed goes on with the new player.
        playbackController.player.setPlaybackParameters(new PlaybackParameters(playbackSpeed.getSpeedValue(), 1f));
        scheduleHideControls(100);

        if (AppUtils.isVpnConnected(this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.player_view), R.string.toast_turn_vpn_off_to_speedup, Snackbar.LENGTH_INDEFINITE);
            // The action's handler is empty; tapping it only dismisses the indefinite snackbar.
            snackbar.setAction(R.string.dialog_ok, view -> {});
            snackbar.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the playback position of this item
        SimpleExoPlayer player = playbackController.player;
        if (player != null) {
            // This saved value is what onCreate reads on a later launch with the same userId.
            AppUtils.saveLongPreference(this, userId, player.getCurrentPosition());
        }

        // Release the player, keeping its position
        PlayerController controller = playbackController;
        SimpleExoPlayer currentPlayer = controller.player;
        if (currentPlayer != null) {
            // The position is kept on the controller before the player is released. The null
            // player then makes the play/pause, speed and preview handlers skip player calls until
            // onResume creates a new one.
            controller.resumePosition = currentPlayer.getCurrentPosition();
            controller.player.release();
            controller.player = null;
        }
    }

    @Override
    public void refreshArtwork() {
        previewTimeBar.setPreviewEnabled(true);
    }

    /**
     * The toast field holds only the latest toast, so each new resize or speed toast cancels the
     * previous one first.
     */
    public final void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    // region Fullscreen section

    // A handler for hiding controls by itself if user ignore the UI
    public final Handler handler = new Handler();
    /**
     * Immersive sticky full screen: the bars are hidden, and the stable layout keeps the video
     * from moving when a swipe brings them back for a moment.
     */
    public final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    public final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    public final Runnable hideControlsRunnable = this::hideControls;

    /**
     * Removing first leaves at most one pending hide, so repeated calls restart the delay instead
     * of stacking.
     */
    public final void scheduleHideControls(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }

    /**
     * The action bar hides at once and the system UI 300 ms later; any pending action-bar show is
     * removed so it cannot undo this.
     */
    public final void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        controlsVisible = false;
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    public void onRootClick(View v) {
        // An open quality panel consumes the tap: it is closed and the controls are left as they
        // are.
        if (hideQualityPanel())
            return;

        if (controlsVisible) {
            hideControls();
        }
    }

    // endregion

    // region Playback section


    public enum ResizeMode {
        VIDEO_RESIZE_MODE_FIT, VIDEO_RESIZE_MODE_ZOOM;

        public ResizeMode toggle() {
            // XOR with 1 swaps ordinals 0 and 1, so FIT and ZOOM alternate; this depends on the
            // enum having exactly these two values.
            return values()[ordinal() ^ 1];
        }
    }

    public enum PlaybackSpeed {
        PLAYBACK_SPEED_025, PLAYBACK_SPEED_05, PLAYBACK_SPEED_10, PLAYBACK_SPEED_20, PLAYBACK_SPEED_40;

        public String getSpeedString() {
            // "#.##" keeps up to two decimals: 0.25 shows "0.25x", 0.5 "0.5x", 1
            // "1x", 4 "4x".
            return new DecimalFormat("#.##").format(getSpeedValue()) + "x";
        }

        public float getSpeedValue() {
            // The speed is 2^(ordinal-2): ordinals 0 to 4 give 0.25, 0.5, 1, 2 and 4.
            return (float) Math.pow(2, ordinal() - 2);
        }

        public PlaybackSpeed toggle() {
            // Cycles upward and wraps, so 4x goes back to 0.25x.
            int nextIndex = ordinal() + 1;
            if (nextIndex >= values().length) {
                nextIndex = 0;
            }

            return values()[nextIndex];
        }
    }

    /**
     * With setToDefault the mode comes from the aspect ratio. Otherwise the current resizeMode is
     * applied and shown in a toast, and width and height are ignored.
     */
    public final void applyResizeMode(int width, int height, boolean setToDefault) {
        if (setToDefault) {
            // Ratios below 1.5 zoom to fill: 1440x1080 gives 1.33, so ZOOM; 1920x1080 gives 1.78,
            // so FIT. A height of 0 gives Infinity or NaN, and both fail the test, which picks
            // FIT.
            if (width / (float) height < 1.5f) {
                resizeMode = ResizeMode.VIDEO_RESIZE_MODE_ZOOM;
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            } else {
                resizeMode = ResizeMode.VIDEO_RESIZE_MODE_FIT;
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }
        } else {
            cancelToast();
            int stringResId;
            if (resizeMode == ResizeMode.VIDEO_RESIZE_MODE_FIT) {
                stringResId = R.string.player_resize_mode_fit;
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            } else {
                stringResId = R.string.player_resize_mode_zoom;
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            }

            toast = BetterActivity.showToast(this, R.layout.toast_large, R.id.toast_text, getText(stringResId), Toast.LENGTH_SHORT, ToastType.TOAST_NONE, Gravity.RIGHT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play_pause: {
                // A reversed drawable is read as paused, so the tap sets play-when-ready;
                // otherwise it pauses.
                boolean isPlay = playPauseView.drawable.reversed;
                SimpleExoPlayer player = playbackController.player;
                if (player != null) {
                    player.setPlayWhenReady(isPlay);
                }
                break;
            }
            case R.id.exo_size_toggle:
                resizeMode = resizeMode.toggle();
                // The zero sizes are unused, because setToDefault is false.
                applyResizeMode(0, 0, false);
                break;
            case R.id.exo_speed_toggle: {
                // Each tap steps 0.25x to 0.5x to 1x to 2x to 4x, then back to 0.25x.
                playbackSpeed = playbackSpeed.toggle();
                float speed = playbackSpeed.getSpeedValue();

                // Apply the new speed to the player's playback parameters
                SimpleExoPlayer player = playbackController.player;
                PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1f);
                // When the speed already matches, nothing is sent and no listeners are notified.
                // Without a player (paused, still in sight) onResume applies it.
                if (player != null)
                    player.setPlaybackParameters(playbackParameters);

                cancelToast();
                String message;
                // Exact comparison holds because the speeds are powers of two; ordinal 2 yields
                // exactly 1f.
                if (speed == 1f) {
                    message = getString(R.string.player_playback_speed_normal);
                } else {
                    // For example, 2x shows the fast label followed by "2x", and 0.5x the slow
                    // label followed by "0.5x".
                    message = getString(speed > 1 ? R.string.player_playback_speed_fast : R.string.player_playback_speed_slow)
                            + " " + playbackSpeed.getSpeedString();
                }

                toast = BetterActivity.showToast(this, R.layout.toast_large, R.id.toast_text, message, Toast.LENGTH_SHORT, ToastType.TOAST_NONE, Gravity.LEFT);
                break;
            }
            case R.id.player_quality_selector:
                // The panel opens only while the track selector has mapped track info.
                if (playbackController.trackSelector.getCurrentMappedTrackInfo() != null) {
                    TrackSelectorView trackSelectorView = findViewById(R.id.player_quality_selector_view);
                    trackSelectorView.trackSelector = playbackController.trackSelector;
                    // Each time the panel opens, renderer 0 is shown with no override preset.
                    trackSelectorView.rendererIndex = 0;
                    trackSelectorView.override = null;
                    trackSelectorView.updateViews();

                    // The reveal grows from the frame's top-left corner to its diagonal, the
                    // farthest point, so the whole frame is covered; a 300x400 frame ends at
                    // radius 500.
                    Animator animator = CircularRevealCompat.createCircularReveal((CircularRevealWidget) qualityFrame, 0, 0, 0,
                            (float) Math.sqrt(Math.pow(qualityFrame.getWidth(), 2) + Math.pow(qualityFrame.getHeight(), 2)));
                    qualityFrame.setVisibility(View.VISIBLE);
                    animator.start();
                }
                break;
            case R.id.player_exit_btn:
                finish();
        }
    }

    /**
     * Preview start and movement need no action here; only releasing the preview seeks.
     */
    @Override
    public void onStartPreview(PreviewView timeBar, int position) {

    }

    @Override
    public void onPreview(PreviewView timeBar, int position, boolean fromUser) {

    }

    @Override
    public void onStopPreview(PreviewView timeBar, int position) {
        SimpleExoPlayer player = playbackController.player;
        if (player != null) {
            // Seeks within the current window to the released position and starts playback, even
            // if it was paused before.
            player.seekTo(player.getCurrentWindowIndex(), position);
            playbackController.player.setPlayWhenReady(true);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // Animates only when the drawable's state differs from the requested one, so repeated
        // calls with the same value do nothing.
        if (playPauseView.drawable.reversed != paused) {
            // A running transition is cancelled first, so two animator sets never drive the
            // drawable at once.
            AnimatorSet animatorSet = playPauseView.animatorSet;
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            playPauseView.animatorSet = new AnimatorSet();
            boolean isPlay = playPauseView.drawable.reversed;
            // Color and progress run together for 200 ms with deceleration. A reversed drawable
            // heads to pauseColor with progress from 1 to 0; otherwise it heads to playColor with
            // progress from 0 to 1.
            ObjectAnimator colorAnimator = ObjectAnimator.ofInt(playPauseView, PlayPauseView.COLOR,
                    isPlay ? playPauseView.pauseColor : playPauseView.playColor);
            colorAnimator.setEvaluator(new ArgbEvaluator());
            ProgressDrawable drawable = playPauseView.drawable;
            Animator progressAnimator = ObjectAnimator.ofFloat(drawable, ProgressDrawable.PROGRESS,
                    drawable.reversed ? 1f : 0f, drawable.reversed ? 0f : 1f);
            progressAnimator.addListener(new ReverseOnStartListener(drawable));
            playPauseView.animatorSet.setInterpolator(new DecelerateInterpolator());
            playPauseView.animatorSet.setDuration(200);
            playPauseView.animatorSet.playTogether(colorAnimator, progressAnimator);
            playPauseView.animatorSet.start();
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // Shown controls bring the title items to full opacity. Hidden controls dim them to 0.3
        // over 500 ms but leave them visible, and only the title text becomes invisible.
        if (visibility == View.VISIBLE) {
            titleLayout.setBackgroundResource(R.drawable.toolbar_bg);
            titleLayout.findViewById(R.id.player_title_logo)
                    .animate()
                    .alpha(1f)
                    .setDuration(500);
            titleLayout.findViewById(R.id.player_exit_btn)
                    .animate()
                    .alpha(1f)
                    .setDuration(500);
            qualitySelector.animate()
                    .alpha(1f)
                    .setDuration(500);
            qualitySelector.setActivated(true);
            titleLayout.findViewById(R.id.player_title).setVisibility(View.VISIBLE);
        } else {
            titleLayout.setBackground(null);
            titleLayout.findViewById(R.id.player_title_logo)
                    .animate()
                    .alpha(0.3f)
                    .setDuration(500);
            titleLayout.findViewById(R.id.player_exit_btn)
                    .animate()
                    .alpha(0.3f)
                    .setDuration(500);
            qualitySelector.animate()
                    .alpha(0.3f)
                    .setDuration(500)
                    .withEndAction(() -> qualitySelector.setActivated(false));
            titleLayout.findViewById(R.id.player_title).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The label uses only the height, e.g. 720 for a 1280x720 stream, formatted into the
        // quality string.
        String resolution = String.format(getString(R.string.player_quality_label), height);

        qualitySelector.setText(resolution);
        // Each size change resets the resize mode from the aspect ratio and overrides a manual
        // toggle.
        applyResizeMode(width, height, true);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Any track change closes the quality panel, including one made from the panel itself.
        hideQualityPanel();
    }

    /**
     * Returns true when the panel was visible and a closing reveal started, which lets onRootClick
     * swallow the tap.
     */
    public final boolean hideQualityPanel() {
        if (qualityFrame.getVisibility() == View.VISIBLE) {
            // The reverse of the opening reveal: the radius shrinks from the diagonal to 0 at the
            // top-left corner.
            Animator animator = CircularRevealCompat.createCircularReveal((CircularRevealWidget) qualityFrame, 0, 0,
                    (float) Math.sqrt(Math.pow(qualityFrame.getWidth(), 2) + Math.pow(qualityFrame.getHeight(), 2)), 0);
            // The frame is hidden once the closing reveal has been seen.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    qualityFrame.setVisibility(View.GONE);
                }
            });
            animator.start();
            return true;
        }

        return false;
    }
    // endregion
}
