package app.attendance.filter;

/**
 * Runs once, 500 ms after AttendanceFragment.onSuccess posts it, and dismisses that fragment.
 */
public final class RefreshTask implements Runnable {
    public final AttendanceFragment fragment;

    @Override
    public final void run() {
        this.fragment.dismiss();
    }
    public RefreshTask(AttendanceFragment fragment) {
        this.fragment = fragment;
    }
}
