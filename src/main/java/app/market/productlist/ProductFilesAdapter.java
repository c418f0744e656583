/*
 * Shows a product's files in a RecyclerView. Each row has a type icon and a title, and
 * downloadable files also get a download button and a status line driven by the app's download
 * tracker. Button presses go through the adapter to the FileActionListener, while taps on a row or
 * its view button open the file. Every holder made by onCreateViewHolder is kept in a list. A
 * Timer started in the constructor fires every second, and ProgressRefreshTask then posts
 * refreshRunnable to the handler, which re-reads each kept holder's download state under a lock on
 * that list.
 */
package app.market.productlist;

import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.abdularis.buttonprogress.DownloadButtonProgress;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.App;

import app.util.AppUtils;
import app.download.DownloadController;
import app.home.model.FileItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ProductFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  implements DownloadButtonProgress.OnClickListener {

  /**
   * Indexed by FileItem.type together with FILE_TYPE_ICONS, so both arrays must keep the same
   * length and order. Each title string receives the row number as a format argument when a file
   * has no title.
   */
  public static final int[] FILE_TYPE_TITLES = new int[] {
    R.string.product_file_type_generic,
    R.string.product_file_type_image,
    R.string.product_file_type_video,
    R.string.product_file_type_pdf,
    R.string.product_file_type_audio,
    R.string.product_file_type_text,
  };

  public static final int[] FILE_TYPE_ICONS = new int[] {
    R.drawable.ic_file_type_generic,
    R.drawable.ic_file_type_image,
    R.drawable.ic_file_type_video,
    R.drawable.ic_file_type_pdf,
    R.drawable.ic_file_type_audio,
    R.drawable.ic_file_type_text,
  };

  public interface FileActionListener {
    void onDownload(FileItem item);
    void onPause(FileItem item);
    void onRemove(FileItem item);
    void onFileOpen(FileItem item);
  }

  public List<FileItem> files;
  public FileActionListener listener;
  /**
   * Holds every holder ever created. Access is synchronized on this list because creation and the
   * periodic refresh both touch it.
   */
  public List<FileViewHolder> holders;

  public ProductFilesAdapter(List<FileItem> files, FileActionListener listener) {
    super();

    this.files = files;
    this.listener = listener;
    this.holders = new ArrayList<>();

    refreshTimer = new Timer();
    // The first run comes after one second, then one each second. The field initializers for
    // handler and refreshRunnable run before this constructor body, so the task finds them set.
    refreshTimer.schedule(new ProgressRefreshTask(this), 1000, 1000);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    FileItem item = files.get(position);
    ((FileViewHolder) holder).bind(item, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
      .inflate(getItemLayout(), parent, false);
    FileViewHolder holder = createHolder(itemView);
    synchronized (holders) {
      holders.add(holder);
    }
    return holder;
  }

  /**
   * This hook and createHolder can be overridden. A replacement layout must still contain every
   * view id the holder looks up, or the holder's setup fails.
   */
  public int getItemLayout() {
    return R.layout.product_files_row;
  }

  public FileViewHolder createHolder(View itemView) {
    return new FileViewHolder(itemView, listener, this);
  }

  @Override
  public void onIdleButtonClick(View view) {
    // The tag is the FileItem stored in refreshState. The button shows an indeterminate spinner
    // until the next refresh reports the tracker's real state.
    listener.onDownload((FileItem) view.getTag());
    ((DownloadButtonProgress) view).setIndeterminate();
  }

  @Override
  public void onCancelButtonClick(View view) {
    // Asks the listener to pause and shows the idle button at once, before the tracker reports the
    // stopped state.
    listener.onPause((FileItem) view.getTag());
    ((DownloadButtonProgress) view).setIdle();
  }

  @Override
  public void onFinishButtonClick(View view) {
    listener.onRemove((FileItem) view.getTag());
  }

  @Override
  public int getItemCount() {
    return files != null ? files.size() : 0;
  }

  public Timer refreshTimer;
  /**
   * new Handler() binds to the looper of the thread that builds the adapter, so refreshRunnable
   * runs there rather than on the timer thread.
   */
  public Handler handler = new Handler();

  public Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      // Uses the same lock as onCreateViewHolder, so a holder cannot be added while this loop
      // iterates.
      synchronized (holders) {
        for (FileViewHolder child : holders) {
          child.refreshState();
        }
      }
    }
  };

  public static class FileViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {

    public FileActionListener listener;
    public FileItem file;

    public DownloadButtonProgress downloadButton;
    public Button viewButton;
    public ImageView iconView;
    public TextView titleView;
    public TextView stateView;

    public FileViewHolder(View itemView, FileActionListener listener,
                          DownloadButtonProgress.OnClickListener buttonClickListener) {
      super(itemView);

      this.listener = listener;

      downloadButton = itemView.findViewById(R.id.file_download_btn);
      viewButton = itemView.findViewById(R.id.file_view_btn);
      iconView = itemView.findViewById(R.id.file_type);
      titleView = itemView.findViewById(R.id.file_title);
      stateView = itemView.findViewById(R.id.file_download_progress_state);

      itemView.setOnClickListener(this);
      viewButton.setOnClickListener(this);
      downloadButton.addOnClickListener(buttonClickListener);
    }

    public void bind(FileItem file, int position) {
      this.file = file;

      // Types past the end of the arrays fall back to index 0, the generic entry. With six
      // entries, type 7 shows the generic icon and title.
      int type = file.type < FILE_TYPE_ICONS.length ? file.type : 0;
      iconView.setImageResource(FILE_TYPE_ICONS[type]);
      if (file.title.length() > 0) {
        titleView.setText(file.title);
      } else {
        // Untitled files get a numbered type label. Position 2 passes 3, so numbering starts at
        // one.
        titleView.setText(titleView.getContext().getString(FILE_TYPE_TITLES[type], position + 1));
      }

      // Refreshed at once so a newly bound row does not wait up to a second for the timer.
      refreshState();
    }

    public void refreshState() {
      if (!file.downloadable) {
        downloadButton.setVisibility(View.GONE);
        stateView.setVisibility(View.GONE);
      } else {
        downloadButton.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.VISIBLE);

        // Stored for the adapter's button callbacks, which read the file back from the view tag.
        downloadButton.setTag(file);

        DownloadController controller = App.getDownloadController();
        controller.initDownloadManager();

        // Downloads are looked up by the file's original link. A file the tracker does not know
        // shows the idle button with the not-found text.
        Download info = controller.downloadTracker.downloads.get(file.originalLink);
        String message = null;
        if (info == null) {
          // not-found state
          downloadButton.setIdle();
          AppUtils.setTextOrHide(stateView,
            itemView.getContext().getString(R.string.download_state_not_found));
          return;
        }
        // download state codes
        switch (info.state) {
          case Download.STATE_STOPPED:
            downloadButton.setIdle();
            message = itemView.getContext().getString(R.string.download_state_stopped);

            break;

          case Download.STATE_DOWNLOADING:
            // Gives the formatted bytes so far, then the preposition string and the short total
            // size. When contentLength is C.LENGTH_UNSET, only the bytes so far are shown.
            message = new StringBuilder()
              .append(Formatter.formatFileSize(
                itemView.getContext(), info.getBytesDownloaded()
              ))
              .append(info.contentLength == C.LENGTH_UNSET ? ""
                : itemView.getContext().getString(R.string.download_state_preposition) +
                Formatter.formatShortFileSize(itemView.getContext(), info.contentLength))
              .toString();

            // show progress
            downloadButton.setDeterminate();
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.invalidate();
            // The percentage is a float and is rounded to an int for the button, so 42.6 shows as
            // 43.
            downloadButton.setCurrentProgress(Math.round(info.getPercentDownloaded()));

            break;

          case Download.STATE_COMPLETED:
            // show finished state
            downloadButton.setFinish();
            // The button hides only if it is set to hide on finish, and the status line still
            // shows the finished text.
            if (downloadButton.isHideOnFinish()) {
              downloadButton.setVisibility(View.GONE);
            }
            downloadButton.invalidate();

            message = itemView.getContext().getString(R.string.download_state_finished);

            break;

          case Download.STATE_FAILED:
            // show stopped state
            downloadButton.setIdle();
            message = itemView.getContext().getString(R.string.download_state_stopped);

            break;

          case Download.STATE_QUEUED:
          case Download.STATE_REMOVING:
          case Download.STATE_RESTARTING:
            downloadButton.setIndeterminate();
            message = itemView.getContext().getString(R.string.download_state_waiting);

            break;

          // Any other state leaves message null, which is passed to setTextOrHide below.
          default:
            break;
        }

        // show message
        AppUtils.setTextOrHide(stateView, message);
      }
    }

    @Override
    public void onClick(View view) {
      // Both the row and the view button open the file bound last to this holder.
      listener.onFileOpen(file);
    }

  }

}
