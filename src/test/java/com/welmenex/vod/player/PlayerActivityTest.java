/*
 * Robolectric tests of PlayerActivity and its PlayerController, playing media served by the local
 * ServerTest server. They cover resuming from a saved position, which is stored as a long
 * preference under the file's uid and written on pause, and rebuilding the ExoPlayer after it
 * falls behind the live window. They also cover HLS with a subtitle, the play, resize, speed,
 * title bar and exit controls, and the quality panel that lists HLS variants. Pausing releases the
 * player, leaving playbackController.player null until the next resume, so each test ends with
 * pause and then destroy to free its player.
 */
package com.welmenex.vod.player;

import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.player.widgets.TrackSelectorView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.download.DownloadControllerTest;
import app.home.model.FileItem;
import app.player.PlayerController;
import app.util.AppUtils;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerActivityTest extends ServerTest {

    /** Opens the player the way AppUtils.openVideoPlayer asks for it and waits until it is ready. */
    static ActivityController<PlayerActivity> openPlayer(FileItem item) {
        // openVideoPlayer only starts the activity; Robolectric records that intent on the
        // application instead of launching it, so the intent is taken from there and passed to
        // buildActivity.
        AppUtils.openVideoPlayer(context(), item.title, item, null);
        Intent intent = shadowOf((Application) context()).getNextStartedActivity();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // player stays null until the controller creates it, so the null check must come before
        // the playback state is read.
        waitFor("the player ready", () -> controller.get().playbackController.player != null
                && controller.get().playbackController.player.getPlaybackState() == Player.STATE_READY);
        return controller;
    }

    static String toastText() {
        // Reads the newest toast through its custom layout; this throws if no toast has been
        // shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void playSeeksToTheSavedPositionAndSavesItOnPause() {
        // Sets the stored position under the same key that the FileItem below is given as its uid.
        AppUtils.saveLongPreference(context(), "lesson-1", 3000);
        ActivityController<PlayerActivity> controller = openPlayer(DownloadControllerTest.file(server.baseUrl() + "main/media/lesson.mp3", "lesson-1"));
        PlayerActivity activity = controller.get();
        assertEquals("Lesson 1", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        // 10 008 ms is the length of the served lesson.mp3.
        assertEquals(10_008, activity.playbackController.player.getDuration());
        // The check is at least 3000, not equal, because playback may already have moved on from
        // the saved position.
        assertTrue(activity.playbackController.player.getCurrentPosition() >= 3000);

        activity.playbackController.player.seekTo(6000);
        // Pausing releases the player and saves the current position both to the preference and to
        // resumePosition. The check allows a saved value from 6000 up to 7000 because playback can
        // run on a little after the seek.
        controller.pause();
        assertNull(activity.playbackController.player);
        long saved = AppUtils.getLongPreference(context(), "lesson-1");
        assertTrue(saved >= 6000 && saved < 7000);
        assertEquals(saved, activity.playbackController.resumePosition);

        // back on screen, the new player continues from where the last one stopped
        // a speed chosen while paused (still in sight, in multi-window) is shown and applied on resume
        activity.findViewById(R.id.exo_speed_toggle).performClick();
        // The speed toggle still works while no player exists: it moves from 1x to 2x and shows
        // the toast, and the new speed is applied later.
        assertEquals("Fast 2x", toastText());
        // Resume builds a new player, which seeks to the saved position and takes the chosen
        // speed.
        controller.resume();
        waitFor("the player ready again", () -> activity.playbackController.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(activity.playbackController.player.getCurrentPosition() >= saved);
        // A delta of 0 works because 2, 4, 0.25, 0.5 and 1 are all exact as floats.
        assertEquals(2f, activity.playbackController.player.getPlaybackParameters().speed, 0f);
        controller.pause().destroy();
    }

    @Test
    public void fallingBehindTheLiveWindowPlaysOnANewPlayerAndReleasesTheOld() {
        ActivityController<PlayerActivity> controller = openPlayer(DownloadControllerTest.file(server.baseUrl() + "main/media/lesson.mp3", "lesson-1"));
        PlayerController playback = controller.get().playbackController;
        SimpleExoPlayer old = playback.player;
        // Passing this error to the controller makes it replace the player: a new instance is
        // created and the old one is released, which puts it in STATE_IDLE.
        playback.onPlayerError(ExoPlaybackException.createForSource(new BehindLiveWindowException()));
        assertNotSame(old, playback.player);
        assertEquals(Player.STATE_IDLE, old.getPlaybackState());
        waitFor("the new player ready", () -> playback.player.getPlaybackState() == Player.STATE_READY);
        controller.pause().destroy();
    }

    @Test
    public void playsHlsWithItsSubtitle() {
        // Built by hand with the uid, streamLink and streamSubtitle extras, so openVideoPlayer is
        // not used.
        Intent intent = new Intent(context(), PlayerActivity.class).putExtra("uid", "lesson-2")
                .putExtra("streamLink", server.baseUrl() + "main/media/hls/master.m3u8")
                .putExtra("streamSubtitle", server.baseUrl() + "main/media/lesson.srt");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The subtitle is loaded alongside the stream, so the test waits until the server has
        // logged its request.
        waitFor("the subtitle loaded", () -> server.log.toString().contains("/main/media/lesson.srt"));
        assertTrue(server.log.toString().contains("/main/media/hls/master.m3u8"));
        // A request for the low variant playlist shows that the player read the master playlist
        // and went on to a variant.
        assertTrue(server.log.toString().contains("/main/media/hls/low/index.m3u8"));
        controller.pause().destroy();
    }

    @Test
    public void controlsPlayPauseResizeSpeedExitAndTitleBar() {
        ActivityController<PlayerActivity> controller = openPlayer(DownloadControllerTest.file(server.baseUrl() + "main/media/lesson.mp3", "lesson-1"));
        PlayerActivity activity = controller.get();
        Player player = activity.playbackController.player;

        // playing shows the pause bars (reversed false); a tap pauses, the next one plays again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.playPauseView.drawable.reversed);
        activity.playPauseView.performClick();
        // Advancing the main looper by 500 ms lets work posted there, such as the icon change, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.getPlayWhenReady());
        assertTrue(activity.playPauseView.drawable.reversed);
        activity.playPauseView.performClick();
        assertTrue(player.getPlayWhenReady());

        // The resize toggle alternates between ZOOM and FIT, with a toast for each.
        activity.findViewById(R.id.exo_size_toggle).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.playerView.getResizeMode());
        assertEquals("Zoom", toastText());
        activity.findViewById(R.id.exo_size_toggle).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, activity.playerView.getResizeMode());
        assertEquals("Fit", toastText());

        // the speed cycles 1x -> 2x -> 4x -> 0.25x -> 0.5x -> 1x
        String[] toasts = {"Fast 2x", "Fast 4x", "Slow 0.25x", "Slow 0.5x", "Normal speed"};
        float[] speeds = {2f, 4f, 0.25f, 0.5f, 1f};
        for (int i = 0; i < speeds.length; i++) {
            activity.findViewById(R.id.exo_speed_toggle).performClick();
            assertEquals(speeds[i], player.getPlaybackParameters().speed, 0f);
            assertEquals(toasts[i], toastText());
        }

        activity.playerView.hideController();
        // Hiding the controller makes the title bar INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_title).getVisibility());
        activity.playerView.showController();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_title).getVisibility());

        activity.findViewById(R.id.player_exit_btn).performClick();
        // The exit button finishes the activity.
        assertTrue(activity.isFinishing());
        controller.pause().destroy();
    }

    @Test
    public void qualityPanelListsTheVariantsAndAppliesTheChoice() {
        // An AVC decoder description for 1920 by 1080 at Baseline profile, level 4, is handed to
        // DownloadControllerTest.addDecoder, so that the HLS variants' H.264 video can be treated
        // as decodable here.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        DownloadControllerTest.addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}));
        Intent intent = new Intent(context(), PlayerActivity.class).putExtra("uid", "lesson-2")
                .putExtra("streamLink", server.baseUrl() + "main/media/hls/master.m3u8");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        DefaultTrackSelector trackSelector = activity.playbackController.trackSelector;
        // The panel needs the mapped track info, which exists only after the tracks have been
        // read.
        waitFor("the tracks", () -> trackSelector.getCurrentMappedTrackInfo() != null);

        activity.findViewById(R.id.player_quality_selector).performClick();
        assertEquals(View.VISIBLE, activity.qualityFrame.getVisibility());
        TrackSelectorView view = activity.findViewById(R.id.player_quality_selector_view);
        // Three rows: "Auto" first, then one row per variant, each labelled with its height and
        // bitrate.
        assertEquals(3, view.getChildCount());
        assertEquals("Auto", ((TextView) view.getChildAt(0)).getText().toString());
        assertEquals("720p , 900 kbps", ((TextView) view.getChildAt(2)).getText().toString());

        // Row 2 selects track 1, because row i stands for track i - 1 after the Auto row; the
        // choice becomes a SelectionOverride on renderer 0.
        view.getChildAt(2).performClick();
        TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0);
        DefaultTrackSelector.SelectionOverride override = trackSelector.getParameters().getSelectionOverride(0, groups);
        assertNotNull(override);
        assertTrue(override.containsTrack(1));
        // new tracks (here the player's callback, as the MP3 segments can't feed an H.264 track) close it
        activity.playbackController.onTracksChanged(groups, activity.playbackController.player.getCurrentTrackSelections());
        // The panel hides itself with GONE once the tracks change.
        waitFor("the panel closed", () -> activity.qualityFrame.getVisibility() == View.GONE);
        controller.pause().destroy();
    }
}
