package com.prirorio.xfiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the device's PDF engine (the native pdfium library behind PdfRenderer), which
 * Robolectric does not have. Reads an uncompressed PDF: its page objects in file order, each
 * page's MediaBox (or the first one in the file) and draws the text strings of its content stream.
 */
@Implements(PdfProcessor.class)
public class ShadowPdfProcessor {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+0\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern TEXT = Pattern.compile("([-\\d.]+)\\s+([-\\d.]+)\\s+Td\\s*\\((.*?)\\)\\s*Tj");
    private final Map<String, String> objects = new HashMap<>();
    private final List<String> pages = new ArrayList<>();
    private Matcher firstBox;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        String pdf;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        firstBox = BOX.matcher(pdf);
        if (!pdf.startsWith("%PDF-") || !firstBox.find()) {
            throw new IOException("Unable to load the document!");
        }
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            if (PAGE.matcher(object.group(2)).find()) {
                pages.add(object.group(2));
            }
        }
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    private Matcher box(int page) {
        Matcher box = BOX.matcher(pages.get(page));
        return box.find() ? box : firstBox;
    }

    private static float size(Matcher box, int from) {
        return Float.parseFloat(box.group(from + 2)) - Float.parseFloat(box.group(from));
    }

    @Implementation
    protected int getPageWidth(int page) {
        return (int) size(box(page), 1);
    }

    @Implementation
    protected int getPageHeight(int page) {
        return (int) size(box(page), 2);
    }

    /** Loading and freeing a page are the engine's memory work; here a page is checked to exist. */
    @Implementation
    protected void retainPage(int page) {
        pages.get(page);
    }

    @Implementation
    protected void releasePage(int page) {
        pages.get(page);
    }

    /** The callers pass no clip and no transform: the page fills the bitmap, PDF y running up. */
    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forms) {
        Matcher box = box(page);
        float scale = bitmap.getWidth() / size(box, 1);
        Matrix toBitmap = new Matrix();
        toBitmap.setTranslate(-Float.parseFloat(box.group(1)), -Float.parseFloat(box.group(4)));
        toBitmap.postScale(scale, -scale);
        Paint paint = new Paint();
        paint.setTextSize(12 * scale);
        Canvas canvas = new Canvas(bitmap);
        Matcher contents = Pattern.compile("/Contents\\s+(\\d+)").matcher(pages.get(page));
        Matcher text = TEXT.matcher(contents.find() ? objects.get(contents.group(1)) : "");
        while (text.find()) {
            float[] at = {Float.parseFloat(text.group(1)), Float.parseFloat(text.group(2))};
            toBitmap.mapPoints(at);
            canvas.drawText(text.group(3), at[0], at[1], paint);
        }
    }
}
