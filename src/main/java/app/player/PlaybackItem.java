package app.player;

/**
 * An item that should be played by {@link PlayerController}.
 */
public class PlaybackItem {
    /**
     * Key
     */
    public String key;
    /**
     * Url of the media
     */
    public String url;
    /**
     * Cover image url of the item
     */
    public String coverUrl;
    /**
     * Subtitle provider link
     */
    public String subtitleUrl;
    /**
     * Thumbnail url of the item
     */
    public String thumbnailUrl;
    /**
     * Whether the playback should start immediately.
     */
    public boolean playWhenReady;

    /**
     * The default start position, in milliseconds.
     */
    public long startPosition;

    /**
     * Constructs a media item.
     *  @param key              The {@code key} of the item
     * @param url              The {@code media url} for playback.
     * @param coverUrl         The {@code poster artwork url}.
     * @param subtitleUrl      The url to fetch the subtitles from
     * @param thumbnailUrl     The {@code thumbnailUrl} of the item
     * @param isTv             Not used.
     * @param playWhenReady    Whether the playback should start immediately.
     * @param nextPosition     The default start position in milliseconds.
     */
    public PlaybackItem(String key, String url, String coverUrl, String subtitleUrl, String thumbnailUrl, boolean isTv, boolean playWhenReady, long nextPosition) {
        // isTv is accepted but not stored. nextPosition is kept as startPosition.
        this.key = key;
        this.url = url;
        this.coverUrl = coverUrl;
        this.subtitleUrl = subtitleUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.playWhenReady = playWhenReady;
        this.startPosition = nextPosition;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * A url counts as HLS if it ends in ".m3u8" or contains ".php" anywhere, so "a/play.php?id=3"
     * is treated as HLS. A null url throws here.
     */
    public boolean isHls() {
        return url.endsWith(".m3u8") || url.contains(".php");
    }
}
