/*
 * Copies one file into app cache storage and then opens it, showing a horizontal progress dialog
 * meanwhile. startExport maps a FileItem to a folder name, a source and optional encrypted URI, a
 * caption and an extension; runExport builds the destination path and starts an ExportTask. The
 * task reads through a CacheDataSource over the shared download cache, so bytes already cached are
 * reused and new ones are stored, and reports transfers back to this controller, which turns them
 * into a percentage. When the task ends the dialog is hidden and a PDF opens in-app or the file
 * goes to another app via a FileProvider URI; dismissing the dialog cancels the task.
 */
package app.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;
import com.welmenex.vod.PdfViewerActivity;

import app.util.AppUtils;
import app.home.model.FileItem;
import app.player.media.EncryptedDataSource;

import ir.yrajabi.BetterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class ExportController
        implements CacheDataSource.EventListener, TransferListener,
        DownloadObserver, DialogInterface.OnDismissListener {

    /**
     * Kept so cancelExport can reach the running task.
     */
    public ExportTask exportTask;

    public Context context;
    public ProgressDialog progressDialog;
    public String caption;

    /**
     * Set by the task to the opened content length; -1 (C.LENGTH_UNSET) before that or when the
     * length is unknown.
     */
    public long totalSize;
    /**
     * Bytes read locally; networkBytes counts bytes from the network, and updateProgress adds the
     * two.
     */
    public long downloadedBytes;
    public long networkBytes;

    public ExportController(Context c) {
        this.context = c;
    }

    /**
     * Must be called on the main thread, since it creates and shows a dialog and executes an
     * AsyncTask.
     */
    public void runExport(String folderName, Uri uri, Uri encryptedUri, String caption, String ext) {
        this.caption = caption;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.toast_please_wait));
        progressDialog.setIndeterminate(false);
        // Dismissing the dialog in any way, including through hideProgress, routes to
        // cancelExport, which skips a finished task.
        progressDialog.setOnDismissListener(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);

        // The neutral button cancels the task; the button click also dismisses the dialog.
        progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, context.getString(R.string.dialog_cancel), (dialog, which) -> cancelExport());
        progressDialog.show();

        // Counters are reset per run, since the same controller can export again.
        totalSize = -1;
        downloadedBytes = 0;
        networkBytes = 0;

        exportTask =
                new ExportTask(this,
                        this,
                        this,
                        Util.getUserAgent(context, App.getAppLabel(context)));

        // Example: folder file12 and a source whose last segment is a.pdf give
        // <cache>/exported/file12/a.pdf; a last segment with no extension gets ext appended, such
        // as .pdf.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(new File(App.getDownloadController()
                .appContext.getCacheDir(), "exported").getPath())
                .append('/')
                .append(folderName)
                .append('/')
                .append(uri.getLastPathSegment());

        String pathStr = stringBuilder.toString();
        if (AppUtils.getFileExtension(pathStr).isEmpty())
            pathStr = pathStr + ext;

        // The three URIs are positional: source, encrypted source (possibly null), destination.
        exportTask.execute(uri, encryptedUri, Uri.parse(pathStr));
    }

    /**
     * cancel(true) interrupts the worker thread and leads to onCancelled instead of onPostExecute.
     */
    public final void cancelExport() {
        if (exportTask != null && exportTask.getStatus() != AsyncTask.Status.FINISHED)
            exportTask.cancel(true);
    }

    @Override
    public void onBytesTransferred(DataSource dataSource, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (isNetwork)
            networkBytes += bytesTransferred;
        else
            downloadedBytes += bytesTransferred;
        updateProgress(bytesTransferred, isNetwork);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cancelExport();
    }

    @Override
    public void onTransferEnd(DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
        // The end of a transfer re-applies the current percentage without adding bytes.
        updateProgress(0, isNetwork);
    }

    @Override
    public void onTransferInitializing(DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onTransferStart(DataSource dataSource, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
    }

    @Override
    public void onCacheIgnored(int reason) {
    }

    /**
     * The percentage is computed in long arithmetic before the float assignment, so it is a whole
     * number. Example: 1,536 bytes read of 2,048 gives 153,600 / 2,048 = 75.
     */
    public final void updateProgress(int downloaded, boolean isNetwork) {
        // An unknown length (-1) leaves the bar where it is.
        if (totalSize <= 0)
            return;
        float total = (networkBytes + downloadedBytes) * 100L / totalSize;
        progressDialog.setProgress((int) total);
        String totalProgress =
                String.format(Locale.US, "%.1f", total);
    }

    public final void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Static, so it reaches the controller only through its listener fields; all three are the
     * same ExportController, and the callbacks cast downloadObserver back to it.
     */
    public static class ExportTask extends AsyncTask<Uri, Void, File> {
        public CacheDataSource.EventListener listener;
        public TransferListener transferListener;
        public DownloadObserver downloadObserver;

        public String userAgent;
        public FileOutputStream output;
        public CacheDataSource downloader;
        public Exception error;

        public ExportTask(CacheDataSource.EventListener componentListener, TransferListener transferListener,
                   DownloadObserver downloadObserver, String userAgent) {
            this.listener =
                    componentListener;
            this.transferListener =
                    transferListener;
            this.downloadObserver =
                    downloadObserver;
            this.userAgent =
                    userAgent;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public File doInBackground(Uri... uris) {
            // Expects the three URIs from runExport; the destination file is built from the third
            // URI's string form, which is a plain path.
            Uri sourceUri = uris[0];
            Uri encryptedUri = uris[1];
            File destination = new File(uris[2].toString());

            Cache downloadCache =
                    App.getDownloadController()
                            .getDownloadCache();

            DataSource dataSource;
            Uri uri;
            // Without an encrypted URI the source is fetched over HTTP; otherwise the encrypted
            // URI is read through EncryptedDataSource and the plain source URI is not read.
            if (encryptedUri == null) {
                dataSource =
                        new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false)
                                .createDataSource();
                uri = sourceUri;
            } else {
                uri = encryptedUri;
                dataSource = new EncryptedDataSource();
            }

            // Cache reads use a FileDataSource and writes a CacheDataSink with 20,480-byte
            // fragments, so the export fills the shared download cache as it goes. No flags are
            // set, so cache errors are not ignored.
            downloader =
                    new CacheDataSource(downloadCache, dataSource, new FileDataSource(),
                            new CacheDataSink(downloadCache, 20480L, CacheDataSink.DEFAULT_BUFFER_SIZE),
                            0, listener, null);

            downloader.addTransferListener(transferListener);

            output = null;

            try {
                DataSpec dataSpec = new DataSpec(uri, 0);
                // open returns the resolved length, or C.LENGTH_UNSET if unknown; that value
                // serves both as the skip check and as the progress total.
                long contentLength = downloader.open(dataSpec);

                File parent = destination.getParentFile();
                // A missing folder that cannot be created aborts the export with an IOException,
                // reported as a failure.
                if (!parent.exists() && !parent.mkdirs())
                    throw new IOException();

                // A file of the same length is taken as already exported.
                if (destination.length() != contentLength) {
                    // FileOutputStream truncates any file left from an earlier run before writing.
                    output = new FileOutputStream(destination);

                    ((ExportController) downloadObserver).totalSize = contentLength;

                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Copies in 1 KiB chunks until the end of input.
                    while (len != C.RESULT_END_OF_INPUT) {
                        // read returns a byte count or C.RESULT_END_OF_INPUT (-1); a count of 0
                        // writes nothing and the loop continues.
                        len = downloader.read(buffer, 0, buffer.length);
                        if (len != C.RESULT_END_OF_INPUT)
                            output.write(buffer, 0, len);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The error is kept for onPostExecute, which tells failure only by this field,
                // since destination is returned either way.
                error = e;
            } finally {
                // finally closes the source and output on success and on failure alike.
                closeStreams();
            }

            return destination;
        }

        public final void closeStreams() {
            try {
                // All three steps share one try, so an exception from one skips those after it and
                // is only printed.
                downloader.close();
                output.flush();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute(File file) {
            super.onPostExecute(file);

            // A failed export only hides the dialog and shows a warning toast.
            if (error != null) {
                ExportController controller =
                        (ExportController) downloadObserver;
                controller.hideProgress();
                BetterActivity.showToast(controller.context, R.string.download_export_failed, Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_WARNING);
                return;
            }

            ExportController controller =
                    (ExportController) downloadObserver;
            controller.hideProgress();
            String path = file.toString();
            // A .pdf goes to the in-app viewer only when PdfViewerActivity.canShowPdf() is true.
            // Everything else is handed to an external app.
            if (AppUtils.getFileExtension(path).endsWith("pdf")
                    && PdfViewerActivity.canShowPdf())
                controller.startPdfViewerActivity(file);
            else {
                Context context = controller.context;

                // The authority is the app package name plus .provider; getUriForFile throws if no
                // FileProvider with that authority covers the file's folder.
                Uri uri =
                        FileProvider
                                .getUriForFile(context,
                                        context.getApplicationContext().getPackageName() + ".provider",
                                        file);

                AppUtils.openUrlExternal(context, uri.toString());
            }
        }

        @Override
        public void onCancelled() {
            // Cancellation closes the streams and hides the dialog; no file is opened.
            closeStreams();
            ((ExportController) downloadObserver)
                    .hideProgress();
            super.onCancelled();
        }
    }

    /**
     * Starts the viewer only on API 21 and above, passing the caption and file path as extras.
     */
    private void startPdfViewerActivity(File file) {
        if (Build.VERSION.SDK_INT >= 21) {
            Intent intent = new Intent(context, PdfViewerActivity.class);
            intent.putExtra("caption", caption);
            intent.putExtra("file", file.toString());
            context.startActivity(intent);
        }
    }

    /**
     * Example: an item with id 12 exports to folder file12; the extension comes from TYPE_NAMES
     * indexed by its type, and a non-empty originalLink selects the encrypted read path.
     */
    public void startExport(FileItem file) {
        String id = "file" + file.id;
        Uri uri = Uri.parse(file.link);
        Uri encryptedUri = file.originalLink != null && !file.originalLink.isEmpty()
                ? Uri.parse(file.originalLink)
                : null;
        String caption = file.title;
        String ext = "." + FileItem.TYPE_NAMES[file.type];
        runExport(id, uri, encryptedUri, caption, ext);
    }
}
