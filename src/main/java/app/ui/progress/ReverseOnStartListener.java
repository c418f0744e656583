/*
 * Flips the drawable's reversed flag each time an animation starts, so successive runs turn the
 * shape in alternating directions.
 */
package app.ui.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ReverseOnStartListener extends AnimatorListenerAdapter {

    public final ProgressDrawable drawable;

    public ReverseOnStartListener(ProgressDrawable drawable) {
        this.drawable = drawable;
    }

    @Override public void onAnimationStart(Animator animation) {
        drawable.reversed = !drawable.reversed;
    }
}
