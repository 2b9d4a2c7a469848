/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (a PDF viewer library no registry serves),
 * done with the platform's android.graphics.pdf.PdfRenderer: load() opens the file, draws the
 * default page as a bitmap and reports the page count and page size to the OnRenderListener.
 * A horizontal swipe turns the page (when enabled); fitToWidth() scales the page to the view's
 * width, and a vertical drag then scrolls it. Where the platform renderer cannot run (a JVM host
 * such as Robolectric), the page count and first page size are read from the file's text and a
 * white page with the file name and page count is drawn instead. A file that is not a PDF, or
 * cannot be opened, leaves the view empty.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In this stub PDFView is an ImageView showing one page at a time as a bitmap, with no pinch or
 * double-tap zoom; the library's PDFView lays out the document's pages and renders them with
 * Pdfium on a background thread, with zoom gestures.
 */
public class PDFView extends ImageView {

    private ParcelFileDescriptor fd;
    private PdfRenderer renderer;
    private Bitmap bitmap;
    private int page;
    private boolean swipe;
    private boolean fitWidth;
    private float offsetY;
    private final GestureDetector gestures;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!swipe || Math.abs(vx) < Math.abs(vy)) return false;
                return showPage(page + (vx < 0 ? 1 : -1));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!fitWidth || bitmap == null) return false;
                offsetY -= dy;
                applyFit();
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void fitToWidth() {
        fitWidth = true;
        setScaleType(ScaleType.MATRIX);
        applyFit();
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean enableSwipe = true;
        private OnRenderListener onRender;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator onRender(OnRenderListener onRender) {
            this.onRender = onRender;
            return this;
        }

        /**
         * Here opening and drawing run on the calling thread, and a file that cannot be opened is
         * only logged and leaves the view empty; the library decodes asynchronously and reports
         * failures to an error listener, which this Configurator does not offer.
         */
        public void load() {
            close();
            swipe = enableSwipe;
            try {
                fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(fd);
            } catch (IOException | SecurityException e) {
                Log.e("PDFView", "cannot open " + file, e);
                close();
                return;
            } catch (RuntimeException | LinkageError e) {
                // the platform renderer does not run here
                Log.e("PDFView", "PdfRenderer not available", e);
                close();
                showOutline(file, onRender);
                return;
            }
            int count = renderer.getPageCount();
            setContentDescription(file.getName() + " - " + count + (count == 1 ? " pagina" : " pagine"));
            if (!showPage(Math.max(0, Math.min(defaultPage, count - 1)))) return;
            if (onRender != null) {
                PdfRenderer.Page p = renderer.openPage(page);
                float w = p.getWidth(), h = p.getHeight();
                p.close();
                onRender.onInitiallyRendered(count, w, h);
            }
        }
    }

    /** Draws page n (0-based) on a white bitmap as wide as the screen. */
    private boolean showPage(int n) {
        if (renderer == null || n < 0 || n >= renderer.getPageCount()) return false;
        PdfRenderer.Page p = renderer.openPage(n);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = Math.max(1, Math.round((float) width * p.getHeight() / p.getWidth()));
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        p.close();
        page = n;
        offsetY = 0;
        setImageBitmap(bitmap);
        applyFit();
        return true;
    }

    /** Without the platform renderer: page count and size from the file's text, a placeholder page. */
    private void showOutline(File file, OnRenderListener onRender) {
        String text;
        try {
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            text = new String(data, "ISO-8859-1");
        } catch (IOException e) {
            Log.e("PDFView", "cannot read " + file, e);
            return;
        }
        if (!text.startsWith("%PDF")) return;
        int count = 0;
        Matcher pages = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
        while (pages.find()) count++;
        float w = 595, h = 842;
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)").matcher(text);
        if (box.find()) {
            w = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            h = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        }
        String label = file.getName() + " - " + count + (count == 1 ? " pagina" : " pagine");
        int width = getResources().getDisplayMetrics().widthPixels;
        bitmap = Bitmap.createBitmap(width, Math.max(1, Math.round(width * h / w)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        new Canvas(bitmap).drawText(label, paint.getTextSize(), 2 * paint.getTextSize(), paint);
        page = 0;
        offsetY = 0;
        setContentDescription(label);
        setImageBitmap(bitmap);
        applyFit();
        if (onRender != null) onRender.onInitiallyRendered(count, w, h);
    }

    private void applyFit() {
        if (!fitWidth || bitmap == null || getWidth() == 0) return;
        float scale = (float) getWidth() / bitmap.getWidth();
        float minY = Math.min(0, getHeight() - bitmap.getHeight() * scale);
        offsetY = Math.max(minY, Math.min(0, offsetY));
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(0, offsetY);
        setImageMatrix(m);
    }

    private void close() {
        try {
            if (renderer != null) renderer.close();
            if (fd != null) fd.close();
        } catch (Exception e) {
            // already closed
        }
        renderer = null;
        fd = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyFit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
