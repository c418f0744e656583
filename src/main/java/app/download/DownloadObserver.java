package app.download;

// Marker type for the owner that an export task reports back to.
public interface DownloadObserver {
}
