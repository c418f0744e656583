/*
 * Immutable-style settings for one styled, clickable piece of text, built from a mutable Builder.
 * Builder defaults are read from static fields. So defaultFontSize must be set before a Builder is
 * created, and Builder.defaultFlags before the SpanConfig is constructed. After construction only
 * the text, the text colour and the selection range can change.
 */
package app.ui.spans;

import com.welmenex.vod.ui.widgets.stv.SpannableTextView;

public class SpanConfig {

    public static class Builder {
        /**
         * Read at SpanConfig construction, not at Builder creation, so changing it affects configs
         * built afterwards.
         */
        public static int defaultFlags;

        public final String text;
        /**
         * Copied from defaultFontSize when the Builder is created; later changes to the default
         * don't reach existing builders.
         */
        public int fontSize = defaultFontSize;
        /**
         * Opaque black text on opaque white background by default.
         */
        public int textColor = 0xFF000000;
        public int backgroundColor = 0xFFffffff;
        public float scale = 1f;
        /**
         * Zero unless the caller sets a line limit.
         */
        public int maxLines = 0;
        public boolean underlined = false;
        public boolean bold = false;
        public boolean italic = false;
        public boolean strikethrough = false;
        public SpannableTextView.OnSpanClickListener clickListener;

        public Builder(String text) {
            this.text = text;
        }
    }

    public static int defaultFontSize;

    /**
     * Non-final, unlike most fields, so callers can replace the text after building.
     */
    public String text;
    public final int fontSize;
    public int textColor;
    public final int backgroundColor;
    public final float scale;
    public final int maxLines;
    public final boolean underlined;
    public final boolean italic;
    public final boolean strikethrough;
    public final boolean bold;
    public final SpannableTextView.OnSpanClickListener clickListener;
    public final int flags;
    public final boolean pressed;
    public final boolean focused;
    /**
     * The selection bounds stay mutable and both start at 0.
     */
    public int selectionStart;
    public int selectionEnd;

    /**
     * clickListener comes from the builder, and flags always come from Builder.defaultFlags at this
     * moment. Pressed, focused and the selection all start cleared.
     */
    public SpanConfig(Builder builder) {
        this.text = builder.text;
        this.fontSize = builder.fontSize;
        this.textColor = builder.textColor;
        this.backgroundColor = builder.backgroundColor;
        this.scale = builder.scale;
        this.maxLines = builder.maxLines;
        this.underlined = builder.underlined;
        this.italic = builder.italic;
        this.strikethrough = builder.strikethrough;
        this.bold = builder.bold;
        this.clickListener = builder.clickListener;
        this.flags = Builder.defaultFlags;
        this.pressed = false;
        this.focused = false;
        this.selectionStart = 0;
        this.selectionEnd = 0;
    }
}
