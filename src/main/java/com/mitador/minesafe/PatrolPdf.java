/*
 * Renders one patrol record into a multi-page A4 PDF in memory and returns its bytes, or null if
 * writing fails. Every drawing step moves a shared vertical cursor y down the current page's
 * canvas. Before a block is drawn, it checks the remaining room against BODY_BOTTOM and starts a
 * continuation page when the block would not fit. The order is fixed: masthead, basic-info table,
 * then the three sections for the first photo, the middle photos and the last photo. A footer is
 * added to each page exactly once, just before that page is finished.
 */
package com.mitador.minesafe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/* 巡检单 -> PDF，按 A4 尺寸逐页画进 PdfDocument。
 结构：抬头 / 基本信息 / 一 巡检开始 / 二 巡检过程 / 三 巡检结束 */
class PatrolPdf {

    /**
     * 595 by 842 points is the A4 page size in PDF points.
     */
    static final int PW = 595, PH = 842;                 /* A4 点 */
    /**
     * Content width is 595 - 37 - 32 = 526 points; every full-width layout derives from it.
     */
    static final float ML = 37, MR = 32, CW = PW - ML - MR;  /* 左右边距，内容宽 */
    /**
     * Body content stops here, which keeps it clear of the footer baseline at FOOT_Y.
     */
    static final float BODY_BOTTOM = 730;                /* 正文底，超就换页 */
    static final float FOOT_Y = 808;
    private static final int COLS = 3;
    private static final float GAP = 8, ROW_H = 26;

    private Context ctx;
    private PdfDocument doc;
    private PdfDocument.Page page;
    private Canvas cv;
    /**
     * Top of the next free area on the current page, in points; each draw step reads and advances
     * it.
     */
    private float y;
    private int pn = 0;
    /**
     * open marks a started but unfinished page; fdrawn stops the footer being drawn twice on one
     * page.
     */
    private boolean open = false, fdrawn = false;
    private String no = "";
    private Patrol p;

    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    static byte[] build(Context c, Patrol q) { return new PatrolPdf().run(c, q); }

    /**
     * Page state lives in instance fields, so each build call uses a fresh instance and one
     * instance is never reused.
     */
    private byte[] run(Context c, Patrol q) {
        ctx = c; p = q; no = q == null ? "" : Ui.yn(q.no);
        doc = new PdfDocument();
        box.setColor(0xFF1A1A1A); box.setStyle(Paint.Style.STROKE); box.setStrokeWidth(0.7f);
        fill.setColor(0xFFE7E7E7); fill.setStyle(Paint.Style.FILL);

        // The first newPage finds no open page, so its footer and finish calls do nothing and it
        // simply opens page 1.
        newPage();
        drawMasthead();
        drawInfoTable();
        drawSections();
        // The last page gets its footer here because no later newPage call will add it.
        drawFooter();
        endPage();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A write failure yields null, not partial bytes.
        try { doc.writeTo(os); doc.close(); } catch (Exception e) { return null; }
        return os.toByteArray();
    }

    /**
     * Finishes the current page with its footer before starting the next, so continuation pages
     * never leave a page without a footer.
     */
    private void newPage() {
        drawFooter();
        endPage();
        pn++;
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PW, PH, pn).create();
        page = doc.startPage(info); cv = page.getCanvas();
        cv.drawColor(Color.WHITE);
        // Each new page restarts the cursor 22 points from the top.
        open = true; fdrawn = false; y = 22;
    }

    private void endPage() {
        if (open && page != null) { doc.finishPage(page); open = false; page = null; }
    }

    /**
     * The block fits if its bottom edge stays at or above BODY_BOTTOM; for example, at y = 700 a
     * 26-point placeholder ends at 726 and fits.
     */
    private boolean fits(float h) { return y + h <= BODY_BOTTOM; }

    private TextPaint paint(float sz, boolean bold) {
        TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        t.setColor(Color.BLACK); t.setTextSize(sz);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /* 单行文本，基线定位 */
    private void txt(String s, float sz, boolean bold, float x, float baseline) {
        cv.drawText(s == null ? "" : s, x, baseline, paint(sz, bold));
    }
    private void txtGrey(String s, float sz, boolean bold, float x, float baseline, int c) {
        TextPaint t = paint(sz, bold); t.setColor(c);
        cv.drawText(s == null ? "" : s, x, baseline, t);
    }
    private void txtRight(String s, float sz, boolean bold, float xRight, float baseline) {
        TextPaint t = paint(sz, bold); t.setTextAlign(Paint.Align.RIGHT);
        cv.drawText(s == null ? "" : s, xRight, baseline, t);
    }
    private void txtCenter(String s, float sz, boolean bold, float xc, float baseline) {
        TextPaint t = paint(sz, bold); t.setTextAlign(Paint.Align.CENTER);
        cv.drawText(s == null ? "" : s, xc, baseline, t);
    }
    private float w(String s, float sz, boolean bold) { return paint(sz, bold).measureText(s == null ? "" : s); }

    /* 按宽度逐字换行，保留原有换行符 */
    private static ArrayList<String> wrap(String s, float sz, float width, boolean bold) {
        // Wraps one character at a time with no word breaking, which suits CJK text.
        TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG); t.setTextSize(sz);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        ArrayList<String> out = new ArrayList<>();
        String text = s == null ? "" : s;
        // Carriage returns are removed first, so CRLF input splits on "\n" like plain LF.
        for (String paraRaw : text.replace("\r", "").split("\n")) {
            String para = paraRaw;
            // Blank paragraphs are kept as empty lines so that vertical spacing is preserved.
            if (para.length() == 0) { out.add(""); continue; }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < para.length(); i++) {
                char ch = para.charAt(i);
                line.append(ch);
                // Once a character pushes the line past the width, the line without it is emitted
                // and the character starts the next line. A single character wider than the limit
                // therefore still gets a line of its own.
                if (t.measureText(line.toString()) > width) {
                    line.deleteCharAt(line.length() - 1);
                    out.add(line.toString());
                    line = new StringBuilder(); line.append(ch);
                }
            }
            if (line.length() > 0) out.add(line.toString());
        }
        // Null or empty input still returns one empty line, so callers always get at least one
        // row.
        if (out.isEmpty()) out.add("");
        return out;
    }

    /* ---------- 抬头 ---------- */
    private void drawMasthead() {
        Prefs pf = new Prefs(ctx);
        String un = pf.unit();
        String l1 = un, l2 = "";
        int sp = un.lastIndexOf(' ');
        // The unit name splits at its last space into two masthead lines; "A B C" gives "A B" and
        // "C". A space at index 0 is not treated as a split point.
        if (sp > 0) { l1 = un.substring(0, sp); l2 = un.substring(sp + 1); }
        txt(l1, 15.5f, true, ML, 42);
        if (l2.length() > 0) txt(l2, 13.5f, true, ML, 63);
        txtGrey("地下开采 · 隐患排查治理", 10.5f, false, ML, 82, 0xFF3A3A3A);

        txtCenter("安全巡检单", 28f, true, 300, 138);

        txt("编号 " + Ui.yn(no), 11.5f, true, ML, 162);
        txtRight("出单 " + fmt(p == null ? 0 : p.created), 10.5f, false, PW - MR, 162);
        // The fixed masthead layout always ends at 176, where the info table begins.
        y = 176;
    }

    private static String fmt(long ms) {
        // A zero or negative timestamp prints as blank.
        if (ms <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        return f.format(new Date(ms));
    }

    /* ---------- 基本信息：两列 label/值，行高按折行自适应 ---------- */
    private void drawInfoTable() {
        String person = Ui.yn(p.person);
        if (p.personNo != null && p.personNo.length() > 0) person = person + "（" + p.personNo + "）";
        String[][] cells = {
            {"巡检日期", Ui.yn(p.date), "巡检班次", Ui.yn(p.shift)},
            {"巡检开始时间", Ui.yn(p.startTime), "巡检结束时间", Ui.yn(p.endTime)},
            {"巡检路线（起）", Ui.yn(p.startRoute), "巡检路线（终）", Ui.yn(p.endRoute)},
            {"巡检人", person, "巡检项目", Ui.yn(p.items)}
        };
        // The label column width is the widest bold label plus 12 points of padding, shared by
        // both columns of every row.
        float lblW = 0;
        for (String[] row : cells)
            for (int k = 0; k < 2; k++) { float ww = w(row[k * 2], 10, true); if (ww > lblW) lblW = ww; }
        lblW += 12;
        float half = CW / 2, rowTop = y;
        for (String[] row : cells) {
            int lines = 1;
            for (int k = 0; k < 2; k++) {
                // This matches the value width computed later, x1 - 8 - vx, which also equals half
                // - 16 - lblW. Measuring and drawing therefore wrap the same way, and the width is
                // floored at 30 points.
                float vw = half - 16 - lblW;
                int ln = wrap(row[k * 2 + 1], 10, Math.max(30, vw), false).size();
                if (ln > lines) lines = ln;
            }
            // A row grows to at most three text lines; further wrapped lines are not drawn.
            if (lines > 3) lines = 3;
            // Each extra line adds 13 points, so two lines give 26 + 13 = 39.
            float rowH = ROW_H + (lines - 1) * 13;
            for (int k = 0; k < 2; k++) {
                float x0 = ML + k * half, x1 = x0 + half;
                cv.drawRect(x0, rowTop, x1, rowTop + rowH, box);
                float tx = x0 + 8, baseline = rowTop + 17;
                txt(row[k * 2], 10, true, tx, baseline);
                float vx = tx + lblW, vw = x1 - 8 - vx;
                ArrayList<String> vl = wrap(row[k * 2 + 1], 10, Math.max(30, vw), false);
                for (int li = 0; li < vl.size() && li < lines; li++)
                    txt(vl.get(li), 10, false, vx, baseline + li * 13);
            }
            rowTop += rowH;
        }
        // The table draws without a fit check and leaves a 16-point gap after it.
        y = rowTop + 16;
    }

    /* ---------- 三个章节 ---------- */
    private void drawSections() {
        ArrayList<String> photos = p.photoList();
        ArrayList<String> locs = p.locList(), descs = p.descList();
        int n = photos.size();

        sectionHead("一、巡检开始");
        // Photo 0 is the start photo and the last photo is the end photo. Only indices 1 to n-2
        // appear in the middle grid.
        if (n >= 1) bigPhoto(photos.get(0), locOf(locs, 0), descOf(descs, 0), "巡检开始 · 第 1 张 / 共 " + n + " 张");
        else placeholder("本次巡检没有水印照片");

        sectionHead("二、巡检过程");
        // With 0 or 1 photos there is no middle section, and exactly 2 photos means only start and
        // end exist.
        if (n <= 2) placeholder(n == 2 ? "起点与终点之间没有中途照片" : "—");
        else {
            txtGrey("中途 " + (n - 2) + " 张 · 按拍照时间排序", 9.5f, false, ML, y + 2, 0xFF5C6B7E);
            y += 16;
            middleGrid(photos, locs, descs);
        }

        sectionHead("三、巡检结束");
        // With a single photo, no end photo is drawn, because that photo already appeared in the
        // start section.
        if (n >= 2) bigPhoto(photos.get(n - 1), locOf(locs, n - 1), descOf(descs, n - 1), "巡检结束 · 第 " + n + " 张 / 共 " + n + " 张");
        else if (n == 1) placeholder("本次巡检只拍了 1 张照片，起止为同一张（见上）");
        else placeholder("—");
    }

    private static String descOf(ArrayList<String> d, int i) {
        if (i < 0 || i >= d.size()) return "";
        String s = d.get(i);
        return s == null ? "" : s.trim();
    }

    /**
     * Missing, null or blank locations all read as unfilled.
     */
    private static String locOf(ArrayList<String> l, int i) {
        if (i < 0 || i >= l.size()) return "位置未填";
        String s = l.get(i);
        return (s == null || s.trim().length() == 0) ? "位置未填" : s.trim();
    }

    private void sectionHead(String t) {
        // A heading needs 52 points: 10 + 21 + 12 of spacing plus the rule. This keeps a heading
        // from sitting alone at the page bottom.
        if (!fits(52)) continuation();
        y += 10;
        txt(t, 13, true, ML, y + 14);
        y += 21;
        cv.drawRect(ML, y, PW - MR, y + 0.7f, fill);
        y += 12;
    }

    /**
     * Continuation pages replace the masthead with a short title and the record number.
     */
    private void continuation() {
        newPage();
        txt("安全巡检单（续）", 11, true, ML, y + 12);
        txtRight("编号 " + Ui.yn(no), 9.5f, false, PW - MR, y + 12);
        y += 26;
    }

    private void placeholder(String hint) {
        if (!fits(26)) continuation();
        txtGrey(hint, 10.5f, false, ML, y + 14, 0xFF5C6B7E);
        y += 26;
    }

    /* ---------- 大图：左侧照片，右侧时间/地点/描述 ---------- */
    private void bigPhoto(String src, String loc, String desc, String cap) {
        float ph = 318, iw = 238;
        // The block needs the 318-point photo plus 22 points, but y advances only 334. The extra 6
        // points of required room act as a margin.
        if (!fits(ph + 22)) continuation();
        float top = y;
        Bitmap bmp = Photos.loadScaled(src, 900);
        RectF rImg = new RectF(ML, top, ML + iw, top + ph);
        if (Photos.usable(bmp)) drawCover(bmp, rImg); else drawMissing(rImg);
        // The bitmap is released right after drawing because only the canvas needs it afterwards.
        if (bmp != null) bmp.recycle();
        // The outline is drawn after the image, so the border sits on top of the photo or the
        // missing-image fill.
        cv.drawRect(rImg, box);

        // The text column starts at 37 + 238 + 16 = 291, leaving 563 - 291 = 272 points for
        // wrapping.
        float tx = ML + iw + 16, baseline = top + 18;
        txt("拍摄时间", 9.5f, true, tx, baseline);
        baseline += 16;
        txt(Patrol.photoTimeText(src), 11.5f, false, tx, baseline);
        baseline += 26;
        txt("拍摄地点", 9.5f, true, tx, baseline);
        baseline += 16;
        ArrayList<String> ll = wrap(loc, 11.5f, PW - MR - tx, false);
        // The location is capped at 3 lines and the description at 5, so the text stays inside the
        // photo's height.
        for (int i = 0; i < ll.size() && i < 3; i++) { txt(ll.get(i), 11.5f, false, tx, baseline); baseline += 17; }
        baseline += 12;
        txt("拍摄描述", 9.5f, true, tx, baseline);
        baseline += 15;
        if (desc.length() == 0) {
            txtGrey("未填写", 10.5f, false, tx, baseline, 0xFF5C6B7E); baseline += 15;
        } else {
            ArrayList<String> dl = wrap(desc, 10.5f, PW - MR - tx, false);
            for (int i = 0; i < dl.size() && i < 5; i++) { txt(dl.get(i), 10.5f, false, tx, baseline); baseline += 15; }
        }
        txtGrey(cap, 9.5f, false, tx, baseline + 8, 0xFF5C6B7E);

        y = top + ph + 16;
    }

    /* ---------- 中途三列网格 ---------- */
    private void middleGrid(ArrayList<String> photos, ArrayList<String> locs, ArrayList<String> descs) {
        int n = photos.size();
        // Three columns share 526 - 16 = 510 points, so each is 170 wide and 226.7 tall at a 3:4
        // ratio.
        float cw = (CW - 2 * GAP) / COLS, thumbH = cw * 4 / 3;
        // The last index is excluded by the loop bound, because the end section draws that photo.
        int i = 1; /* 跳过首张，末张另画 */
        int last = n - 1;
        while (i < last) {
            // Each grid row is checked as a whole, with 44 points below the thumbnails for up to
            // three caption lines.
            if (!fits(thumbH + 44)) continuation();
            for (int c = 0; c < COLS && i < last; c++, i++) {
                float x = ML + c * (cw + GAP);
                float top = y;
                Bitmap bmp = Photos.loadScaled(photos.get(i), 560);
                RectF r = new RectF(x, top, x + cw, top + thumbH);
                if (Photos.usable(bmp)) drawCover(bmp, r); else drawMissing(r);
                if (bmp != null) bmp.recycle();
                cv.drawRect(r, box);

                String t = Patrol.photoTimeText(photos.get(i));
                // Text of at least 16 characters keeps only characters 5 to 15; a "yyyy-MM-dd
                // HH:mm" shaped string becomes "MM-dd HH:mm".
                String shortT = t.length() >= 16 ? t.substring(5, 16) : t;
                // The label i + 1 uses the same 1-based numbering as the start and end captions.
                txtCenter((i + 1) + " · " + shortT, 7.5f, false, x + cw / 2, top + thumbH + 11);
                txtCenter(clip(locOf(locs, i), cw, 7.5f), 7.5f, false, x + cw / 2, top + thumbH + 21);
                String d = descOf(descs, i);
                if (d.length() > 0)
                    txtCenter(clip(d, cw, 7.0f), 7.0f, false, x + cw / 2, top + thumbH + 31);
            }
            y += thumbH + 44;
        }
    }

    private void drawMissing(RectF r) {
        Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG); pp.setColor(0xFFE0E0E0); cv.drawRect(r, pp);
        Paint tp = paint(9.5f, false); tp.setColor(0xFF5C6B7E); tp.setTextAlign(Paint.Align.CENTER);
        cv.drawText("照片无画面", r.centerX(), r.centerY(), tp);
    }

    private String clip(String s, float w, float sz) {
        if (s == null) return "";
        TextPaint t = paint(sz, false);
        if (t.measureText(s) <= w) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            // Stops 8 points short of the width, leaving room for the appended ellipsis.
            if (t.measureText(sb.toString()) > w - 8) { sb.deleteCharAt(sb.length() - 1); break; }
        }
        return sb.toString() + "…";
    }

    /* ---------- 页脚 ---------- */
    private void drawFooter() {
        // This guard is needed because both newPage and run call it, and it would otherwise repeat
        // on the last page.
        if (fdrawn || !open || cv == null) return;
        fdrawn = true;
        txtGrey("编号 " + Ui.yn(no), 8.5f, false, ML, FOOT_Y, 0xFF333333);
        // Page numbers appear only from page 2 on.
        if (pn > 1) {
            TextPaint t = paint(8.5f, false); t.setColor(0xFF666666); t.setTextAlign(Paint.Align.RIGHT);
            cv.drawText("第 " + pn + " 页", PW - MR, FOOT_Y, t);
        }
    }

    /* 按比例居中裁切，不拉伸 */
    private void drawCover(Bitmap b, RectF dst) {
        int bw = b.getWidth(), bh = b.getHeight();
        if (bw <= 0 || bh <= 0) return;
        float targetAr = dst.width() / dst.height();
        float srcAr = bw / (float) bh;
        Rect src;
        // A wider source is trimmed left and right, and a taller one top and bottom. For example,
        // 1200×900 into 238×318 keeps a centred width of round(900 × 0.748) = 674 pixels, starting
        // at x = 263.
        if (srcAr > targetAr) {
            int sw = Math.round(bh * targetAr); int sx = (bw - sw) / 2;
            src = new Rect(sx, 0, sx + sw, bh);
        } else {
            int sh = Math.round(bw / targetAr); int sy = (bh - sh) / 2;
            src = new Rect(0, sy, bw, sy + sh);
        }
        cv.drawBitmap(b, src, dst, null);
    }
}
