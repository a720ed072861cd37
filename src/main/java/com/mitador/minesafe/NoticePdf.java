/*
 * Renders one hazard record as an A4 rectification-notice PDF and returns its bytes. run draws in
 * a fixed order: a first page with the masthead, a two-column info table, three text sections and
 * a signature line, then optional appendix pages for site photos and post-fix photos with
 * acceptance blocks. All drawing shares one vertical cursor y, the current page canvas c and the
 * pageNo counter. newPage and continuation move to a fresh page whenever a fits check against
 * BODY_BOTTOM, or an appendix check against SIGN_Y, fails. The footDrawn flag lets each page get
 * its footer only once, so repeated drawFooter calls on the same page add nothing.
 */
package com.mitador.minesafe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 安全隐患整改通知单：
 *   · 头：单位（两行）/ 居中粗体“安全隐患整改通知单” / 左 编号、右 出单
 *   · 第一部分：8 项字段两列键值表（标签加粗）
 *   · 一~三、隐患描述 / 整改要求 / 整改期间防范措施：标题 + 文本块（空显示「（待补充）」）
 *   · 落款块：签发人｜接收人｜日期
 *   · 附页：现场照片 9:16 竖版 4 列（封面裁切）｜整改后照片 9:16 竖版 3 列 + 5 个验收块
 *   · 页脚：左编号、右第 n 页（n≥2）
 * 无现场照片不出附页一；无整改照片不出附页二。
 */
class NoticePdf {

    // A4 pt · 左右页边 37/32 · 内容宽 526
    static final int PW = 595, PH = 842;
    /**
     * CW works out to 595 − 37 − 32 = 526 pt of usable width; full-width text and both info-table
     * columns are sized from it.
     */
    static final float ML = 37f, MR = 32f, CW = PW - ML - MR;

    private static final float ROW_H = 26f;
    /**
     * Flowing body text must end by y = 730, which keeps the band below free for the signature
     * line at 770 and the footer at 808.
     */
    static final float BODY_BOTTOM = PH - 112f;
    static final float SIGN_Y = PH - 72f;
    static final float FOOT_Y = PH - 34f;

    private PdfDocument doc;
    private PdfDocument.Page curPage;
    private Canvas c;
    private int pageNo = 0;
    /**
     * Guards endPage and drawFooter so they act only while a page is started.
     */
    private boolean pageOpen = false;
    /**
     * Vertical cursor in points from the page top; each drawing step treats it as its top edge and
     * advances it.
     */
    private float y;

    private Hazard h;
    private Context ctx;
    /**
     * Hazard number repeated in the masthead, continuation headers, appendix headers and every
     * footer; empty when no hazard is given.
     */
    private String noText = "";

    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Builds a new instance per call because every field holds per-document drawing state.
     */
    static byte[] build(Context context, Hazard hazard, boolean includeFix) {
        return new NoticePdf().run(context, hazard, includeFix);
    }

    private byte[] run(Context context, Hazard hazard, boolean includeFix) {
        ctx = context; h = hazard;
        noText = hazard == null ? "" : Ui.nz(hazard.no);
        doc = new PdfDocument();
        box.setColor(0xFF1A1A1A); box.setStyle(Paint.Style.STROKE); box.setStrokeWidth(0.7f);

        // The first newPage finds no open page, so its drawFooter and endPage do nothing; it opens
        // page 1 with y = 22.
        newPage();
        drawMasthead(null);
        drawInfoTable();
        drawSections();
        drawSignBlock();
        // Footer for the last body page before the appendices open their own pages; the later call
        // covers the final appendix page.
        drawFooter();
        drawPhotoAppendix();
        drawFixAppendix();
        drawFooter();

        // The last page must be finished before writeTo; any exception while writing makes the
        // method return null instead of bytes.
        endPage();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try { doc.writeTo(bos); doc.close(); return bos.toByteArray(); } catch (Exception e) { return null; }
    }

    // === 分页 ===
    private void newPage() {
        // The outgoing page gets its footer before finishPage closes it.
        drawFooter();
        endPage();
        pageNo++;
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(PW, PH, pageNo).create();
        // Each page is filled white, and footDrawn is reset so this page receives its own footer.
        curPage = doc.startPage(pi); c = curPage.getCanvas(); c.drawColor(0xFFFFFFFF); pageOpen = true; footDrawn = false;
        y = 22f;
    }
    private void endPage() {
        if (pageOpen && curPage != null) { doc.finishPage(curPage); pageOpen = false; curPage = null; }
    }
    /**
     * True when a block of height h starting at the cursor still ends on or above BODY_BOTTOM.
     */
    private boolean fits(float h) { return y + h <= BODY_BOTTOM; }

    // === 文字 ===
    private TextPaint tp(float size, boolean bold) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0xFF000000); tp.setTextSize(size);
        if (bold) tp.setTypeface(Typeface.DEFAULT_BOLD);
        return tp;
    }
    private void text(String s, float size, boolean bold, float x, float yBaseline) {
        c.drawText(s == null ? "" : s, x, yBaseline, tp(size, bold));
    }
    private void textRight(String s, float size, boolean bold, float right, float yBaseline) {
        TextPaint tp = tp(size, bold); tp.setTextAlign(Paint.Align.RIGHT);
        c.drawText(s == null ? "" : s, right, yBaseline, tp);
    }
    private void textCenter(String s, float size, boolean bold, float cx, float yBaseline) {
        TextPaint tp = tp(size, bold); tp.setTextAlign(Paint.Align.CENTER);
        c.drawText(s == null ? "" : s, cx, yBaseline, tp);
    }
    private float width(String s, float size, boolean bold) {
        return tp(size, bold).measureText(s == null ? "" : s);
    }
    /**
     * Breaks per character rather than at spaces, so Chinese text without spaces still wraps; the
     * character that pushes the width past maxW starts the next line. Each newline gives its own
     * entry and blank lines stay as empty strings, while trailing newlines are dropped by split.
     * Null or empty input yields one empty line, so callers always get at least one entry.
     */
    private static ArrayList<String> wrap(String s, float size, float maxW, boolean bold) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextSize(size); if (bold) tp.setTypeface(Typeface.DEFAULT_BOLD);
        ArrayList<String> out = new ArrayList<>();
        if (s == null) s = "";
        s = s.replace("\r", "");
        for (String line : s.split("\n")) {
            if (line.length() == 0) { out.add(""); continue; }
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                cur.append(ch);
                if (tp.measureText(cur.toString()) > maxW) {
                    cur.deleteCharAt(cur.length() - 1);
                    out.add(cur.toString()); cur = new StringBuilder(); cur.append(ch);
                }
            }
            if (cur.length() > 0) out.add(cur.toString());
        }
        if (out.isEmpty()) out.add("");
        return out;
    }
    private String clip(String s, float maxW, float size) {
        if (s == null) return "";
        TextPaint tp = tp(size, false);
        if (tp.measureText(s) <= maxW) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { sb.append(s.charAt(i)); if (tp.measureText(sb.toString()) > maxW - 8) { sb.deleteCharAt(sb.length() - 1); break; } }
        return sb.toString() + "…";
    }

    // === 抬头 ===
    private void drawMasthead(List<byte[]> mast) {
        // The unit name is split at its last space into two lines, e.g. "A B C" becomes "A B" over
        // "C"; with no space, or only a leading one, it stays on one line.
        String unit = h == null ? "" : new Prefs(ctx).unit();
        String l1 = unit, l2 = "";
        int sp = unit.lastIndexOf(' ');
        if (sp > 0) { l1 = unit.substring(0, sp); l2 = unit.substring(sp + 1); }
        // 单位两行左侧
        text(l1, 15.5f, true, ML, 42f);
        if (l2.length() > 0) text(l2, 13.5f, true, ML, 63f);
        // 副标 深灰
        TextPaint gp = tp(10.5f, false); gp.setColor(0xFF3A3A3A);
        c.drawText("地下开采 · 隐患排查治理", ML, 82f, gp);
        // 居中粗体大标题
        textCenter("安全隐患整改通知单", 28f, true, 300f, 138f);
        // 编号 / 出单
        text("编号 " + Ui.yn(noText), 11.5f, true, ML, 162f);
        textRight("出单 " + Ui.yn(h != null ? h.foundTime : ""), 10.5f, false, PW - MR, 162f);
        // The masthead uses fixed baselines, so the info table always starts at y = 176.
        y = 176f;
    }

    // === 第一部分 8 项（两列键值）===
    private void drawInfoTable() {
        String[][] rows = {
            {"发现时间", Ui.yn(h.foundTime), "发现方式", Ui.yn(h.way)},
            {"中段", Ui.yn(h.level1), "具体位置", Ui.yn(h.place)},
            {"隐患类型", Ui.yn(Photos.joinNonEmpty(" / ", h.cat1, h.cat2, h.nature == null || h.nature.length() == 0 ? "" : "（" + h.nature + "）")), "风险等级", Ui.yn(h.grade)},
            {"整改责任人", Ui.yn(h.owner), "整改期限", shortDate(h.deadline)},
        };
        // 计算每行高度（取换行最多行数 × 行高 + padding）
        float gap = 0f;
        // With no gap, each column is 263 pt wide (526 / 2).
        float colW = (CW - gap) / 2f;
        float pad = 8f;
        float y0 = y;
        // 标签列宽（按两侧标签文字宽的最大 + 余量）
        float labW = 0;
        // One shared label width, taken from the widest of all eight labels plus 12 pt, makes
        // values start at the same offset in every row.
        for (String[] r : rows) {
            labW = Math.max(labW, width(r[0], 10f, true));
            labW = Math.max(labW, width(r[2], 10f, true));
        }
        float lab = labW + 12f;
        for (String[] r : rows) {
            int lines = 1;
            for (String s : new String[]{r[1], r[3]}) {
                // Value width is the column minus both paddings and the label width, floored at 30
                // pt; the row takes the line count of its taller value.
                ArrayList<String> w = wrap(s, 10f, Math.max(30f, colW - 2 * pad - lab), false);
                if (w.size() > lines) lines = w.size();
            }
            // 换行上限 3：再多则截断（稳定行高，避免超出本页正文区）
            if (lines > 3) lines = 3;
            // Height grows 13 pt per extra line: 1 line gives 26 pt and 3 lines give 52 pt. Lines
            // past the third are never drawn.
            float rowH = ROW_H + (lines - 1) * 13f;
            // 两单元格框
            for (int i = 0; i < 2; i++) {
                float x0 = ML + i * (colW);
                float x1 = x0 + colW;
                c.drawRect(x0, y0, x1, y0 + rowH, box);
                String lab2 = r[i * 2], val = r[i * 2 + 1];
                text(lab2, 10f, true, x0 + pad, y0 + 17f);
                float vx = x0 + pad + lab;
                ArrayList<String> lines2 = wrap(val, 10f, Math.max(30f, x1 - pad - vx), false);
                for (int li = 0; li < lines2.size() && li < lines; li++)
                    text(lines2.get(li), 10f, false, vx, y0 + 17f + li * 13f);
            }
            y0 += rowH;
        }
        // Leaves an 18 pt gap below the table before section one.
        y = y0 + 18f;
    }
    /**
     * For text of at least 10 characters, keeps characters 5–10, which is the MM-dd part of a
     * yyyy-MM-dd prefix. Null or blank text gives a dash, and shorter text passes through
     * unchanged.
     */
    private String shortDate(String s) {
        if (s == null) return "—"; s = s.trim();
        if (s.length() >= 10) return s.substring(5, 10);
        return s.length() == 0 ? "—" : s;
    }

    // === 一~三 section ===
    private void drawSections() {
        section("一、隐患描述", Ui.nz(h.desc), "（待补充）", 3);
        section("二、整改要求", Ui.nz(h.req), "（待补充）", 3);
        section("三、整改期间防范措施", Ui.nz(h.measure), "（待补充）", 3);
    }
    /**
     * The heading needs room for minLines + 1 lines of 20 pt, otherwise the section starts on a
     * continuation page. Each body line takes 20 pt; when one no longer fits, a continuation page
     * repeats the label with "（续）". Empty content draws the grey placeholder as the only line.
     */
    private void section(String label, String content, String placeholder, int minLines) {
        if (!fits(minLines * 20f + 20f)) { continuation(); }
        text(label, 13f, true, ML, y + 14f);
        y += 22f;
        boolean isPh = content.length() == 0;
        ArrayList<String> lines = isPh ? new ArrayList<>() : wrap(content, 12.5f, CW, false);
        if (isPh) lines.add(placeholder);
        for (String ln : lines) {
            if (!fits(20f)) { continuation(); text(label + "（续）", 12f, true, ML, y + 13f); y += 20f; }
            TextPaint tp = tp(12.5f, false);
            if (isPh) tp.setColor(0xFF777777);
            c.drawText(ln, ML, y + 13f, tp);
            y += 20f;
        }
        // 至少保留 minLines 行空间（即使内容短）
        float consumed = Math.max(lines.size(), minLines) - lines.size();
        // Short sections are padded up to minLines: one line with minLines 3 adds 2 × 20 + 10 = 50
        // pt, while longer sections get only the 10 pt gap.
        y += consumed * 20f + 10f;
    }
    /**
     * Opens a page with a repeated title and number header, leaving y at 48 (22 + 26).
     */
    private void continuation() {
        newPage();
        text("安全隐患整改通知单（续）", 11f, true, ML, y + 12f);
        textRight("编号 " + Ui.yn(noText), 9.5f, false, PW - MR, y + 12f);
        y += 26f;
    }

    // === 落款 ===
    private void drawSignBlock() {
        // The line itself is drawn at the fixed SIGN_Y, below BODY_BOTTOM. When the cursor is
        // already past 702 (730 − 28), the signature goes onto a continuation page instead.
        if (!fits(28f)) continuation();
        float yy = SIGN_Y;
        text("签发人：" + Ui.yn(h.creator) + (h.creatorNo == null || h.creatorNo.length() == 0 ? "" : "（工号 " + h.creatorNo + "）"), 11f, false, ML, yy);
        // The receiver falls back to the rectification owner when no fix worker is recorded.
        String rec = Ui.nz(h.fixWorker()); if (rec.length() == 0) rec = Ui.nz(h.owner);
        text("接收人：" + rec, 11f, false, ML + 250f, yy);
        text("日期：" + (h.foundTime == null || h.foundTime.length() < 10 ? "" : h.foundTime.substring(0, 10)), 11f, false, ML + 418f, yy);
        // Moving the cursor to the signature line makes any later fits check on this page fail.
        y = SIGN_Y;
    }

    // === 页脚：每页左下角「编号」；右下角「第 n 页」仅 n≥2 ===
    private boolean footDrawn = false;
    /**
     * On the left it draws the hazard number, and on the right the page number from page 2 on; a
     * second call on the same page returns at once.
     */
    private void drawFooter() {
        if (footDrawn || !pageOpen || c == null) return;
        footDrawn = true;
        TextPaint lft = tp(8.5f, false); lft.setColor(0xFF333333);
        c.drawText("编号 " + Ui.yn(noText), ML, FOOT_Y, lft);
        if (pageNo > 1) {
            TextPaint rt = tp(8.5f, false); rt.setColor(0xFF666666); rt.setTextAlign(Paint.Align.RIGHT);
            c.drawText("第 " + pageNo + " 页", PW - MR, FOOT_Y, rt);
        }
    }

    // === 附页一：现场照片 9:16 竖版 4 列 ===
    private void drawPhotoAppendix() {
        ArrayList<String> paths = h.photoList();
        if (paths.size() == 0) return;
        drawFooter(); newPage();
        text("附页一 · 现场照片", 14f, true, ML, y + 16f);
        textRight("编号 " + Ui.yn(noText), 9f, false, PW - MR, y + 16f);
        y += 34f;
        final float gap = 8f;
        // Four columns fit: 37 + 4 × 125.5 + 3 × 8 = 563 stays within 564, while a fifth photo
        // would start at 571. The height 125.5 × 16 / 9 ≈ 223.1 gives 9:16 portrait slots.
        final float photoW = 125.5f, photoH = photoW * 16f / 9f;
        final float cap = 20f;
        float x = ML; int idx = 1;
        // The row break runs before the page check. Rows on the first appendix page start at 56,
        // 301.1 and 546.2, and the third would end at 789.3 > 770, so that page holds 8 photos. A
        // fresh page starts at y = 22 without a title and holds three rows, or 12 photos.
        for (String p : paths) {
            // 本行放不下则换到下一行
            if (x + photoW > 564f) { y += photoH + 22f; x = ML; }
            // 本页放不下则另起一页
            if (y + photoH + cap > SIGN_Y) { drawFooter(); newPage(); x = ML; }
            Bitmap bmp = Photos.loadScaled(p, 720);
            RectF rct = new RectF(x, y, x + photoW, y + photoH);
            // A photo that fails to load still gets its frame and caption as an empty slot. The
            // bitmap is recycled right after drawing, so only one decoded photo is held at a time.
            if (bmp != null) { drawCover(bmp, rct); bmp.recycle(); }
            c.drawRect(rct, box);
            textCenter("现场照片 " + idx, 7.5f, false, x + photoW / 2f, y + 11f + photoH);
            x += photoW + gap; idx++;
        }
        // Moves the cursor below the last row, including its caption.
        y += photoH + cap;
        drawFooter();
    }

    // === 附页二：整改后照片 9:16 竖版 3 列 + 5 个验收块 ===
    private void drawFixAppendix() {
        ArrayList<String> fp = h.fixPhotoList();
        if (fp.size() == 0) return;
        drawFooter(); newPage();
        text("附页二 · 整改后照片与验收", 14f, true, ML, y + 16f);
        textRight("编号 " + Ui.yn(noText), 9f, false, PW - MR, y + 16f);
        y += 34f;
        final float gap = 8f;
        // Three columns fit: 37 + 3 × 170 + 2 × 8 = 563, with a height of about 302.2. The first
        // page holds rows at 56 and 380.2, but a third row at 704.4 would overflow 770, so that
        // page takes 6 photos.
        final float photoW = 170f, photoH = photoW * 16f / 9f;
        final float cap = 20f;
        float x = ML; int idx = 1;
        for (String p : fp) {
            // 本行放不下则换到下一行
            if (x + photoW > 564f) { y += photoH + 22f; x = ML; }
            // 本页放不下则另起一页
            if (y + photoH + cap > SIGN_Y) { drawFooter(); newPage(); x = ML; }
            Bitmap bmp = Photos.loadScaled(p, 900);
            RectF rct = new RectF(x, y, x + photoW, y + photoH);
            if (bmp != null) { drawCover(bmp, rct); bmp.recycle(); }
            c.drawRect(rct, box);
            textCenter("整改照片 " + idx, 7.5f, false, x + photoW / 2f, y + 11f + photoH);
            x += photoW + gap; idx++;
        }
        // Leaves a 26 pt gap under the last row and caption before the acceptance blocks.
        y += photoH + 26f;

        block("整改说明", Ui.yn(h.fixNote));
        block("整改完成时间", Ui.yn(h.fixDoneTime()));
        block("整改人", Ui.yn(h.fixWorker()) + (h.fixWorkerNo().length() > 0 ? "（工号 " + h.fixWorkerNo() + "）" : ""));
        block("验收意见", Ui.yn(h.checkNote));
        block("验收人 / 验收时间", Ui.yn(h.checker) + "    " + Ui.yn(h.checkTime));
        drawFooter();
    }
    /**
     * Draws the bold label at the margin and the value wrapped to 436 pt (526 − 90) starting at ML
     * + 90, with 22 pt added after the last line.
     */
    private void block(String label, String content) {
        if (!fits(24f)) { drawFooter(); newPage(); }
        text(label + "：", 10.5f, true, ML, y + 13f);
        ArrayList<String> lines = wrap(content, 10.5f, CW - 90f, false);
        float yy = y + 13f;
        for (int i = 0; i < lines.size(); i++) {
            // After each line, y holds the top of that line, so fits checks room for the next one.
            // Lines step 19 pt. On overflow, the value continues on a new page at its top, without
            // repeating the label.
            if (i > 0) { if (fits(20f)) yy += 19f; else { drawFooter(); newPage(); yy = y + 13f; } }
            c.drawText(lines.get(i), ML + 90f, yy, tp(10.5f, false));
            y = yy - 13f;
        }
        y += 22f;
    }

    // 封面裁切（居中）
    private void drawCover(Bitmap bmp, RectF rct) {
        // Center-crops the bitmap to the slot's aspect ratio so it fills the slot without
        // distortion. For example, a 1920×1080 image in a 9:16 slot is cut to a width of
        // round(1080 × 0.5625) = 608, with cropX = (1920 − 608) / 2 = 656. Bitmaps of zero size
        // are skipped.
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        if (bw <= 0 || bh <= 0) return;
        float targetAspect = rct.width() / rct.height();
        int cropX = 0, cropY = 0;
        float srcAspect = (float) bw / bh;
        if (srcAspect > targetAspect) {
            int newBw = Math.round(bh * targetAspect); cropX = (bw - newBw) / 2; bw = newBw;
        } else {
            int newBh = Math.round(bw / targetAspect); cropY = (bh - newBh) / 2; bh = newBh;
        }
        c.drawBitmap(bmp, new Rect(cropX, cropY, cropX + bw, cropY + bh), rct, null);
    }
}
