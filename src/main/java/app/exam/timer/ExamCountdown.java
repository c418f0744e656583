package app.exam.timer;

import android.widget.TextView;

/**
 * Exam timer that counts down from a given duration using a {@link Stopwatch}.
 */

public class ExamCountdown {

    public interface FinishListener {
        void onFinish();    // Called once the duration has passed; the stopwatch is already stopped.

        void onTick(String remaining);  // Called on every tick before the end, with the time left.
    }


    public Stopwatch stopwatch = new Stopwatch();
    public TextView display = null;
    public long durationMillis = 0;

    public final void onTick(Stopwatch stopwatch) {
        if (debug) {
            long elapsed = stopwatch.elapsed;
        }

        // When time runs out, the display shows zero and the stopwatch stops before onFinish runs,
        // as FinishListener promises. stop() throws unless the stopwatch is still started.
        if (stopwatch.elapsed >= durationMillis)
        {
            long remaining = 0;
            if (display != null) {
                String formatted = stopwatch.formatTime(remaining);
                display.setText(formatted);
            }
            stopwatch.stop();
            if (listener != null) listener.onFinish();
        }
        else {
            // This is always positive here. For example, a duration of 3,600,000 ms with 1,000 ms
            // elapsed shows "00:59:59".
            long remaining = durationMillis - stopwatch.elapsed;
            if (display != null) {
                String formatted = stopwatch.formatTime(remaining);
                display.setText(formatted);
            }
            if (listener != null) listener.onTick(stopwatch.formatTime(remaining));
        }
    }

    public void bindTextView(TextView display) {
        this.display = display;
    }

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    public void start() {
        stopwatch.start();
    }

    /** Stops the countdown if it still runs; a finished one is already stopped. */
    public void stop() {
        if (stopwatch.started) stopwatch.stop();
    }


    public FinishListener listener = null;
    public boolean debug = false;

    public ExamCountdown(long durationMillis){
        // Every stopwatch tick drives the countdown; start() starts the stopwatch.
        stopwatch.listener = this::onTick;
        this.durationMillis = durationMillis;
    }
}
