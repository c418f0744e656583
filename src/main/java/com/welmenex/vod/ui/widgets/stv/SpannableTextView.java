/*
 * Keeps an ordered list of SpanConfig pieces and turns them into one styled text in display.
 * Callers fill pieces and then call display, because changing the list alone does not update the
 * text. reset empties both the pieces and the text.
 */
package com.welmenex.vod.ui.widgets.stv;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.spans.ConfigClickableSpan;
import app.ui.spans.SpanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that shows its pieces one after another, each with its own size, colours and style.
 * A piece with a click listener can be tapped.
 */
public class SpannableTextView extends AppCompatTextView {

    /**
     * Callback for a tapped piece, given the view and that piece's config.
     */
    public interface OnSpanClickListener {
        void onSpanClick(View view, SpanConfig config);
    }

    public List<SpanConfig> pieces = new ArrayList<>();

    public SpannableTextView(Context context) {
        super(context);
    }

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void reset() {
        pieces.clear();
        setText("");
    }

    /**
     * Sets the text of all pieces, each piece's spans over its own part.
     */
    public void display() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // All the text is appended first, so the running offsets below index into the final
        // string.
        for (SpanConfig piece : pieces)
            text.append(piece.text);

        int start = 0;
        for (SpanConfig piece : pieces) {
            // Offsets run on from the previous piece; e.g. pieces "ab" and "cde" cover 0–2 and
            // 2–5.
            int end = start + piece.text.length();
            // An absolute size is set only when positive; 0 keeps the view's own size.
            if (piece.fontSize > 0)
                text.setSpan(new AbsoluteSizeSpan(piece.fontSize), start, end, piece.flags);
            // Foreground, background and relative size are set for every piece, whatever their
            // values.
            text.setSpan(new ForegroundColorSpan(piece.textColor), start, end, piece.flags);
            text.setSpan(new BackgroundColorSpan(piece.backgroundColor), start, end, piece.flags);
            text.setSpan(new RelativeSizeSpan(piece.scale), start, end, piece.flags);
            if (piece.underlined)
                text.setSpan(new UnderlineSpan(), start, end, piece.flags);
            if (piece.strikethrough)
                text.setSpan(new StrikethroughSpan(), start, end, piece.flags);
            if (piece.bold || piece.italic)
                text.setSpan(new StyleSpan(piece.bold && piece.italic ? Typeface.BOLD_ITALIC
                        : piece.bold ? Typeface.BOLD : Typeface.ITALIC), start, end, piece.flags);
            if (piece.clickListener != null) {
                text.setSpan(new ConfigClickableSpan(this, piece), start, end, piece.flags);
                // LinkMovementMethod is what passes taps to the clickable span; it is set as soon
                // as any piece is clickable.
                setMovementMethod(LinkMovementMethod.getInstance());
            }
            start = end;
        }
        setText(text);
    }
}
