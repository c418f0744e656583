/*
 * Stand-in for loading-button-android (br.com.simplepass:loading-button-android), which the
 * registry does not serve: a button that shows it is loading, can come back to idle, and can end
 * showing a done icon.
 */
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import br.com.simplepass.loadingbutton.presentation.State;

public class CircularProgressButton extends AppCompatButton {

    private State state = State.IDLE;
    private CharSequence idleText;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public State getState() {
        return state;
    }

    /** Shows the loading state: the button waits and takes no clicks. */
    public void startAnimation() {
        if (state == State.IDLE)
            idleText = getText();
        state = State.PROGRESS;
        setText("…");
        setClickable(false);
    }

    /** Back to the idle button with its text. */
    public void revertAnimation() {
        if (idleText != null)
            setText(idleText);
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        setBackgroundTintList(null);
        setClickable(true);
        state = State.IDLE;
    }

    /** Ends the loading showing the icon on the given colour. */
    public void doneLoadingAnimation(int fillColor, Bitmap icon) {
        setText("");
        setBackgroundColor(fillColor);
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), icon), null, null);
        state = State.DONE;
    }
}
