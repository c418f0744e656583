/*
 * Builds an ExoPlayer for a PlaybackItem, binds it to the player view, and picks where media bytes
 * come from: the download cache when the tracker holds a non-failed download for the item's key,
 * otherwise the network, with an HLS or progressive source chosen from the item's URL. A subtitle
 * URL adds a SubRip source that is merged with the media. Player events are passed on to
 * PlayerCallbacks. A timeline change schedules a load of the thumbnail image into artworkBitmap,
 * which loadPreview crops for the seek-bar preview. A playback error stores the position in
 * resumePosition, and an error from falling behind the live window replays the same item from that
 * position.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.welmenex.amoozaa.R;
import com.github.rubensousa.previewseekbar.PreviewLoader;
import com.welmenex.vod.App;

import app.util.AppUtils;
import app.download.DownloadController;
import app.download.DownloadTracker;
import app.player.media.RetryPolicy;
import app.player.media.ThumbnailTileTransform;

import io.github.inflationx.calligraphy3.TypefaceUtils;

/**
 * Plays a {@link PlaybackItem} in a {@link PlayerView}, reading downloaded items from the download cache.
 *
 * @see #play
 * @see PlaybackItem
 */
public final class PlayerController implements Player.EventListener, PlaybackPreparer, VideoListener, PreviewLoader {

    /**
     * Target of the seek-bar preview; loadPreview does nothing while this is null.
     */
    public ImageView artworkView;
    /**
     * The item last passed to play; onTimelineChanged reads its thumbnail URL and onPlayerError
     * replays it.
     */
    public PlaybackItem mediaItem;
    public DefaultTrackSelector trackSelector;
    /**
     * A new player replaces the old one on each play call; it is null after release.
     */
    public SimpleExoPlayer player;
    public PlayerView playerView;
    /**
     * The last thumbnail image loaded by loadArtwork; stays null until a load succeeds.
     */
    public Bitmap artworkBitmap;
    /**
     * Set to null by release, after which loadArtwork returns at once.
     */
    public Context context;
    /**
     * Called without a null check from several event handlers, so it must be non-null while the
     * player sends events.
     */
    public PlayerCallbacks listener;
    /**
     * Set on each player error. Play seeks here when it is positive, and otherwise to the item's
     * startPosition: an error at 42000 ms makes the replay seek to 42000, while the initial 0
     * falls back to startPosition.
     */
    public long resumePosition;

    public final DataSource.Factory createDataSourceFactory(boolean isDownloaded) {
        if (isDownloaded) {
            // Downloaded media is read from the download cache, with the network as upstream
            DownloadController downloadController = App.getDownloadController();
            Cache cache = downloadController.getDownloadCache();
            // The upstream is the plain HTTP factory, since the recursive call with false stops
            // after one level. Cached data is written in the default 5 MiB fragments. Passing 0
            // sets no cache flags.
            return new CacheDataSourceFactory(cache, createDataSourceFactory(false), new FileDataSource.Factory(), new CacheDataSinkFactory(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE), 0, null, null);
        }
        // The default connect and read timeouts. True allows redirects between http and
        // https.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "SampleApp"), null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }

    /**
     * Used for non-HLS items whether cached or streamed: a progressive source that tries all
     * default container extractors and handles load errors with RetryPolicy.
     */
    public final MediaSource createMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .setLoadErrorHandlingPolicy(new RetryPolicy())
                .createMediaSource(uri);
        return mediaSource;
    }

    /**
     * Order matters: the player is built and attached to the view first, then the source is
     * chosen, then the player is prepared, then it seeks and its play-when-ready flag is set.
     */
    public void play(PlaybackItem item) {
        this.mediaItem = item;

        // A player of an earlier play, as after falling behind the live window, is let go first.
        if (player != null) player.release();
        // A new adaptive track selector is made for each player, so track choices from an earlier
        // play are not carried over.
        trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());

        player = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build();

        // Registers this controller so that state, error, timeline, track and video-size events
        // reach the handlers below.
        player.addListener(this);
        player.addVideoListener(this);

        // Without a view the new player is released before any source is prepared, and the context
        // is cleared as well.
        if (playerView != null) {
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        } else {
            release();
            return;
        }
        Uri uri = Uri.parse(item.url);

        // The download manager is set up before its tracker's map is looked up by the item key.
        DownloadController downloadController = App.getDownloadController();
        downloadController.initDownloadManager();
        DownloadTracker downloadTracker = downloadController.downloadTracker;
        Download download = downloadTracker.downloads.get(item.key);
        // Any state except failed counts as downloaded, including queued or in-progress downloads;
        // these are read through the cache, with the network as upstream.
        boolean isDownloaded = download != null && download.state != Download.STATE_FAILED;

        DataSource.Factory dataSourceFactory = createDataSourceFactory(isDownloaded);
        MediaSource mediaSource = null;
        if (isDownloaded) {
            // For downloaded HLS the source is built from the stored download request rather than
            // from item.url.
            if (item.isHls()) {
                mediaSource = DownloadHelper.createMediaSource(download.request, dataSourceFactory);
            } else {
                mediaSource = createMediaSource(dataSourceFactory, uri);
            }
        } else {
            if (item.key != null && !item.key.isEmpty()) {
                Uri videoUri = Uri.parse(item.key);
            }
            // isHls accepts a URL ending in .m3u8 or containing .php; for example, a URL ending in
            // stream.php?id=7 is treated as HLS.
            if (item.isHls()) {
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
                // Chunkless preparation lets the source become prepared from the playlist alone
                // when the playlist declares enough format details.
                factory.setAllowChunklessPreparation(true);
                factory.setLoadErrorHandlingPolicy(new RetryPolicy());
                mediaSource = factory.createMediaSource(uri);
            } else {
                mediaSource = createMediaSource(dataSourceFactory, uri);
            }
        }

        // Subtitles are added only when AppUtils.isLongString accepts the subtitle URL.
        boolean hasSubs = AppUtils.isLongString(item.subtitleUrl);
        MergingMediaSource mergedSource = null;

        if (hasSubs) {
            // White text on black at alpha 128 of 255 (about half opacity), with a transparent
            // window, no edge, and a font loaded from the app's assets by name from a string
            // resource.
            CaptionStyleCompat style = new CaptionStyleCompat(
                    Color.WHITE,
                    Color.argb(128, 0, 0, 0),
                    Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, TypefaceUtils.load(context.getAssets(), context.getString(R.string.font_default_file)));
            playerView.getSubtitleView().setStyle(style);
            // Text height is 8% of the view's height.
            playerView.getSubtitleView().setFractionalTextSize(0.08f);
            // A SubRip text format with no id, no selection flags and no language.
            Format textFormat = Format.createTextSampleFormat(null,
                    MimeTypes.APPLICATION_SUBRIP, Format.NO_VALUE, null);

            // Uses the same data source factory as the media, so a downloaded item also reads its
            // subtitles through the cache; C.TIME_UNSET leaves the duration unknown.
            SingleSampleMediaSource subtitleSource =
                    new SingleSampleMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(
                                    Uri.parse(item.subtitleUrl),
                                    textFormat,
                                    C.TIME_UNSET);

            // The merged source plays the media and the subtitle track side by side within one
            // timeline.
            mergedSource = new MergingMediaSource(mediaSource, subtitleSource);
        }
        player.prepare(hasSubs ? mergedSource : mediaSource);

        // An item with a null or empty key is never seeked, so it starts at the default position
        // and neither startPosition nor resumePosition applies.
        boolean haveResumePosition = item.key != null && !item.key.isEmpty();
        if (haveResumePosition) {
            player.seekTo(resumePosition <= 0 ? item.startPosition : resumePosition);
        }

        player.setPlayWhenReady(item.playWhenReady);

        // Only when the player has no video format yet and a cover URL is set is the cover fetched
        // at original size, and ArtworkListener then sets it as the view's default artwork.
        if (player.getVideoFormat() == null && item.coverUrl != null) {
            RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(item.coverUrl)
                    .listener(new ArtworkListener(this));
            requestBuilder.submit();
        }
    }

    /**
     * Returns at once after release or for a null or empty URL. Otherwise it loads the image as a
     * bitmap at its original size, stores it in artworkBitmap and asks the callbacks to refresh
     * the artwork.
     */
    public final void loadArtwork(String url) {
        if (context == null || url == null || url.length() < 1) return;

        Glide.with(context).asBitmap().load(url)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        artworkBitmap = Bitmap.createBitmap(resource);
                        listener.refreshArtwork();
                        // Returning true tells Glide the bitmap is handled, so it is not also
                        // delivered to the target.
                        return true;
                    }
                })
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    @Override
    public void loadPreview(long currentPosition, long max) {
        // The sprite loaded by loadArtwork holds one tile per minute of the video.
        if (artworkBitmap == null || artworkView == null) return;
        // ThumbnailTileTransform gets the current position and the image's full size, and picks
        // the tile shown in artworkView from them.
        Glide.with(artworkView).load(artworkBitmap)
                .transform(new ThumbnailTileTransform(currentPosition, artworkBitmap.getWidth(), artworkBitmap.getHeight()))
                .into(artworkView);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Each timeline change posts a thumbnail load for the current item, run 1000 ms later on
        // the looper of the thread that sent the event.
        new Handler().postDelayed(() -> loadArtwork(mediaItem.getThumbnailUrl()), 1000);
    }

    /**
     * Only stores its arguments; no player exists until play is called.
     */
    public PlayerController(Context context, PlayerView playerView, ImageView artworkView, PlayerCallbacks listener) {
        this.context = context;
        this.playerView = playerView;
        this.listener = listener;
        this.artworkView = artworkView;
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // While playback is wanted, the ready, buffering and idle states all count as not paused;
        // any state without play-when-ready counts as paused.
        if (playWhenReady) {
            if (playbackState == Player.STATE_READY ||
                    playbackState == Player.STATE_BUFFERING ||
                    playbackState == Player.STATE_IDLE
            ) {
                listener.setPaused(false);
            } else if (playbackState == Player.STATE_ENDED) {
                // If ended, let's start over
                player.seekTo(0);
                // The callbacks are told that playback is paused after the seek back to the start.
                listener.setPaused(true);
            }
        } else {
            listener.setPaused(true);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The position is stored before anything else, so a replay through play resumes from it.
        resumePosition = player.getCurrentPosition();
        boolean behindLiveWindow = false;
        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            // Walks the cause chain of the source error; for example, an IO error that wraps a
            // BehindLiveWindowException still counts as behind the window.
            for (Throwable cause = error.getSourceException(); cause != null; cause = cause.getCause()) {
                if (cause instanceof BehindLiveWindowException) {
                    behindLiveWindow = true;
                    break;
                }
            }
        }

        // Only a stream that fell behind the live window is started again
        if (behindLiveWindow) {
            // Play releases the failed player and builds a new one with a new source for the same
            // item.
            play(mediaItem);
        }
    }

    @Override
    public void preparePlayback() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        listener.onTracksChanged(trackGroups, trackSelections);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Clearing the context makes later loadArtwork calls, such as a delayed one from
     * onTimelineChanged, return at once. Nulling the player keeps a later play from releasing it a
     * second time.
     */
    public void release() {
        context = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    /**
     * Every method has an empty default, so an implementer overrides only the events it needs.
     */
    public interface PlayerCallbacks {
        default void refreshArtwork() {
        }

        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void setPaused(boolean paused) {
        }
    }
}
