/*
 * Edits one patrol record, loaded by the "id" extra, as a card of base info followed by three
 * blocks that split the ordered photo list into first photo, middle photos and last photo, plus a
 * footer for taking photos or exporting a PDF. Photos, locations and descriptions are three
 * parallel lists stored as joined strings on the Patrol, where position i in each belongs to the
 * same photo. Photo edits split the lists, change them index by index, join them back, call
 * rebuild to recompute the derived time and route fields, save through Db and then call build to
 * redraw everything. collect copies the editable fields into pt before saves, and onPause saves
 * once more when the screen loses focus.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * PatrolActivity —— 安全巡检单编辑页。
 *
 * 区块（「一、二、三」排版）：
 *   一、巡检开始——第 1 张照片 + 拍照时间 + 拍照地点（+描述；缺就点进去补写）
 *   二、巡检过程——起点与终点之间的全部照片（可删）
 *   三、巡检结束——最后 1 张照片
 *   基本信息——日期（取自第 1 张照片的拍照时间）/ 班次 / 开始 / 结束 / 路线起止 /
 *             巡检人 / 巡检项目
 *
 * 班次真字段 shift，可改，以它做主显示。
 */
public class PatrolActivity extends BaseAct {

    /**
     * Request code for the camera screen; onActivityResult ignores results carrying any other
     * code.
     */
    static final int REQ_CAM = 71;

    /**
     * The record being edited; its photos, locs and descs strings must stay index-aligned, which
     * the remove and append paths below maintain.
     */
    private Patrol pt;
    private Db db;

    /**
     * These stay null until build first runs, and collect skips them while null.
     */
    private EditText etPerson, etItems;
    /**
     * Currently selected shift chip; collect writes it into pt.shift, so any code that sets
     * pt.shift directly must update this too or the next collect undoes it.
     */
    private String shiftPick = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            db = new Db(this);
            // A missing extra yields 0, which is treated the same as a lookup that finds nothing:
            // toast and close.
            long id = getIntent().getLongExtra("id", 0);
            pt = id > 0 ? db.getPatrol(id) : null;
            if (pt == null) {
                Ui.toast(this, "巡检单不存在");
                finish();
                return;
            }
            // An empty shift gets a default from shiftNow before the first render, so one chip
            // starts selected.
            if (pt.shift == null || pt.shift.length() == 0) pt.shift = pt.shiftNow();
            shiftPick = pt.shift;
            build();
        } catch (Throwable x) { Crash.fatal(this, x); }
    }

    private void build() {
        // build is rerun after each change and recreates all views from pt, so clearing first
        // avoids duplicate cards; input typed but not yet collected is lost here, which is why
        // callers run collect first.
        body.removeAllViews();

        title("安全巡检单");
        subtitle(Ui.yn(pt.no) + " · " + pt.photoCount() + " 张水印照片");
        headerAction("保存", new View.OnClickListener() {
            // collect copies field text into pt and reruns rebuild before the write, so the saved
            // derived fields match the photos.
            public void onClick(View v) { collect(); db.updatePatrol(pt); Ui.toast(PatrolActivity.this, "已保存"); }
        });

        // ── 基本信息 ──────────────────────────────────────────
        LinearLayout base = card("巡检单信息");
        // These rows are read-only; they change only when the photo list changes and rebuild
        // recomputes them.
        textRow(base, "巡检日期", Ui.yn(pt.date), "取自第 1 张水印照片的拍照时间");
        shiftChips(base);
        textRow(base, "巡检开始时间", Ui.yn(pt.startTime), "取自第 1 张水印照片的拍照时间");
        textRow(base, "巡检结束时间", Ui.yn(pt.endTime), "取自最后 1 张水印照片的拍照时间");
        textRow(base, "巡检路线（起）", Ui.yn(pt.startRoute), "取自第 1 张水印照片的地点");
        textRow(base, "巡检路线（终）", Ui.yn(pt.endRoute), "取自最后 1 张水印照片的地点");
        etPerson = fieldRow(base, "巡检人", person());
        etItems = fieldRow(base, "巡检项目", pt.items);
        etItems.setHint("如：顶板、支护、通风、防排水、机电");

        // ── 一、巡检开始 ────────────────────────────────────────
        startBlock();

        // ── 二、巡检过程 ────────────────────────────────────────
        middleBlock();

        // ── 三、巡检结束 ────────────────────────────────────────
        endBlock();

        // ── 底部启动区 ─────────────────────────────────────────
        LinearLayout f = foot();
        LinearLayout row = Ui.hbox(this);
        // The label switches to a continue-shooting wording once at least one photo exists.
        TextView cam = Ui.ghost(this, pt.photoCount() == 0 ? "开始巡检拍照" : "继续补拍");
        cam.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goCamera(); } });
        row.addView(cam, Ui.lp(0, -2, 1));
        TextView pdf = Ui.primary(this, "导出巡检单 PDF");
        pdf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { exportPdf(); } });
        // Weights 1 and 1.4 give the export button roughly 1.4/2.4, about 58%, of the row width
        // before the 10dp gap.
        LinearLayout.LayoutParams lp2 = Ui.lp(0, -2, 1.4f);
        lp2.leftMargin = dp(10);
        row.addView(pdf, lp2);
        f.addView(row);
    }

    // ── 行级小部件 ──────────────────────────────────────────

    private String person() {
        // A stored person wins; null or blank (after Ui.nz) falls back to p.name().
        String n = Ui.nz(pt.person);
        return n.length() == 0 ? p.name() : n;
    }

    /** 自动取值的一行：标签 / 取值 / 取值来源（灰字）。不可编辑——内容只能由照片决定。 */
    private void textRow(LinearLayout parent, String label, String value, String from) {
        LinearLayout r = Ui.vbox(this);
        r.setPadding(0, dp(9), 0, dp(9));
        r.addView(Ui.text(this, label, 11.5f, Ui.SUB, false));
        TextView v = Ui.text(this, value, 14f, Ui.INK, true);
        v.setPadding(0, dp(3), 0, 0);
        r.addView(v);
        // The grey source line is omitted when from is null or empty.
        if (from != null && from.length() > 0) {
            TextView fr = Ui.text(this, from, 10f, Ui.MUTE, false);
            fr.setPadding(0, dp(3), 0, 0);
            r.addView(fr);
        }
        parent.addView(r);
    }

    /** 可编辑一行：标签 + 输入框。 */
    private EditText fieldRow(LinearLayout parent, String label, String value) {
        LinearLayout r = Ui.vbox(this);
        r.setPadding(0, dp(8), 0, dp(2));
        r.addView(Ui.text(this, label, 11.5f, Ui.SUB, false));
        EditText e = Ui.field(this, label);
        // A null value is shown as empty text rather than passed to setText.
        e.setText(value == null ? "" : value);
        r.addView(e);
        parent.addView(r);
        return e;
    }

    /** 班次可点选——真字段，主显示 + 主可改的地方。 */
    private void shiftChips(LinearLayout parent) {
        LinearLayout r = Ui.vbox(this);
        r.setPadding(0, dp(9), 0, dp(9));
        r.addView(Ui.text(this, "巡检班次", 11.5f, Ui.SUB, false));
        LinearLayout row = Ui.hbox(this);
        row.setPadding(0, dp(7), 0, 0);
        // One chip per entry of Patrol.SHIFTS, selected when it equals shiftPick; a stored shift
        // matching no entry leaves every chip unselected.
        for (int i = 0; i < Patrol.SHIFTS.length; i++) {
            final String s = Patrol.SHIFTS[i];
            TextView ch = Ui.chip(this, s, s.equals(shiftPick));
            ch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // collect runs before build discards the current EditTexts, so text typed in
                    // the person and items fields survives the redraw.
                    collect();
                    shiftPick = s;
                    pt.shift = s;
                    db.updatePatrol(pt);
                    build();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(8);
            row.addView(ch, lp);
        }
        r.addView(row);
        parent.addView(r);
    }

    // ── 一、巡检开始 ────────────────────────────────────────

    private void startBlock() {
        LinearLayout b = blockCard("一、巡检开始", "第 1 张水印照片 · 定巡检开始时间与巡检路线（起）");
        ArrayList<String> photos = pt.photoList();
        // With no photos the block shows a hint instead of a card; otherwise index 0 drives both
        // the image and its location and description.
        if (photos.isEmpty()) {
            b.addView(note("还没有巡检照片，点下面「开始巡检拍照」沿路线边走边拍。"));
            return;
        }
        photoCard(b, photos.get(0), 0);
    }

    // ── 二、巡检过程 ────────────────────────────────────────

    private void middleBlock() {
        LinearLayout b = blockCard("二、巡检过程", "起点与终点之间的全部照片，按拍照时间排序");
        ArrayList<String> photos = pt.photoList();
        ArrayList<String> locs = pt.locList();
        // Middle photos exclude the first and last, so 0, 1 or 2 photos leave none; for example 5
        // photos show indices 1 to 3 and the note counts 5 - 2 = 3.
        if (photos.size() <= 2) {
            b.addView(note(photos.size() == 2
                ? "本次巡检只拍了起点与终点两张，没有中途照片。" : "中途照片会出现在这里。"));
            return;
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        LinearLayout col = Ui.hbox(this);
        // i is the position in the full list, so midThumb reads location and description at the
        // same index as the photo.
        for (int i = 1; i < photos.size() - 1; i++) col.addView(midThumb(photos.get(i), i, locAt(locs, i)));
        hs.addView(col, new FrameLayout.LayoutParams(-2, -2));
        b.addView(hs);
        b.addView(note("共 " + (photos.size() - 2) + " 张中途照片，左右滑动查看；点缩略图右上角 ✕ 可移除。"));
    }

    private void endBlock() {
        LinearLayout b = blockCard("三、巡检结束", "最后 1 张水印照片 · 定巡检结束时间与巡检路线（终）");
        ArrayList<String> photos = pt.photoList();
        if (photos.isEmpty()) {
            b.addView(note("巡检结束后，最后一张照片会自动落在这里。"));
            return;
        }
        // A single photo is both start and end, so it is drawn again here with index 0.
        if (photos.size() == 1) {
            b.addView(note("本次只拍了 1 张照片，巡检开始与结束是同一张（见上）。"));
            photoCard(b, photos.get(0), 0);
            return;
        }
        // The last photo uses index size - 1 for its location and description lookup.
        photoCard(b, photos.get(photos.size() - 1), photos.size() - 1);
    }

    // ── 区块卡｜主照片卡｜中途照片条 ───────────────────────────

    private LinearLayout blockCard(String t, String sub) {
        LinearLayout c = card(t);
        TextView s = Ui.text(this, sub, 11f, Ui.MUTE, false);
        s.setPadding(0, 0, 0, dp(8));
        c.addView(s);
        return c;
    }

    private static String locAt(ArrayList<String> locs, int i) {
        // locs may be shorter than photos; an out-of-range index or a blank entry both show the
        // placeholder text.
        if (i < 0 || i >= locs.size()) return "位置未填";
        String s = locs.get(i);
        return s == null || s.trim().length() == 0 ? "位置未填" : s.trim();
    }

    /** 一张水印照片 + 拍照时间 + 拍照地点（+描述；缺就点进去补写） + 移除。 */
    private void photoCard(LinearLayout parent, final String path, final int descIndex) {
        FrameLayout fl = new FrameLayout(this);
        fl.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(300)));

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackground(Ui.rounded(0xFFEDEFF2, dp(10)));
        // 900 is the target size passed to loadScaled; when the result is not usable the view
        // keeps its grey rounded background and a warning is added below.
        Bitmap bmp = Photos.loadScaled(path, 900);
        if (Photos.usable(bmp)) iv.setImageBitmap(bmp);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPhoto(path); }
        });
        fl.addView(iv);

        // 移除按钮——右上角
        TextView rm = Ui.text(this, "\u2715 移除这张", 10f, 0xFFFFFFFF, true);
        rm.setGravity(Gravity.CENTER);
        rm.setBackground(Ui.rounded(0xCC14161A, dp(13)));
        rm.setPadding(dp(11), dp(5), dp(11), dp(5));
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        rp.topMargin = dp(8);
        rp.rightMargin = dp(8);
        rm.setLayoutParams(rp);
        rm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { askRemove(path); }
        });
        fl.addView(rm);
        parent.addView(fl);

        if (!Photos.usable(bmp)) {
            TextView warn = Ui.text(this, "照片无画面 · 建议补拍", 11.5f, Ui.MUTE, true);
            warn.setGravity(Gravity.CENTER);
            warn.setPadding(0, dp(6), 0, 0);
            parent.addView(warn);
        }

        TextView time = Ui.text(this, "拍照时间 " + Ui.yn(Patrol.photoTimeText(path)),
            11f, Ui.INK, true);
        time.setPadding(0, dp(8), 0, 0);
        parent.addView(time);

        // descIndex selects both location and description, tying the text to the photo's position
        // in the list.
        TextView loc = Ui.text(this, "拍照地点 " + locAt(pt.locList(), descIndex), 11f, Ui.MUTE, false);
        loc.setPadding(0, dp(3), 0, 0);
        parent.addView(loc);

        // 描述：有就显示，无就用灰字提示补写——点一下就能写
        String desc = pt.descAt(descIndex);
        // An empty description is shown as a grey prompt; tapping opens the editor whether or not
        // text exists.
        TextView dt = Ui.text(this, desc.length() > 0 ? "拍摄描述 " + desc : "拍摄描述 未填写 · 点此补写",
            11f, desc.length() > 0 ? Ui.INK : Ui.MUTE, false);
        dt.setPadding(0, dp(3), 0, 0);
        dt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { editDescAt(descIndex); }
        });
        parent.addView(dt);
    }

    /** 填写 / 修改第 index 张照片的现场描述。 */
    private void editDescAt(final int index) {
        // descs may be shorter than the photo list, so the field is prefilled only for an index
        // within range.
        final ArrayList<String> descs = pt.descList();
        final EditText et = Ui.field(this, "写清这一处看到的情况，如：3# 溜井口格筛完好");
        if (index >= 0 && index < descs.size()) et.setText(descs.get(index));
        et.setMinLines(2);
        et.setGravity(Gravity.TOP);
        LinearLayout box = Ui.vbox(this);
        box.setPadding(dp(20), dp(12), dp(20), dp(4));
        box.addView(et);
        // The title shows the 1-based number, so index 0 reads as photo 1.
        new AlertDialog.Builder(this)
            .setTitle("第 " + (index + 1) + " 张照片的描述")
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    collect();   // build() redraws from pt, so typed fields are taken in first
                    // The list is read again at confirm time and padded with empty strings until
                    // index exists; for index 4 with 2 entries, three are added to reach size 5.
                    ArrayList<String> l = pt.descList();
                    while (l.size() <= index) l.add("");
                    l.set(index, Ui.nz(et.getText().toString()));
                    pt.descs = Patrol.join(l);
                    db.updatePatrol(pt);
                    // Redraw so the block shows the new description.
                    build();
                }
            })
            .show();
    }

    private View midThumb(final String path, int idx, String loc) {
        LinearLayout mini = Ui.vbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(108), -2);
        lp.rightMargin = dp(8);
        mini.setLayoutParams(lp);

        FrameLayout fl = new FrameLayout(this);
        fl.setLayoutParams(new LinearLayout.LayoutParams(dp(108), dp(108)));
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.rounded(0xFFEDEFF2, dp(8)));
        // A smaller target of 260 suits the 108dp thumbnails.
        Bitmap bmp = Photos.loadScaled(path, 260);
        if (Photos.usable(bmp)) iv.setImageBitmap(bmp);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showPhoto(path); }
        });
        fl.addView(iv);

        // 移除按钮——右上角
        TextView rm = Ui.text(this, "\u2715", 9f, 0xFFFFFFFF, true);
        rm.setGravity(Gravity.CENTER);
        rm.setBackground(Ui.rounded(0xCC14161A, dp(11)));
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.RIGHT);
        rp.topMargin = dp(3);
        rp.rightMargin = dp(3);
        rm.setLayoutParams(rp);
        rm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { askRemove(path); }
        });
        fl.addView(rm);
        mini.addView(fl);

        // The number is idx + 1 in the full list, so the first middle thumbnail reads 2.
        mini.addView(Ui.text(this, (idx + 1) + " · " + shortTime(path), 9.5f, Ui.INK, true));
        mini.addView(Ui.text(this, loc, 9f, Ui.MUTE, false));
        // The description line appears only when non-empty and is capped at two lines with a
        // trailing ellipsis.
        String desc = pt.descAt(idx);
        if (desc.length() > 0) {
            TextView dt = Ui.text(this, desc, 9f, Ui.SUB, false);
            dt.setMaxLines(2);
            dt.setEllipsize(TextUtils.TruncateAt.END);
            mini.addView(dt);
        }
        return mini;
    }

    private static String shortTime(String path) {
        String t = Patrol.photoTimeText(path);
        // Text of 16 or more characters keeps characters 5 through 15; shorter text is passed
        // through Ui.yn unchanged in length.
        return t.length() >= 16 ? t.substring(5, 16) : Ui.yn(t);
    }

    private void showPhoto(String path) {
        ImageView iv = new ImageView(this);
        // A larger target of 1400 for the full view; adjustViewBounds keeps the image's aspect
        // ratio inside the dialog.
        Bitmap bmp = Photos.loadScaled(path, 1400);
        if (Photos.usable(bmp)) iv.setImageBitmap(bmp);
        iv.setAdjustViewBounds(true);
        new AlertDialog.Builder(this)
            .setView(iv)
            .setPositiveButton("关闭", null)
            .show();
    }

    private void askRemove(final String path) {
        new AlertDialog.Builder(this)
            .setTitle("移除照片")
            .setMessage("把这张照片从巡检单里移除？前后照片的起止时间与路线会自动重算，手机相册里的备份不受影响。")
            .setNegativeButton("取消", null)
            .setPositiveButton("移除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    collect();   // build() redraws from pt, so typed fields are taken in first
                    ArrayList<String> photos = pt.photoList();
                    ArrayList<String> locs = pt.locList();
                    ArrayList<String> ds = pt.descList();
                    // indexOf finds the first match only; if the path is absent, the lists are
                    // joined and saved unchanged.
                    int i = photos.indexOf(path);
                    if (i >= 0) {
                        photos.remove(i);
                        // The location and description at the same index are removed only when
                        // those lists reach that far, keeping later entries aligned with their
                        // photos.
                        if (i < locs.size()) locs.remove(i);
                        if (i < ds.size()) ds.remove(i);
                    }
                    pt.photos = Patrol.join(photos);
                    pt.locs = Patrol.join(locs);
                    pt.descs = Patrol.join(ds);
                    // Removing the first or last photo changes the start/end time and route, so
                    // the derived fields are recomputed before saving.
                    pt.rebuild();                       // 重算区间
                    db.updatePatrol(pt);
                    Ui.toast(PatrolActivity.this, "已移除，起止时间与路线已重算");
                    build();
                }
            })
            .show();
    }

    // ── 相机 ────────────────────────────────────────────────

    private void goCamera() {
        // Pending input is collected and saved before leaving, so it is stored while the camera
        // screen runs.
        collect();
        db.updatePatrol(pt);
        Intent it = new Intent(this, CameraActivity.class);
        it.putExtra("patrol", true);
        startActivityForResult(it, REQ_CAM);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results with another code, a non-OK result or no data are ignored.
        if (req != REQ_CAM || res != RESULT_OK || data == null) return;
        ArrayList<String> pics = data.getStringArrayListExtra("photos");
        ArrayList<String> locs = data.getStringArrayListExtra("locs");
        ArrayList<String> descs = data.getStringArrayListExtra("descs");
        // Nothing is appended when the camera returns no photos, even if location or description
        // lists came back.
        if (pics == null || pics.isEmpty()) return;

        ArrayList<String> all = pt.photoList();
        ArrayList<String> allLocs = pt.locList();
        ArrayList<String> allDescs = pt.descList();
        // New photos are appended after existing ones; missing locations or descriptions are
        // filled with empty strings, so for 3 photos and 2 locations the third location is "".
        for (int i = 0; i < pics.size(); i++) {
            all.add(pics.get(i));
            allLocs.add(locs != null && i < locs.size() ? locs.get(i) : "");
            allDescs.add(descs != null && i < descs.size() ? descs.get(i) : "");
        }
        pt.photos = Patrol.join(all);
        pt.locs = Patrol.join(allLocs);
        pt.descs = Patrol.join(allDescs);
        pt.rebuild();                          // 起止时间/路线由照片重算

        // shiftPick is updated together with pt.shift, since the next collect would otherwise
        // overwrite pt.shift with the old pick.
        if (pt.shift == null || pt.shift.length() == 0) { pt.shift = pt.shiftNow(); shiftPick = pt.shift; }
        db.updatePatrol(pt);
        Ui.toast(this, "已加入 " + pics.size() + " 张巡检照片，共 " + pt.photoCount() + " 张");
        build();
    }

    // ── 输入收集 / 退出保底 ─────────────────────────────────

    private void collect() {
        // etPerson is null when collect runs before build, for example from onPause; the person
        // fields are then left as stored.
        if (etPerson != null) {
            pt.person = Ui.nz(etPerson.getText().toString());
            // personNo is filled from p.no() only when still empty, so an existing number is kept.
            if (pt.personNo == null || pt.personNo.length() == 0) pt.personNo = p.no();
        }
        if (etItems != null) pt.items = Ui.nz(etItems.getText().toString());
        // pt.shift is always taken from shiftPick, making the chip selection the source of the
        // saved shift.
        pt.shift = shiftPick;
        // rebuild runs last so derived time and route fields reflect the current photo list.
        pt.rebuild();
    }

    // ── 导出 PDF ────────────────────────────────────────────

    private void exportPdf() {
        // Export needs at least one photo; with none it stops at a toast before any dialog.
        if (pt.photoCount() == 0) { Ui.toast(this, "先拍巡检照片再导出"); return; }
        new AlertDialog.Builder(this)
            .setTitle("导出安全巡检单")
            .setMessage("按巡检单模板排 A4：抬头 + 编号 + 出单时间 + 巡检信息表，\n"
                + "「一、巡检开始」放第 1 张水印照片，\n"
                + "「二、巡检过程」放中间全部照片，\n"
                + "「三、巡检结束」放最后 1 张。\n\n导出到手机「下载 / 矿山安全」目录。")
            .setNegativeButton("取消", null)
            .setPositiveButton("导出", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Current input is collected and saved first so the PDF reflects what is on
                    // screen.
                    collect();
                    db.updatePatrol(pt);
                    byte[] bytes = PatrolPdf.build(PatrolActivity.this, pt);
                    // A null byte array ends the export with a failure toast; no file is written.
                    if (bytes == null) { Ui.toast(PatrolActivity.this, "生成 PDF 失败"); return; }
                    String fileName = "安全巡检单_" + Ui.yn(pt.no) + ".pdf";
                    // A null Uri ends the export with a storage-permission message; uri is final
                    // so the share listener can capture it.
                    final Uri uri = Photos.export(PatrolActivity.this, fileName, "application/pdf", bytes);
                    if (uri == null) { Ui.toast(PatrolActivity.this, "导出失败，请检查存储权限"); return; }
                    new AlertDialog.Builder(PatrolActivity.this)
                        .setTitle("已导出")
                        .setMessage("文件：" + fileName + "\n位置：" + Photos.lastLocation)
                        .setNegativeButton("关闭", null)
                        .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dd, int ww) {
                                Photos.share(PatrolActivity.this, uri, "application/pdf", "分享安全巡检单");
                            }
                        })
                        .show();
                }
            })
            .show();
    }

    @Override protected void onPause() {
        super.onPause();
        // Saves only for a loaded record with a positive id; any error is caught, so a failing
        // save does not propagate out of onPause.
        try { if (pt != null && pt.id > 0) { collect(); db.updatePatrol(pt); } }
        catch (Throwable ignore) { }
    }
}
