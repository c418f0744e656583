/*
 * Clickable span whose look and click handling both come from a SpanConfig.
 */
package app.ui.spans;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welmenex.vod.ui.widgets.stv.SpannableTextView;

public class ConfigClickableSpan extends ClickableSpan {

    /**
     * Shared with the click listener, which receives this same config object on each click.
     */
    public final SpanConfig config;

    public ConfigClickableSpan(SpannableTextView view, SpanConfig config) {
        this.config = config;
    }

    @Override
    public void onClick(View view) {
        // Redraw first so any pressed-state appearance updates, then hand off the view and config
        // to the listener.
        view.invalidate();
        this.config.clickListener.onSpanClick(view, this.config);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The text keeps its piece's colour. Underlining follows the config.
        ds.setColor(config.textColor);
        ds.setUnderlineText(config.underlined);
    }
}
