/*
 * Records each finished page as a block of text and writes all the blocks out as a minimal
 * PDF-like file when writeTo runs. startPage returns a Page with a bitmap-backed canvas.
 * finishPage reads back what Robolectric's canvas shadow recorded on that canvas. The pages list,
 * held by each PdfDocument's shadow, carries these blocks from finishPage to writeTo.
 */
package com.mitador.minesafe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stands in for the device's PDF natives, which the host lacks: each page is a canvas, and the
 * written file has one page object per finished page, its content listing what was drawn on it.
 */
@Implements(PdfDocument.class)
public class DevicePdf {
    private final ArrayList<String> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas c = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        // Page has no public constructor, so it is built by reflection from the canvas and the
        // page info.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, c), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        PdfDocument.PageInfo i = page.getInfo();
        org.robolectric.shadows.ShadowCanvas c = shadowOf(page.getCanvas());
        StringBuilder sb = new StringBuilder("/MediaBox [0 0 " + i.getPageWidth() + " " + i.getPageHeight() + "]\n");
        // Each drawn text becomes one (text) Tj line, in drawing order, so tests can search the
        // file for a drawn string.
        for (int t = 0; t < c.getTextHistoryCount(); t++) sb.append("(").append(c.getDrawnTextEvent(t).text).append(") Tj\n");
        // The canvas description is appended as well; HazardTest looks there for the photo's file
        // name.
        pages.add(sb.append(c.getDescription()).toString());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < pages.size(); i++)
            sb.append(i + 1).append(" 0 obj << /Type /Page ").append(pages.get(i)).append(" >> endobj\n");
        out.write(sb.append("%%EOF\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void close() {
    }
}
