/*
 * Shows one daily inspection sheet, loaded from the database by the "id" extra, as a screen of
 * header fields and three photo blocks: the first photo, the middle photos and the last photo.
 * Photos, locations and descriptions are three index-aligned lists inside pt. The camera result,
 * removal and description edits each change those lists, join them back into pt, save pt through
 * db.updateDj and call build() to redraw the whole screen. Typed fields reach pt only through
 * collect(), so saving, switching shift, opening the camera, exporting the PDF and pausing all run
 * collect() before db.updateDj. The PDF export writes pt through DjPdf and Photos and then offers
 * to share the file.
 */
package com.mitador.minesafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** 日常点检单：拍照流程 + 本地编辑 + 点检单 PDF */
public class DjActivity extends BaseAct {

    /**
     * Opened in onCreate and used for every save; no other store is used in this file.
     */
    private Db db;
    /**
     * The sheet being edited; every handler reads and writes this one object, and it is null only
     * when loading failed.
     */
    private Dj pt;
    /**
     * Selected shift label; collect() copies it into pt.shift, so it must match pt.shift before
     * build() marks a chip as chosen.
     */
    private String shiftPick = "";
    /**
     * Rebuilt on every build(); collect() skips each one while it is still null, as it is before
     * the first build.
     */
    private EditText etPerson, etItems;

    /**
     * A missing or zero "id" extra leaves pt null, so the activity shows a toast and finishes
     * before build(). Any throwable during setup goes to Crash.fatal.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            db = new Db(this);
            long id = getIntent().getLongExtra("id", 0);
            pt = id > 0 ? db.getDj(id) : null;
            if (pt == null) { Ui.toast(this, "点检单不存在"); finish(); return; }
            // A blank shift is filled from pt.shiftNow() before the chips are drawn, so one chip
            // starts out selected.
            if (pt.shift == null || pt.shift.length() == 0) pt.shift = pt.shiftNow();
            shiftPick = pt.shift;
            build();
        } catch (Throwable t) { Crash.fatal(this, t); }
    }

    /**
     * Redraws everything from pt after first clearing body, so callers change pt first and call
     * build() last.
     */
    private void build() {
        body.removeAllViews();
        title("日常点检单");
        subtitle(Ui.yn(pt.no) + " · " + pt.photoCount() + " 张水印照片");
        headerAction("保存", new View.OnClickListener() {
            // collect() runs before the save so the typed person and items are stored too.
            @Override public void onClick(View v) { collect(); db.updateDj(pt); Ui.toast(DjActivity.this, "已保存"); }
        });

        LinearLayout info = card("点检单信息");
        textRow(info, "点检日期", Ui.yn(pt.date), "取自第 1 张水印照片的拍照时间");
        shiftChips(info);
        textRow(info, "点检开始时间", Ui.yn(pt.startTime), "取自第 1 张水印照片的拍照时间");
        textRow(info, "点检结束时间", Ui.yn(pt.endTime), "取自最后 1 张水印照片的拍照时间");
        textRow(info, "点检路线（起）", Ui.yn(pt.startRoute), "取自第 1 张水印照片的地点");
        textRow(info, "点检路线（终）", Ui.yn(pt.endRoute), "取自最后 1 张水印照片的地点");
        etPerson = fieldRow(info, "点检人", person());
        etItems = fieldRow(info, "点检项目", pt.items);
        etItems.setHint("如：支护完好、通风正常、排水通畅、设备运转、文明生产");

        startBlock();
        middleBlock();
        endBlock();

        LinearLayout f = foot();
        LinearLayout row = Ui.hbox(this);
        // The button label switches on the photo count: "start" when there are zero photos,
        // "continue" otherwise.
        TextView cam = Ui.ghost(this, pt.photoCount() == 0 ? "开始点检拍照" : "继续补拍");
        cam.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goCamera(); } });
        row.addView(cam, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView pdf = Ui.primary(this, "导出点检单 PDF");
        pdf.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { exportPdf(); } });
        // The PDF button gets weight 1.4 against 1 for the camera button, so it takes the wider
        // share of the row.
        LinearLayout.LayoutParams pl = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
        pl.leftMargin = dp(10); row.addView(pdf, pl);
        f.addView(row);
    }

    /**
     * A blank stored name falls back to p.name(), so a new sheet shows a prefilled person.
     */
    private String person() {
        String name = Ui.nz(pt.person);
        return name.length() == 0 ? p.name() : name;
    }

    /** 只读字段行 */
    private void textRow(LinearLayout parent, String label, String val, String hint) {
        LinearLayout box = Ui.vbox(this);
        box.setPadding(0, dp(9), 0, dp(9));
        box.addView(Ui.text(this, label, 11.5f, Ui.SUB, false));
        TextView v = Ui.text(this, val, 14f, Ui.INK, true);
        v.setPadding(0, dp(3), 0, 0);
        box.addView(v);
        // The hint line is added only for non-empty text, so rows without a hint stay shorter.
        if (hint != null && hint.length() > 0) {
            TextView h = Ui.text(this, hint, 10f, Ui.MUTE, false);
            h.setPadding(0, dp(3), 0, 0);
            box.addView(h);
        }
        parent.addView(box);
    }

    /** 可编辑字段行 */
    private EditText fieldRow(LinearLayout parent, String label, String val) {
        LinearLayout box = Ui.vbox(this);
        box.setPadding(0, dp(8), 0, dp(2));
        box.addView(Ui.text(this, label, 11.5f, Ui.SUB, false));
        EditText e = Ui.field(this, label);
        // A null value becomes an empty field instead of reaching setText.
        e.setText(val == null ? "" : val);
        box.addView(e);
        parent.addView(box);
        return e;
    }

    /**
     * Draws one chip per entry of Dj.SHIFTS and marks the one equal to shiftPick.
     */
    private void shiftChips(LinearLayout parent) {
        LinearLayout box = Ui.vbox(this);
        box.setPadding(0, dp(9), 0, dp(9));
        box.addView(Ui.text(this, "点检班次", 11.5f, Ui.SUB, false));
        LinearLayout cs = Ui.hbox(this);
        cs.setPadding(0, dp(7), 0, 0);
        for (int i = 0; i < Dj.SHIFTS.length; i++) {
            final String s = Dj.SHIFTS[i];
            TextView c = Ui.chip(this, s, s.equals(shiftPick));
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // collect() runs first because build() replaces the EditTexts; without it,
                    // typed but unsaved person and items text would be lost on the redraw.
                    collect();
                    shiftPick = s;
                    pt.shift = s;
                    db.updateDj(pt);
                    build();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            cs.addView(c, lp);
        }
        box.addView(cs);
        parent.addView(box);
    }

    // ============ 点检拍照流程：一、开始  二、过程  三、结束 ============

    /** 一、点检开始：第 1 张水印照片 + 定点检开始时间 / 路线（起） */
    private void startBlock() {
        LinearLayout c = blockCard("一、点检开始", "第 1 张水印照片 · 定点检开始时间与点检路线（起）");
        ArrayList<String> ps = pt.photoList();
        // With no photos there is nothing to show at index 0, so only a hint appears.
        if (ps.isEmpty()) {
            c.addView(note("还没有点检照片，点下面「开始点检拍照」沿路线边走边拍。"));
        } else {
            photoCard(c, ps.get(0), 0);
        }
    }

    /** 二、点检过程：起点与终点之间的全部照片，可滑动查看，可移除 */
    private void middleBlock() {
        LinearLayout c = blockCard("二、点检过程", "起点与终点之间的全部照片，按拍照时间排序");
        final ArrayList<String> ps = pt.photoList();
        final ArrayList<String> locs = pt.locList();
        // Photos at index 0 and at the last index are shown in the start and end blocks, so the
        // middle needs at least three photos. With two photos it says there are no middle shots;
        // with zero or one it shows a placeholder.
        if (ps.size() <= 2) {
            c.addView(note(ps.size() == 2 ? "本次点检只拍了起点与终点两张，没有中途照片。" : "中途照片会出现在这里。"));
            return;
        }
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        sv.setClipToPadding(false);
        LinearLayout row = Ui.hbox(this);
        // Loops over indices 1 through size-2 and passes the real list index. For five photos,
        // indices 1, 2 and 3 become thumbnails and the note below counts 5 - 2 = 3.
        for (int i = 1; i < ps.size() - 1; i++) row.addView(midThumb(ps.get(i), i, locAt(locs, i)));
        sv.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        c.addView(sv);
        c.addView(note("共 " + (ps.size() - 2) + " 张中途照片，左右滑动查看；点缩略图右上角 ✕ 可移除。"));
    }

    /** 三、点检结束：最后 1 张水印照片 + 定点检结束时间 / 路线（终） */
    private void endBlock() {
        LinearLayout c = blockCard("三、点检结束", "最后 1 张水印照片 · 定点检结束时间与点检路线（终）");
        ArrayList<String> ps = pt.photoList();
        if (ps.isEmpty()) {
            c.addView(note("点检结束后，最后一张照片会自动落在这里。"));
        } else if (ps.size() == 1) {
            c.addView(note("本次只拍了 1 张照片，点检开始与结束是同一张（见上）。"));
            photoCard(c, ps.get(0), 0);
        } else {
            // The last index goes to photoCard so its location and description lookups match this
            // photo.
            photoCard(c, ps.get(ps.size() - 1), ps.size() - 1);
        }
    }

    private LinearLayout blockCard(String title, String sub) {
        LinearLayout c = card(title);
        TextView s = Ui.text(this, sub, 11f, Ui.MUTE, false);
        s.setPadding(0, 0, 0, dp(8));
        c.addView(s);
        return c;
    }

    /**
     * Returns the trimmed location at i, or the "位置未填" placeholder when i is out of range or the
     * entry is null or blank. For example, with two locations and i = 3 it returns the placeholder
     * rather than throwing.
     */
    private static String locAt(ArrayList<String> locs, int i) {
        if (i >= 0 && i < locs.size()) {
            String l = locs.get(i);
            if (l == null || l.trim().length() == 0) return "位置未填";
            return l.trim();
        }
        return "位置未填";
    }

    /** 大照片卡片：脚注时间/地点为「拍照时间、拍照地点」，可移除照片 */
    private void photoCard(LinearLayout parent, final String path, final int descIndex) {
        FrameLayout st = new FrameLayout(this);
        st.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackground(Ui.rounded(0xFFEDEFF2, dp(10)));
        // Loads the image scaled by 900 for the large card; when the bitmap is not usable the
        // frame keeps only its grey background and a warning line is added below.
        Bitmap bm = Photos.loadScaled(path, 900);
        if (Photos.usable(bm)) iv.setImageBitmap(bm);
        iv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showPhoto(path); } });
        st.addView(iv);
        TextView x = Ui.text(this, "✕ 移除这张", 10f, 0xFFFFFFFF, true);
        x.setGravity(Gravity.CENTER);
        x.setBackground(Ui.rounded(0xCC14161A, dp(13)));
        x.setPadding(dp(11), dp(5), dp(11), dp(5));
        FrameLayout.LayoutParams xl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        xl.topMargin = dp(8); xl.rightMargin = dp(8);
        x.setLayoutParams(xl);
        x.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { askRemove(path); } });
        st.addView(x);
        parent.addView(st);
        if (!Photos.usable(bm)) {
            TextView bad = Ui.text(this, "照片无画面 · 建议补拍", 11.5f, Ui.MUTE, true);
            bad.setGravity(Gravity.CENTER); bad.setPadding(0, dp(6), 0, 0);
            parent.addView(bad);
        }
        TextView t = Ui.text(this, "拍照时间 " + Ui.yn(Dj.photoTimeText(path)), 11f, Ui.INK, true);
        t.setPadding(0, dp(8), 0, 0);
        parent.addView(t);
        // descIndex is the photo's position in the lists, so the same index chooses the location,
        // the description and the entry that editDescAt changes.
        TextView lo = Ui.text(this, "拍照地点 " + locAt(pt.locList(), descIndex), 11f, Ui.MUTE, false);
        lo.setPadding(0, dp(3), 0, 0);
        parent.addView(lo);
        String dsc = pt.descAt(descIndex);
        TextView ds = Ui.text(this, dsc.length() > 0 ? "拍摄描述 " + dsc : "拍摄描述 未填写 · 点此补写", 11f,
                dsc.length() > 0 ? Ui.INK : Ui.MUTE, false);
        ds.setPadding(0, dp(3), 0, 0);
        // 点此可编辑这张照片的描述
        ds.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { editDescAt(descIndex); } });
        parent.addView(ds);
    }

    /** 编辑某张点检照片的拍摄描述 */
    private void editDescAt(final int i) {
        // The EditText is prefilled only when index i already has a description.
        ArrayList<String> d = pt.descList();
        final EditText e = Ui.field(this, "写清这一处看到的情况，如：3# 溜井口格筛完好");
        if (i >= 0 && i < d.size()) e.setText(d.get(i));
        e.setMinLines(2); e.setGravity(Gravity.TOP);
        LinearLayout wrap = Ui.vbox(this);
        wrap.setPadding(dp(20), dp(12), dp(20), dp(4)); wrap.addView(e);
        new AlertDialog.Builder(this).setTitle("第 " + (i + 1) + " 张照片的描述").setView(wrap)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dl, int w) {
                    collect();   // build() redraws from pt, so typed fields are taken in first
                    // The list is read again at confirm time, and empty entries are appended until
                    // index i exists. With two descriptions and i = 4, entries 2, 3 and 4 are
                    // added as "" before entry 4 is set.
                    ArrayList<String> dd = pt.descList();
                    while (dd.size() <= i) dd.add("");
                    dd.set(i, Ui.nz(e.getText().toString()));
                    // Joins the list back into pt.descs, saves, then redraws so the card shows the
                    // new text.
                    pt.descs = Dj.join(dd); db.updateDj(pt); build();
                } }).show();
    }

    /** 过程照片缩略图：带时间戳 + 拍照地点 */
    private View midThumb(final String path, int shownIndex, String loc) {
        // Fixed 108dp width with an 8dp right margin, so thumbnails line up in the horizontal
        // scroller.
        LinearLayout box = Ui.vbox(this);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(108), ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.rightMargin = dp(8);
        box.setLayoutParams(bl);
        FrameLayout st = new FrameLayout(this);
        st.setLayoutParams(new LinearLayout.LayoutParams(dp(108), dp(108)));
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.rounded(0xFFEDEFF2, dp(8)));
        // A smaller load size of 260 than the large card, matching the 108dp tile.
        Bitmap bm = Photos.loadScaled(path, 260);
        if (Photos.usable(bm)) iv.setImageBitmap(bm);
        iv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showPhoto(path); } });
        st.addView(iv);
        TextView x = Ui.text(this, "✕", 9f, 0xFFFFFFFF, true);
        x.setGravity(Gravity.CENTER);
        x.setBackground(Ui.rounded(0xCC14161A, dp(11)));
        FrameLayout.LayoutParams xl = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.RIGHT | Gravity.TOP);
        xl.topMargin = dp(3); xl.rightMargin = dp(3);
        x.setLayoutParams(xl);
        x.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { askRemove(path); } });
        st.addView(x);
        box.addView(st);
        // shownIndex is the list index, so the first middle photo is labelled 2, after the start
        // photo.
        box.addView(Ui.text(this, (shownIndex + 1) + " · " + shortTime(path), 9.5f, Ui.INK, true));
        box.addView(Ui.text(this, loc, 9f, Ui.MUTE, false));
        String dsc = pt.descAt(shownIndex);
        if (dsc.length() > 0) {
            TextView d = Ui.text(this, dsc, 9f, Ui.SUB, false);
            d.setMaxLines(2); d.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(d);
        }
        return box;
    }

    /**
     * For a time text of at least 16 characters, keeps characters 5 through 15, dropping the first
     * five and anything past the sixteenth. Shorter text goes through Ui.yn unchanged in length.
     */
    private static String shortTime(String p) {
        String t = Dj.photoTimeText(p);
        return t.length() >= 16 ? t.substring(5, 16) : Ui.yn(t);
    }

    private void showPhoto(String path) {
        ImageView iv = new ImageView(this);
        // Loaded at 1400, larger than the card and thumbnail sizes, for the full view; an unusable
        // bitmap leaves the dialog image empty.
        Bitmap bm = Photos.loadScaled(path, 1400);
        if (Photos.usable(bm)) iv.setImageBitmap(bm);
        iv.setAdjustViewBounds(true);
        new AlertDialog.Builder(this).setView(iv).setPositiveButton("关闭", null).show();
    }

    /**
     * Removes a photo by path, together with the location and description at the same index, so
     * the three lists stay aligned.
     */
    private void askRemove(final String path) {
        new AlertDialog.Builder(this).setTitle("移除照片")
                .setMessage("把这张照片从点检单里移除？前后照片的起止时间与路线会自动重算，手机相册里的备份不受影响。")
                .setNegativeButton("取消", null)
                .setPositiveButton("移除", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dl, int w) {
                    collect();   // build() redraws from pt, so typed fields are taken in first
                    ArrayList<String> ps = pt.photoList();
                    ArrayList<String> locs = pt.locList();
                    ArrayList<String> ds = pt.descList();
                    // indexOf finds the first match only, so if a path occurs twice only its first
                    // entry is removed. Each side list is shortened only when it reaches that
                    // index.
                    int idx = ps.indexOf(path);
                    if (idx >= 0) { ps.remove(idx); if (idx < locs.size()) locs.remove(idx); if (idx < ds.size()) ds.remove(idx); }
                    pt.photos = Dj.join(ps);
                    pt.locs = Dj.join(locs);
                    pt.descs = Dj.join(ds);
                    // pt.rebuild() runs after the joined lists are stored and before the save,
                    // matching the order used after new photos arrive.
                    pt.rebuild();
                    db.updateDj(pt);
                    Ui.toast(DjActivity.this, "已移除，起止时间与路线已重算");
                    build();
                } }).show();
    }

    /**
     * Saves the current fields first, because this screen may be recreated while the camera is
     * open and unsaved edits would otherwise be lost.
     */
    private void goCamera() {
        collect();
        db.updateDj(pt);
        Intent it = new Intent(this, CameraActivity.class);
        it.putExtra("dj", true);
        startActivityForResult(it, REQ_CAM);
    }

    /**
     * Request code checked in onActivityResult to recognise the camera's reply.
     */
    static final int REQ_CAM = 71;

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful result with data and a non-empty "photos" list changes the sheet; a
        // cancel leaves pt untouched.
        if (req == REQ_CAM && res == RESULT_OK && data != null) {
            ArrayList<String> np = data.getStringArrayListExtra("photos");
            ArrayList<String> nl = data.getStringArrayListExtra("locs");
            ArrayList<String> nd = data.getStringArrayListExtra("descs");   // 每张照片的描述一起带回来写进表
            if (np != null && !np.isEmpty()) {
                ArrayList<String> ps = pt.photoList();
                ArrayList<String> locs = pt.locList();
                ArrayList<String> ds = pt.descList();
                for (int i = 0; i < np.size(); i++) {
                    ps.add(np.get(i));
                    // Missing or short "locs" and "descs" lists are padded with "" so every new
                    // photo gets one entry in each list. For three photos and one location, the
                    // locations become that location, "", "".
                    locs.add(nl != null && i < nl.size() ? nl.get(i) : "");
                    ds.add(nd != null && i < nd.size() ? nd.get(i) : "");
                }
                pt.photos = Dj.join(ps);
                pt.locs = Dj.join(locs);
                pt.descs = Dj.join(ds);
                pt.rebuild();
                // A sheet that still has no shift gets pt.shiftNow() here, and shiftPick follows
                // so that the next collect() does not overwrite it with a blank.
                if (pt.shift == null || pt.shift.length() == 0) {
                    pt.shift = pt.shiftNow();
                    shiftPick = pt.shift;
                }
                db.updateDj(pt);
                Ui.toast(this, "已加入 " + np.size() + " 张点检照片，共 " + pt.photoCount() + " 张");
                build();
            }
        }
    }

    /**
     * Copies the screen's editable state into pt and then calls pt.rebuild(); every save path runs
     * it first.
     */
    private void collect() {
        if (etPerson != null) {
            pt.person = Ui.nz(etPerson.getText().toString());
            // personNo is filled from p.no() only while it is blank, so an existing value is kept.
            if (pt.personNo == null || pt.personNo.length() == 0) pt.personNo = p.no();
        }
        if (etItems != null) pt.items = Ui.nz(etItems.getText().toString());
        pt.shift = shiftPick;
        pt.rebuild();
    }

    private void exportPdf() {
        // Export is refused with zero photos because the start and end blocks need at least one.
        if (pt.photoCount() == 0) { Ui.toast(this, "先拍点检照片再导出"); return; }
        new AlertDialog.Builder(this).setTitle("导出日常点检单")
                .setMessage("按点检单模板排 A4：抬头 + 编号 + 出单时间 + 点检信息表，\n「一、点检开始」放第 1 张水印照片，\n「二、点检过程」放中间全部照片，\n「三、点检结束」放最后 1 张。\n\n导出到手机「下载 / 矿山安全」目录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("导出", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dl, int w) {
                    // Collects and saves before building, so the PDF uses the same values as the
                    // stored sheet.
                    collect(); db.updateDj(pt);
                    byte[] pdf = DjPdf.build(DjActivity.this, pt);
                    // A null byte array or a null Uri stops the export with a toast, so the share
                    // dialog only appears after a successful write.
                    if (pdf == null) { Ui.toast(DjActivity.this, "生成 PDF 失败"); return; }
                    String fn = "日常点检单_" + Ui.yn(pt.no) + ".pdf";
                    final Uri uri = Photos.export(DjActivity.this, fn, "application/pdf", pdf);
                    if (uri == null) { Ui.toast(DjActivity.this, "导出失败，请检查存储权限"); return; }
                    // Photos.lastLocation is shown as the saved location, so it is read right
                    // after the export call returns.
                    new AlertDialog.Builder(DjActivity.this).setTitle("已导出").setMessage("文件：" + fn + "\n位置：" + Photos.lastLocation)
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("分享", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d2, int w2) { Photos.share(DjActivity.this, uri, "application/pdf", "分享日常点检单"); } })
                            .show();
                } }).show();
    }

    @Override protected void onPause() {
        super.onPause();
        // Saves only a loaded sheet with a positive id; any throwable is caught so onPause itself
        // does not fail.
        try { if (pt != null && pt.id > 0) { collect(); db.updateDj(pt); } } catch (Throwable ignored) {}
    }
}
