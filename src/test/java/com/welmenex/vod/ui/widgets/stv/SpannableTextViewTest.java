/*
 * Tests how AppUtils.setSpannedText fills a SpannableTextView. A "|" in the text splits it into
 * two lines: a dimmed first piece and a full-colour second piece at double size. Single-part text
 * and reset, the colour and underline a ConfigClickableSpan draws with, and the path from a tap to
 * a piece's listener are checked as well.
 */
package com.welmenex.vod.ui.widgets.stv;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.spans.ConfigClickableSpan;
import app.ui.spans.SpanConfig;
import app.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpannableTextViewTest {

    @Test
    public void splitTextBecomesADimmedPieceAndALargerOneAndClickablePiecesKeepTheirColourAndListener() {
        SpannableTextView view = new SpannableTextView(RuntimeEnvironment.getApplication());
        view.setTextColor(0xFF102030);
        // The "|" becomes a newline, so the first span ends at 9: the 8 characters of "Duration"
        // plus the newline.
        AppUtils.setSpannedText(view, "Duration|90 min", true);
        Spanned text = (Spanned) view.getText();
        assertEquals("Duration\n90 min", text.toString());
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, colours.length);
        // The dimmed colour keeps the RGB of the view's text colour and replaces alpha 0xFF with
        // 0x77.
        assertEquals(0x77102030, colours[0].getForegroundColor());
        assertEquals(9, text.getSpanEnd(colours[0]));
        assertEquals(0xFF102030, colours[1].getForegroundColor());
        assertEquals(9, text.getSpanStart(colours[1]));
        // The last size span starting from index 9 is taken, since more than one may cover the
        // second piece.
        RelativeSizeSpan[] sizes = text.getSpans(9, text.length(), RelativeSizeSpan.class);
        assertEquals(2f, sizes[sizes.length - 1].getSizeChange(), 0f);

        // one part alone, and reset leaves nothing of the earlier pieces
        AppUtils.setSpannedText(view, "Alone", false);
        // A single part gets a trailing space, and the reset leaves exactly 1 piece.
        assertEquals("Alone ", view.getText().toString());
        assertEquals(1, view.pieces.size());

        // a clickable piece is drawn in its own colour, not invisible
        SpanConfig.Builder builder = new SpanConfig.Builder("link");
        builder.textColor = 0xFF00AA00;
        builder.underlined = true;
        TextPaint paint = new TextPaint();
        new ConfigClickableSpan(view, new SpanConfig(builder)).updateDrawState(paint);
        // updateDrawState paints with the configured colour and underline.
        assertEquals(0xFF00AA00, paint.getColor());
        assertTrue(paint.isUnderlineText());

        // a piece given a listener can be tapped, and the tap reaches its listener
        SpanConfig[] tapped = new SpanConfig[1];
        // A one-element array lets the lambda store the config it receives.
        builder.clickListener = (v, config) -> tapped[0] = config;
        view.reset();
        view.pieces.add(new SpanConfig(builder));
        // reset clears the pieces, and display rebuilds the text from the new list.
        view.display();
        // "link" takes indices 0 to 4, so exactly one clickable span should lie there.
        ConfigClickableSpan[] links = ((Spanned) view.getText()).getSpans(0, 4, ConfigClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(view);
        // The listener receives the same SpanConfig instance that was added to pieces.
        assertEquals(view.pieces.get(0), tapped[0]);
    }
}
