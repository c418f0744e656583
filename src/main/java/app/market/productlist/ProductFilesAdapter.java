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
import app.market.model.FileItem;
import g.e.a.b.i1.m_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ProductFilesAdapter extends RecyclerView.e_2
  implements DownloadButtonProgress.a {

  /**
   * Indexed by FileItem.type; must stay the same length and order as FILE_TYPE_ICONS, since bind
   * uses one index for both.
   */
  public static final int[] FILE_TYPE_TITLES = new int[] {
    R.string.product_file_type_generic,
    R.string.product_file_type_image,
    R.string.product_file_type_video,
    R.string.product_file_type_pdf,
    R.string.product_file_type_audio,
    R.string.product_file_type_text,
  };

  /**
   * Any type at or beyond this length falls back to index 0, the generic entry.
   */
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
   * Every holder ever created stays here for the adapter's lifetime so the refresh tick can update
   * all of them; guarded by its own monitor because the list is read from the handler.
   */
  public List<FileViewHolder> holders;

  public ProductFilesAdapter(List<FileItem> files, FileActionListener listener) {
    super();

    this.files = files;
    this.listener = listener;
    this.holders = new ArrayList<>();

    // Starts a repeating tick one second after construction and then every second; nothing here
    // cancels it.
    refreshTimer = new Timer();
    refreshTimer.schedule(new ProgressRefreshTask(this), 1000, 1000);
  }

  @Override
  public void h(RecyclerView.z holder, int position) {
    FileItem item = files.get(position);
    ((FileViewHolder) holder).bind(item, position);
  }

  @Override
  public RecyclerView.z i(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
      .inflate(getItemLayout(), parent, false);
    FileViewHolder holder = createHolder(itemView);
    synchronized (holders) {
      holders.add(holder);
    }
    return holder;
  }

  public int getItemLayout() {
    return R.layout.product_files_row;
  }

  public FileViewHolder createHolder(View itemView) {
    return new FileViewHolder(itemView, listener, this);
  }

  /**
   * Starting a download switches the button to its waiting look at once, before the next refresh
   * shows the real state.
   */
  @Override
  public void a(View view) {
    listener.onDownload((FileItem) view.getTag());
    ((DownloadButtonProgress) view).c();
  }

  @Override
  public void b(View view) {
    listener.onPause((FileItem) view.getTag());
    ((DownloadButtonProgress) view).b();
  }

  @Override
  public void c(View view) {
    listener.onRemove((FileItem) view.getTag());
  }

  @Override
  public int d() {
    // A null list counts as empty rather than failing.
    return files != null ? files.size() : 0;
  }

  public Timer refreshTimer;
  /**
   * Created on the thread that builds the adapter, so refreshRunnable runs there; the timer thread
   * itself never touches views.
   */
  public Handler handler = new Handler();

  /**
   * Re-reads download state for every holder, including ones whose rows are off screen.
   */
  public Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (holders) {
        for (FileViewHolder child : holders) {
          child.refreshState();
        }
      }
    }
  };

  public static class FileViewHolder extends RecyclerView.z
    implements View.OnClickListener {

    public FileActionListener listener;
    public FileItem file;

    public DownloadButtonProgress downloadButton;
    public Button viewButton;
    public ImageView iconView;
    public TextView titleView;
    public TextView stateView;

    public FileViewHolder(View itemView, FileActionListener listener,
                          DownloadButtonProgress.a buttonClickListener) {
      super(itemView);

      this.listener = listener;

      downloadButton = itemView.findViewById(R.id.file_download_btn);
      viewButton = itemView.findViewById(R.id.file_view_btn);
      iconView = itemView.findViewById(R.id.file_type);
      titleView = itemView.findViewById(R.id.file_title);
      stateView = itemView.findViewById(R.id.file_download_progress_state);

      itemView.setOnClickListener(this);
      viewButton.setOnClickListener(this);
      // Guards against registering the same listener twice on one button, which would fire the
      // download or pause callbacks twice per tap.
      if (!downloadButton.H.contains(buttonClickListener)) {
        downloadButton.H.add(buttonClickListener);
      }
    }

    public void bind(FileItem file, int position) {
      this.file = file;

      // Out-of-range types above the table show as generic; a negative type is not caught here.
      int type = file.type < FILE_TYPE_ICONS.length ? file.type : 0;
      iconView.setImageResource(FILE_TYPE_ICONS[type]);
      if (file.title.length() > 0) {
        titleView.setText(file.title);
      } else {
        // An empty title falls back to a type name plus a 1-based number, so position 0 shows as
        // 1.
        titleView.setText(titleView.getContext().getString(FILE_TYPE_TITLES[type], position + 1));
      }

      refreshState();
    }

    /**
     * Runs on every bind and on every one-second tick, so each branch must fully set the button
     * state instead of relying on what the last call left.
     */
    public void refreshState() {
      if (!file.downloadable) {
        downloadButton.setVisibility(View.GONE);
        stateView.setVisibility(View.GONE);
      } else {
        downloadButton.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.VISIBLE);

        downloadButton.setTag(file);

        DownloadController controller = App.getDownloadController();
        // Called before every lookup, so it runs each second for each downloadable row.
        controller.prepare();

        m_2 info = controller.manager.downloads.get(file.downloadId);
        String message = null;
        // A file with no entry for its download id shows as stopped with a "not found" message,
        // and the code returns early, so the switch below is skipped.
        if (info == null) {
          // not-found state
          downloadButton.b();
          AppUtils.setTextOrHide(stateView,
            b_3.getContext().getString(R.string.download_state_not_found));
          return;
        }
        // download state codes
        switch (info.b) {
          case 1:
            downloadButton.b();
            message = b_3.getContext().getString(R.string.download_state_stopped);

            break;

          case 2:
            message = new StringBuilder()
              .append(Formatter.formatFileSize(
                b_3.getContext(), info.h.a
              ))
              .append(info.e == -1 ? ""
                : b_3.getContext().getString(R.string.download_state_preposition) +
                Formatter.formatShortFileSize(b_3.getContext(), info.e))
              .toString();

            // show progress
            downloadButton.z.end();
            // Forces the button into its progress look directly instead of through its state
            // methods, so calling this every tick does not restart an animation.
            downloadButton.o = 0;
            downloadButton.m = 3;
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.invalidate();
            // The progress value is rounded to a whole number before it is shown.
            downloadButton.setCurrentProgress(Math.round(info.h.b));

            break;

          case 3:
            // show finished state
            downloadButton.o = 0;
            downloadButton.m = 4;
            // The finished button is hidden only when its own flag asks for it; otherwise it stays
            // visible in the finished state.
            if (downloadButton.f) {
              downloadButton.setVisibility(View.GONE);
            }
            downloadButton.invalidate();

            message = b_3.getContext().getString(R.string.download_state_finished);

            break;

          case 4:
            // show stopped state
            downloadButton.b();
            message = b_3.getContext().getString(R.string.download_state_stopped);

            break;

          case 0:
          case 5:
          case 7:
            downloadButton.c();
            message = b_3.getContext().getString(R.string.download_state_waiting);

            break;

          // Unlisted codes leave message null, so setTextOrHide hides the state line.
          default:
            break;
        }

        // show message
        AppUtils.setTextOrHide(stateView, message);
      }
    }

    @Override
    public void onClick(View view) {
      listener.onFileOpen(file);
    }

  }

}
