/*
 * Measures wall-clock time while running and drives a repeating tick on a Handler, calling the
 * listener and updating the bound TextView on each tick. start() stamps lastTickTime and posts the
 * first tick; each tick adds the time since the last stamp to elapsed and reposts itself after
 * tickInterval; stop() adds the final slice and cancels the pending tick. elapsed is never reset,
 * so a later start() continues from the previous total.
 */
package app.exam.timer;

import android.os.Handler;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.LinkedList;

/*
    Tracks elapsed time and periodically reports it to a listener and a text view.
 */
public class Stopwatch {

    public interface TickListener {
        // A chance to take action or update views.
        void onTick(Stopwatch stopwatch);
    }

    public Handler handler;
    public final Runnable tickRunnable = this::tick;

    /***** Internal states *****/
    public long lastTickTime = System.currentTimeMillis();
    public long elapsed = 0;
    public boolean started = false;
    public boolean paused = false;

    public boolean verbose = false;
    public LinkedList<Object> laps = new LinkedList<>();
    public TextView display = null;

    /***** External Formulas *****/
    public static String formatTime(long millis) {
        // Example: 3723456 ms gives 1 h, 2 min, 3 s and prints "01:02:03"; hours are not wrapped,
        // so 100 h prints "100".
        int centis = (int)(millis % 1000 / 10);     // Centiseconds
        int secs = (int)(millis / 1000 % 60);
        int mins = (int)(millis / (1000*60) % 60);
        int hours = (int)(millis / (1000*60*60));

        DecimalFormat format = new DecimalFormat("00");
        return format.format(hours) + ":" + format.format(mins) + ":" + format.format(secs);
    }


    /***** Internal Functions *****/

    public final void tick() {
        if (!started || paused) {
            handler.removeCallbacks(tickRunnable);
            return;
        }

        updateElapsed(System.currentTimeMillis());
        // Reposted before the listener runs, so a listener that calls stop(), as ExamCountdown
        // does, removes this pending tick and the chain ends.
        handler.postDelayed(tickRunnable, tickInterval);

        if (verbose) {
            long sec = elapsed / 1000;
            long ms = elapsed % 1000;
        }

        if (listener != null) {
            listener.onTick(this);
        }

        if (display != null) {
            String formatted = formatTime(elapsed);
            display.setText(formatted);
        }
    }

    /** Starts counting from now and ticks every tickInterval on the handler's thread. */
    public void start() {
        // Stamped here so time spent stopped is not counted.
        lastTickTime = System.currentTimeMillis();
        started = true;
        paused = false;
        handler.post(tickRunnable);
    }

    public void stop() {
        if (!started) throw new IllegalStateException("Not Started");

        updateElapsed(System.currentTimeMillis());
        started = false;
        paused = false;
        handler.removeCallbacks(tickRunnable);
    }

    public long accumulated = 0;
    public final void updateElapsed(long updateTime) {
        elapsed += (updateTime - lastTickTime);
        accumulated += (updateTime - lastTickTime);
        lastTickTime = updateTime;
    }

    public TickListener listener = null;
    public long tickInterval = 100L;   // aim at 1/10th of a second resolution

    public Stopwatch(){
        handler = new Handler();
    }
}
