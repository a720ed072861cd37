/*
 * Renders one record into an A4 PDF in memory and returns its bytes. run sets up the paints, opens
 * the first page, then draws the masthead, the info table and the three photo sections in order.
 * Each step reads and advances the shared vertical cursor y. Any block that would pass BODY_BOTTOM
 * calls continuation, which footers and finishes the current page and opens the next one. The page
 * state (canvas, currentPage, pageOpen, footDrawn, pageNo) is never reset, so each build uses a
 * fresh instance, and drawing helpers only work between newPage and endPage.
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

/**
 * 日常点检单 PDF（A4 纵向，原生 android.graphics.pdf.PdfDocument，不引第三方库）。
 *
 * 照片分三段放：点检开始 / 点检过程 / 点检结束。
 *
 * 分段规则：
 *  - photos[0]     起点照 -> "一、点检开始"
 *  - photos[1..n-2] 中途照 -> "二、点检过程"
 *  - photos[n-1]   终点照 -> "三、点检结束"
 *  - 只有 1 张：起点和终点是同一张，不往中途放
 *  - 只有 2 张：起点和终点占完，中途是空的
 */
class DjPdf {

    // A4 纵向，使用 PdfDocument 标准点坐标（1 pt = 1/72 英寸）
    static final int PW = 595;
    static final int PH = 842;

    static final float ML = 37, MR = 32;     // 左右边距
    static final float CW = PW - ML - MR;    // 内容宽 526
    /**
     * fits compares y plus a block's height against this line, so body content stops well above
     * the footer baseline at FOOT_Y.
     */
    static final float BODY_BOTTOM = 730;    // 正文可用的底线，再往下只能翻页或落脚
    static final float FOOT_Y = 808;         // 页脚基线，所有页脚都落这一行

    private static final float ROW_H = 26;   // 信息框基准行高
    private static final int COLS = 3;       // 中途照片网格列数
    private static final float GAP = 8;

    private Context ctx;
    private PdfDocument doc;
    private Canvas canvas;
    private PdfDocument.Page currentPage;
    /**
     * Vertical cursor in points. Each drawing step treats it as the top of its block and moves it
     * down; newPage resets it to 22.
     */
    private float y;
    /**
     * Incremented before each startPage, so the first page is number 1 and the footer can show the
     * page count.
     */
    private int pageNo = 0;
    private boolean pageOpen = false;
    /**
     * Set once the footer is drawn, so the two paths that can footer a page draw it only once.
     */
    private boolean footDrawn = false;
    /**
     * Cached once in run, so the masthead, every footer and every continuation header show the
     * same number.
     */
    private String noText = "";

    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);     // 框线
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);   // 分隔细线

    /**
     * A new instance per call, because run leaves the page fields in their final state.
     */
    static byte[] build(Context ctx, Dj r) {
        return new DjPdf().run(ctx, r);
    }

    private byte[] run(Context ctx, Dj r) {
        this.ctx = ctx;
        this.record = r;
        this.noText = r == null ? "" : Ui.yn(r.no);
        doc = new PdfDocument();
        box.setColor(0xFF1A1A1A);
        box.setStyle(Paint.Style.STROKE);
        box.setStrokeWidth(0.7f);
        light.setColor(0xFFE7E7E7);
        light.setStyle(Paint.Style.FILL);
        // newPage must come first because every draw helper needs canvas. Its own drawFooter and
        // endPage calls do nothing here because no page is open yet.
        newPage();
        drawMasthead();
        drawInfoTable();
        drawSections();
        // The footer has to be drawn before endPage. drawFooter returns early once pageOpen is
        // false, so swapping these would leave the last page without a footer.
        drawFooter();
        endPage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            doc.writeTo(out);
            doc.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set by run and read by the masthead, the info table and the photo sections.
     */
    private Dj record;

    // ===================== 页面骨架 =====================

    private void newPage() {
        // Footer before finishPage: once endPage clears pageOpen, drawFooter would skip the page.
        drawFooter();
        endPage();
        pageNo++;
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PW, PH, pageNo).create();
        currentPage = doc.startPage(info);
        canvas = currentPage.getCanvas();
        canvas.drawColor(Color.WHITE);
        pageOpen = true;
        footDrawn = false;
        // Top start for every page. A continuation header drawn from here has its baseline at 34.
        y = 22;
    }

    // 关掉当前页。没开过页或重复调用都安全，防止 PdfDocument 因为页没结束就 close 抛异常。
    private void endPage() {
        if (pageOpen && currentPage != null) {
            doc.finishPage(currentPage);
            pageOpen = false;
            currentPage = null;
        }
    }

    /** 当前页在 y 位置还能不能装得下一个高度为 h 的块 */
    private boolean fits(float h) {
        // Example: with y = 400, a big photo needs 340, giving 740 > 730, so it goes to a new
        // page.
        return y + h <= BODY_BOTTOM;
    }

    // ===================== 绘制基础 =====================

    private TextPaint paint(float sz, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(sz);
        if (bold) p.setTypeface(Typeface.DEFAULT_BOLD);
        return p;
    }

    // baseline 为文字基线 y
    private void text(String s, float sz, boolean bold, float x, float baseline) {
        canvas.drawText(s == null ? "" : s, x, baseline, paint(sz, bold));
    }

    // 指定颜色的辅助文本
    private void textGrey(String s, float sz, boolean bold, float x, float baseline, int argb) {
        TextPaint p = paint(sz, bold);
        p.setColor(argb);
        canvas.drawText(s == null ? "" : s, x, baseline, p);
    }

    /** 右对齐：xRight 是右边界 */
    private void textRight(String s, float sz, boolean bold, float xRight, float baseline) {
        TextPaint p = paint(sz, bold);
        p.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(s == null ? "" : s, xRight, baseline, p);
    }

    /** 居中：xCenter 是中心点 */
    private void textCenter(String s, float sz, boolean bold, float xCenter, float baseline) {
        TextPaint p = paint(sz, bold);
        p.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(s == null ? "" : s, xCenter, baseline, p);
    }

    private float width(String s, float sz, boolean bold) {
        return paint(sz, bold).measureText(s == null ? "" : s);
    }

    /** 按像素宽度逐字换行，\n 强制换行 */
    private static ArrayList<String> wrap(String text, float sz, float maxW, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(sz);
        if (bold) p.setTypeface(Typeface.DEFAULT_BOLD);
        ArrayList<String> out = new ArrayList<>();
        // Removing \r makes CRLF behave like LF. String.split drops trailing empty pieces, so
        // "a\n" gives one line and "\n" alone gives no pieces.
        String[] segs = (text == null ? "" : text).replace("\r", "").split("\n");
        for (String seg : segs) {
            if (seg.length() == 0) {
                out.add("");
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < seg.length(); i++) {
                char c = seg.charAt(i);
                line.append(c);
                // Greedy, one character at a time. When adding c overflows, the line without c is
                // emitted and c starts the next line, so a break can fall inside a word.
                if (p.measureText(line.toString()) > maxW) {
                    line.deleteCharAt(line.length() - 1);
                    out.add(line.toString());
                    line = new StringBuilder();
                    line.append(c);
                }
            }
            if (line.length() > 0) out.add(line.toString());
        }
        // Guarantees at least one entry, for example when the text is only "\n", so callers can
        // always count on a size of at least 1.
        if (out.isEmpty()) out.add("");
        return out;
    }

    /** 超长就地截断打省略号，永远不让溢出格子 */
    private String clip(String s, float maxW, float sz) {
        if (s == null) return "";
        TextPaint p = paint(sz, false);
        // Text that fits is returned untouched. Otherwise the prefix is kept within maxW - GAP,
        // which leaves 8 pt for the ellipsis. Example: with maxW 170, the prefix stops before it
        // passes 162 pt.
        if (p.measureText(s) <= maxW) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            b.append(s.charAt(i));
            if (p.measureText(b.toString()) > maxW - GAP) {
                b.deleteCharAt(b.length() - 1);
                break;
            }
        }
        return b.toString() + "…";
    }

    private static String fmt(long ms) {
        // Zero or negative means no timestamp, so the masthead shows "出单 " with nothing after it
        // when the record has no creation time.
        if (ms <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }

    /** 页脚：上一页补画 + 新页开画前兜底都走它，同一页保证只画一次 */
    private void drawFooter() {
        // Returns early when the footer is already drawn or no page is open. This makes the first
        // newPage call, made before any page exists, a no-op.
        if (footDrawn || !pageOpen || canvas == null) return;
        footDrawn = true;
        textGrey("编号 " + Ui.yn(noText), 8.5f, false, ML, FOOT_Y, 0xFF333333);
        // The page number appears only from page 2 on, so a one-page document shows only the
        // number text.
        if (pageNo > 1) {
            TextPaint p = paint(8.5f, false);
            p.setColor(0xFF666666);
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("第 " + pageNo + " 页", ML + CW, FOOT_Y, p);
        }
    }

    // ===================== 顶部：单位名 / 标题 / 信息框 =====================

    private void drawMasthead() {
        // 单位名如果带空格，按最后一个空格拆成上下两行
        String u = new Prefs(ctx).unit();
        String line1 = u, line2 = "";
        // Splits at the last space. Example: "A B C" becomes "A B" over "C". sp > 0 ignores a
        // space at index 0, and a trailing space leaves line2 empty, so no second line is drawn.
        int sp = u.lastIndexOf(' ');
        if (sp > 0) {
            line1 = u.substring(0, sp);
            line2 = u.substring(sp + 1);
        }
        text(line1, 15.5f, true, ML, 42);
        if (line2.length() > 0) text(line2, 13.5f, true, ML, 63);
        textGrey("地下开采 · 隐患排查治理", 10.5f, false, ML, 82, 0xFF3A3A3A);

        textCenter("日常点检单", 28, true, 300, 138);

        text("编号 " + Ui.yn(noText), 11.5f, true, ML, 162);
        textRight("出单 " + fmt(record == null ? 0 : record.created), 10.5f, false, ML + CW, 162);

        // 信息框紧贴表头
        y = 176;
    }

    // 信息框顺序：点检日期/班次、开始时间/结束时间、起点/终点路线、点检人/项目
    private void drawInfoTable() {
        Dj r = record;

        String person = Ui.yn(r.person);
        if (r.personNo != null && r.personNo.length() > 0) person += "（" + r.personNo + "）";
        String[][] rows = {
                {"点检日期", Ui.yn(r.date), "点检班次", Ui.yn(r.shift)},
                {"点检开始时间", Ui.yn(r.startTime), "点检结束时间", Ui.yn(r.endTime)},
                {"点检路线（起）", Ui.yn(r.startRoute), "点检路线（终）", Ui.yn(r.endRoute)},
                {"点检人", person, "点检项目", Ui.yn(r.items)},
        };
        float colW = CW / 2f;
        float labelW = 0;
        for (String[] row : rows) {
            // The widest of all eight bold labels sets one value offset, so the values in both
            // columns line up.
            for (int c = 0; c < 2; c++) labelW = Math.max(labelW, width(row[c * 2], 10f, true));
        }
        float vX = labelW + 12;

        float yy = y;
        for (String[] row : rows) {
            // 这一行最多需要几行：按最高的那格定行高，不能固定 ROW_H
            float valToShow = Math.max(30, colW - 8 - 8 - vX);
            int lines = 1;
            for (int c = 0; c < 2; c++) {
                lines = Math.max(lines, wrap(row[c * 2 + 1], 10f, valToShow, false).size());
            }
            // Longer values are cut to their first three lines, because the drawing loop also
            // stops at lines.
            if (lines > 3) lines = 3;   // 每格最多显示 3 行
            // Grows 13 pt per extra line. Example: 3 lines gives 26 + 26 = 52.
            float rowH = ROW_H + (lines - 1) * 13f;
            for (int c = 0; c < 2; c++) {
                float x = ML + c * colW;
                canvas.drawRect(x, yy, x + colW, yy + rowH, box);
                float tx = x + 8, ty = yy + 17;
                text(row[c * 2], 10f, true, tx, ty);
                ArrayList<String> ln = wrap(row[c * 2 + 1], 10f, Math.max(30, (x + colW) - 8 - (tx + vX)), false);
                for (int i = 0; i < ln.size() && i < lines; i++) {
                    text(ln.get(i), 10f, false, tx + vX, ty + i * 13f);
                }
            }
            yy += rowH;
        }
        // Leaves a 16 pt gap below the table for the first section heading.
        y = yy + 16;
    }

    // ===================== 三段照片 =====================

    private void drawSections() {
        ArrayList<String> photos = record.photoList();
        ArrayList<String> locs = record.locList();
        ArrayList<String> descs = record.descList();
        int n = photos.size();

        sectionHead("一、点检开始");
        if (n >= 1) bigPhoto(photos.get(0), locOf(locs, 0), descOf(descs, 0),
                "点检开始 · 第 1 张 / 共 " + n + " 张");
        else placeholder("本次点检没有水印照片");

        sectionHead("二、点检过程");
        // Only indexes 1..n-2 are middle photos. Example: n = 5 gives "中途 3 张" and photos 1 to 3.
        if (n > 2) {
            textGrey("中途 " + (n - 2) + " 张 · 按拍照时间排序", 9.5f, false, ML, y + 2, 0xFF5C6B7E);
            y += 16;
            middleGrid(photos, locs, descs);
        } else if (n == 2) {
            placeholder("起点与终点之间没有中途照片");
        } else {
            placeholder("—");
        }

        sectionHead("三、点检结束");
        if (n >= 2) bigPhoto(photos.get(n - 1), locOf(locs, n - 1), descOf(descs, n - 1),
                "点检结束 · 第 " + n + " 张 / 共 " + n + " 张");
        else if (n == 1) placeholder("本次点检只拍了 1 张照片，起止为同一张（见上）");
        else placeholder("—");
    }

    private static String descOf(ArrayList<String> descs, int i) {
        // The description list may be shorter than the photo list. A missing or null entry gives
        // "", and values are trimmed.
        return (i >= 0 && i < descs.size()) ? (descs.get(i) == null ? "" : descs.get(i).trim()) : "";
    }

    private static String locOf(ArrayList<String> locs, int i) {
        // Out-of-range, null or blank locations all show the same fallback label.
        if (i < 0 || i >= locs.size() || locs.get(i) == null || locs.get(i).trim().length() == 0) {
            return "位置未填";
        }
        return locs.get(i).trim();
    }

    private void sectionHead(String title) {
        // The heading advances y by 43 in total (10 + 21 + 12), so checking 52 leaves a small
        // margin beyond it before a page break.
        if (!fits(52)) continuation();
        y += 10;
        text(title, 13f, true, ML, y + 14);
        y += 21;
        canvas.drawRect(ML, y, ML + CW, y + 0.7f, light);
        y += 12;
    }

    /** 跨页续接头：发生在某一段照片中途要翻页的时候 */
    private void continuation() {
        // newPage footers and finishes the previous page first. The header baseline then falls at
        // 34, and y ends at 48.
        newPage();
        text("日常点检单（续）", 11f, true, ML, y + 12);
        textRight("编号 " + Ui.yn(noText), 9.5f, false, ML + CW, y + 12);
        y += 26;
    }

    private void placeholder(String s) {
        if (!fits(26)) continuation();
        textGrey(s, 10.5f, false, ML, y + 14, 0xFF5C6B7E);
        y += 26;
    }

    // 起点/终点大图：左侧图片，右侧拍摄时间、地点、描述
    private void bigPhoto(String imgPath, String loc, String desc, String footerLabel) {
        // Fixed height for the image, and y always advances by it plus 16, however much text sits
        // on the right. fits(H + 22) reserves 340.
        float H = 318;
        if (!fits(H + 22)) continuation();
        float top = y;
        float imgW = 238;
        Bitmap bm = Photos.loadScaled(imgPath, 900);
        RectF dst = new RectF(ML, top, ML + imgW, top + H);
        if (Photos.usable(bm)) drawCover(bm, dst);
        else drawMissing(dst);
        // Each photo is loaded, drawn and released before the next one.
        if (bm != null) bm.recycle();
        // The frame is drawn after the image, or after the gray placeholder, so it sits on top.
        canvas.drawRect(dst, box);

        // The text column starts 16 pt right of the image, leaving (ML + CW) - tx = 526 - 238 - 16
        // = 272 pt of width.
        float tx = ML + imgW + 16, ty = top + 18;
        text("拍摄时间", 9.5f, true, tx, ty);
        text(Dj.photoTimeText(imgPath), 11.5f, false, tx, ty + 16);
        ty += 42;
        text("拍摄地点", 9.5f, true, tx, ty);
        ArrayList<String> ll = wrap(loc, 11.5f, (ML + CW) - tx, false);
        float ly = ty + 16;
        // At most 3 location lines and, below, 5 description lines; any more are dropped.
        for (int i = 0; i < ll.size() && i < 3; i++) {
            text(ll.get(i), 11.5f, false, tx, ly);
            ly += 17;
        }
        ty = ly + 12;
        text("拍摄描述", 9.5f, true, tx, ty);
        ty += 15;
        // 描述为空时显示“未填写”
        if (desc.length() == 0) {
            textGrey("未填写", 10.5f, false, tx, ty, 0xFF5C6B7E);
            ty += 15;
        } else {
            ArrayList<String> dl = wrap(desc, 10.5f, (ML + CW) - tx, false);
            for (int i = 0; i < dl.size() && i < 5; i++) {
                text(dl.get(i), 10.5f, false, tx, ty);
                ty += 15;
            }
        }
        textGrey(footerLabel, 9.5f, false, tx, ty + 8, 0xFF5C6B7E);
        y = top + H + 16;
    }

    // 中途网格：3 列一排，地点/描述超长就地截断

    private void middleGrid(ArrayList<String> photos, ArrayList<String> locs, ArrayList<String> descs) {
        int n = photos.size();
        // (526 - 2 × 8) / 3 = 170 pt per column. The thumbnail is 226.7 pt tall, and slotH adds 44
        // pt for three label lines.
        float colW = (CW - GAP * (COLS - 1)) / COLS;      // 170
        float thumbW = colW;
        float thumbH = thumbW * 4f / 3f;                  // 小图 3:4
        float slotH = thumbH + 44;
        int idx = 1;
        // Fills rows of three from index 1 up to n-2; the last row may be partial. Example: n = 6
        // draws 1, 2, 3, then 4 alone.
        while (idx < n - 1) {
            // The page break is checked per row, so a row never splits across pages.
            if (!fits(slotH)) continuation();
            for (int c = 0; c < COLS && idx < n - 1; c++, idx++) {
                float x = ML + c * (colW + GAP);
                tile(photos.get(idx), locs, descs, idx, x, thumbW, thumbH);
            }
            y += slotH;
        }
    }

    /** 中途方块：图 + 序号/拍摄时刻 + 地点 + 描述。图画在顶部，标签在图下方 */
    private void tile(String imgPath, ArrayList<String> locs, ArrayList<String> descs, int idx,
                      float x, float w, float h) {
        float top = y;
        Bitmap bm = Photos.loadScaled(imgPath, 560);
        RectF dst = new RectF(x, top, x + w, top + h);
        if (Photos.usable(bm)) drawCover(bm, dst);
        else drawMissing(dst);
        if (bm != null) bm.recycle();
        canvas.drawRect(dst, box);

        String when = Dj.photoTimeText(imgPath);
        // The label number is 1-based. When the time text is at least 16 characters, characters 5
        // through 15 are kept; shorter text is shown whole.
        String head = (idx + 1) + " · " + (when.length() >= 16 ? when.substring(5, 16) : when);
        textCenter(head, 7.5f, false, x + w / 2f, top + h + 11);
        textCenter(clip(locOf(locs, idx), w, 7.5f), 7.5f, false, x + w / 2f, top + h + 21);
        String d = descOf(descs, idx);
        // The description line is skipped when empty, unlike bigPhoto's "未填写".
        if (d.length() > 0) textCenter(clip(d, w, 7.0f), 7.0f, false, x + w / 2f, top + h + 31);
    }

    private void drawMissing(RectF r) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFE0E0E0);
        canvas.drawRect(r, p);
        Paint tp = paint(9.5f, false);
        tp.setColor(0xFF5C6B7E);
        tp.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("照片无画面", r.centerX(), r.centerY(), tp);
    }

    // ===================== 图片裁切铺满格子 =====================

    private void drawCover(Bitmap bm, RectF dst) {
        int sw = bm.getWidth(), sh = bm.getHeight();
        // A zero-sized bitmap draws nothing, and the caller's frame still outlines the empty slot.
        if (sw <= 0 || sh <= 0) return;
        float wh = dst.width() / dst.height();
        int ww = sw, hh = sh, left = 0, top = 0;
        // Center crop to the target's aspect ratio. Example: a 1600×900 bitmap into a 0.75-ratio
        // tile has 1.78 > 0.75, so ww = round(900 × 0.75) = 675 and left = (1600 − 675) / 2 = 462.
        // The source rectangle is then scaled to fill dst.
        if ((float) sw / sh > wh) {
            ww = Math.round(sh * wh);
            left = (sw - ww) / 2;
        } else {
            hh = Math.round(sw / wh);
            top = (sh - hh) / 2;
        }
        canvas.drawBitmap(bm, new Rect(left, top, left + ww, top + hh), dst, null);
    }
}
