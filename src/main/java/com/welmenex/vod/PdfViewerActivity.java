/*
 * Shows a PDF file: onCreate opens the path from the "file" extra, renders every page into its own
 * bitmap as wide as the screen and stacks them in a LinearLayout. The renderer stays open in a
 * field until onDestroy closes it. Any IO or runtime failure while opening or drawing shows a
 * warning toast and closes the screen.
 */
package com.welmenex.vod;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.amoozaa.R;

import ir.yrajabi.BetterActivity;

import java.io.File;
import java.io.IOException;

/**
 * Shows an exported PDF (extra "file", a path; extra "caption" as the title), one page under the
 * other, drawn with android.graphics.pdf.PdfRenderer.
 */
public class PdfViewerActivity extends BetterActivity {

    public PdfRenderer renderer;

    /**
     * Whether this screen can show a PDF: PdfRenderer needs API 21.
     */
    public static boolean canShowPdf() {
        // Callers are meant to check this before starting the activity.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        String caption = getIntent().getStringExtra("caption");
        ((TextView) findViewById(R.id.pdf_viewer_title)).setText(caption);
        setTitle(caption);

        LinearLayout pages = findViewById(R.id.pdf_viewer_pages);
        try {
            // A missing "file" extra makes new File(null) throw NullPointerException, which the
            // RuntimeException branch below catches.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(getIntent().getStringExtra("file")),
                    ParcelFileDescriptor.MODE_READ_ONLY));
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Keeps the page's aspect ratio at screen width, e.g. width 1080 and a 612 by 792
                // page give 1080 * 792 / 612 = 1397 in integer division; the Math.max calls keep a
                // zero page size from dividing by zero or giving a zero-height bitmap.
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // A new bitmap is transparent, so pages without their own background would show
                // the layout behind them without this white fill.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows one open page at a time, so the page must be closed before
                // the next openPage.
                page.close();
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                pages.addView(imageView);
            }
        } catch (IOException | RuntimeException e) {
            // Pages drawn before the failure are discarded, since the screen finishes.
            showToast(this, R.string.download_export_failed, Toast.LENGTH_LONG, ToastType.TOAST_WARNING);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when opening the file failed.
        if (renderer != null)
            renderer.close();
        super.onDestroy();
    }
}
