/*
 * Stand-in for com.joanzapata.pdfview.PDFView (android-pdfview, a PDF renderer; not served by a
 * registry). Only what the app calls: the (Context, AttributeSet) constructor for layouts and
 * fromFile(File) -> Configurator defaultPage / enableSwipe / load. It does not render pages: it
 * draws the file name and "page n / count" (pages counted from the file's page objects); with
 * swipe enabled a horizontal swipe goes to the next or previous page.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts pages by matching page objects in the raw file bytes rather than parsing the file as the
 * library does, so pages inside compressed object streams are missed, and an unreadable file
 * counts as 0 pages, shown as "1 / 0".
 */
public class PDFView extends View {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File file;
    private int pageCount;
    private int currentPage;
    private boolean swipeEnabled;
    private float downX;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void load(File file, int defaultPage, boolean swipe) {
        this.file = file;
        this.swipeEnabled = swipe;
        this.pageCount = countPages(file);
        this.currentPage = Math.max(1, Math.min(defaultPage, pageCount));
        invalidate();
    }

    private static int countPages(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            Matcher m = PAGE_OBJECT.matcher(new String(out.toByteArray(), "ISO-8859-1"));
            int count = 0;
            while (m.find()) {
                count++;
            }
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || file == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // Only lifting the finger after a drag wider than a quarter of the view (270 px of
                // 1080) turns a page; the library pans pages with the finger.
                if (Math.abs(dx) > getWidth() / 4f) {
                    int page = currentPage + (dx < 0 ? 1 : -1);
                    if (page >= 1 && page <= pageCount) {
                        currentPage = page;
                        invalidate();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (file == null) {
            return;
        }
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        canvas.drawText(file.getName(), x, y, textPaint);
        canvas.drawText(currentPage + " / " + pageCount, x, y + textPaint.getTextSize() * 1.5f, textPaint);
    }

    public class Configurator {

        private final File file;
        private int defaultPage = 1;
        private boolean enableSwipe = true;

        private Configurator(File file) {
            this.file = file;
        }

        /** Page shown first, 1-based. */
        public Configurator defaultPage(int page) {
            this.defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public void load() {
            PDFView.this.load(file, defaultPage, enableSwipe);
        }
    }
}
