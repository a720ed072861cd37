/*
 * Shows the hazard records as a searchable list with status filter chips, per-row checkboxes and
 * delete links, and exports them to an .xlsx spreadsheet. build() clears the body and recreates
 * every view from two database queries. Filter chips, the search button, select all, clear, delete
 * and onResume all end by calling it again. The fields filter, kw and sel keep their values across
 * rebuilds. A single checkbox toggle does not rebuild; it only calls refreshSel to update the
 * counts and button labels. export() re-queries the database and uses either the selected ids or
 * the current filtered list.
 */
package com.mitador.minesafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class LedgerActivity extends BaseAct {
    private Db db;
    /**
     * Status filter passed to db.list: -1 means all statuses, and 0, 1 and 2 match the chips for
     * pending fix, pending check and closed.
     */
    private int filter = -1;
    /**
     * Keyword changes only when the search button is tapped, so typing in the field alone does not
     * refilter.
     */
    private String kw = "";
    /**
     * Selected hazard ids. They survive rebuilds and filter changes, so ids hidden by the current
     * filter still count and are still exported.
     */
    private final HashSet<Long> sel = new HashSet<Long>();
    private TextView selInfo, footInfo;
    private LinearLayout listBox;
    /**
     * Size of the filtered list from the last build, used in refreshSel's labels when nothing is
     * ticked.
     */
    private int shown;
    private TextView exMain, exLight;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        // Opening the screen with a "status" extra preselects that chip; without the extra, all
        // statuses are shown.
        filter = getIntent().getIntExtra("status", -1);
        title("隐患台账"); subtitle("勾选 · 筛选 · 导出清单");
        build();
    }

    public void build() {
        body.removeAllViews();
        // The unfiltered query feeds only the subtitle and chip counts, so the counts ignore the
        // current filter and keyword.
        ArrayList<Hazard> all = db.list(-1, null);
        int toFix = 0, toCheck = 0, closed = 0;
        for (Hazard h : all) {
            // Any status other than 0 or 1 is counted as closed.
            if (h.status == 0) toFix++; else if (h.status == 1) toCheck++; else closed++;
        }
        subtitle(all.size() + " 条单据 · 待整改 " + toFix + " · 待验收 " + toCheck);

        LinearLayout card = card(null, 12);
        final LinearLayout bar = Ui.hbox(this);
        final EditText search = Ui.field(this, "搜索位置 / 单号 / 类型 / 描述");
        // Puts the saved keyword back into the freshly built field so a rebuild does not blank the
        // search box.
        search.setText(kw); search.setSingleLine(true);
        search.setLayoutParams(Ui.lp(0, dp(50), 1));
        // Icon loading and tinting are wrapped so that any failure leaves the field without an
        // icon instead of crashing the screen.
        try {
            Drawable d = getResources().getDrawable(R.drawable.ic_search);
            d.setColorFilter(Ui.MUTE, PorterDuff.Mode.SRC_IN);
            d.setBounds(0, 0, dp(18), dp(18));
            search.setCompoundDrawables(d, null, null, null);
            search.setCompoundDrawablePadding(dp(8));
        } catch (Throwable ignored) {}
        bar.addView(search);
        View gap = new View(this); gap.setLayoutParams(Ui.lp(dp(8), 1)); bar.addView(gap);
        TextView go = Ui.button(this, "查询", Ui.DARK, 0xFFFFFFFF);
        go.setTextSize(13.5f);
        go.setLayoutParams(Ui.lp(dp(68), dp(50)));
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { kw = search.getText().toString(); build(); }
        });
        bar.addView(go);
        card.addView(bar);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.hbox(this);
        chips.setPadding(0, dp(12), 0, 0);
        chips.addView(filterChip("全部 " + all.size(), -1));
        chips.addView(filterChip("待整改 " + toFix, 0));
        chips.addView(filterChip("待验收 " + toCheck, 1));
        chips.addView(filterChip("已闭环 " + closed, 2));
        hs.addView(chips); card.addView(hs);

        // This filtered query decides the rows, the record count in the card title and the shown
        // value.
        final ArrayList<Hazard> list = db.list(filter, kw);
        shown = list.size();
        LinearLayout lc = card(list.size() + " 条记录");
        // 批量操作条
        LinearLayout actRow = Ui.hbox(this);
        actRow.setGravity(Gravity.CENTER_VERTICAL);
        actRow.setPadding(0, 0, 0, dp(6));
        selInfo = Ui.text(this, "", 11.5f, Ui.SUB, false);
        actRow.addView(selInfo, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView selAll = Ui.ghost(this, "全选");
        selAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Adds only the ids in the current filtered list; ids already selected under other
            // filters stay selected.
            for (int i=0;i<list.size();i++) sel.add(list.get(i).id);
            build(); } });
        actRow.addView(selAll);
        TextView none = Ui.ghost(this, "清空");
        Ui.margin(none, dp(8), 0, 0, 0);
        none.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Clears every selected id, including those outside the current filter.
            sel.clear(); build(); } });
        actRow.addView(none);
        lc.addView(actRow);

        lc.addView(listBox = Ui.vbox(this));
        if (list.isEmpty()) {
            listBox.addView(Ui.empty(this, R.drawable.ic_ledger, "没有符合条件的记录", "换个筛选条件，或先去拍一条隐患"));
        }
        for (int i = 0; i < list.size(); i++) {
            // A 1dp separator goes before each row except the first.
            if (i > 0) { View sep = new View(this); sep.setBackgroundColor(Ui.LINE);
                sep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))); listBox.addView(sep); }
            listBox.addView(row(list.get(i)));
        }
        TextView tip = note("勾选可只导出需要的记录，不勾选则导出当前筛选的全部。「风险等级」按清单四色上色，「整改后风险等级」按规则自动推（重大/较大→一般，一般/低→低）。「整改反馈」是整改时填的说明原文。照片两列会放入该阶段全部照片，行高自适应。文件保存到「下载 / 矿山安全」。");
        tip.setPadding(dp(4), dp(2), dp(4), dp(8));
        body.addView(tip);

        LinearLayout foot = foot();
        footInfo = Ui.text(this, "", 11f, Ui.SUB, false);
        footInfo.setPadding(dp(2), 0, 0, dp(10));
        foot.addView(footInfo);
        LinearLayout er = Ui.hbox(this);
        exMain = Ui.primary(this, "导出清单");
        exMain.setLayoutParams(Ui.lp(0, dp(52), 1.5f));
        exMain.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { export(false); } });
        er.addView(exMain);
        View g2 = new View(this); g2.setLayoutParams(Ui.lp(dp(10), 1)); er.addView(g2);
        exLight = Ui.secondary(this, "轻量导出");
        exLight.setLayoutParams(Ui.lp(0, dp(52), 1));
        exLight.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { export(true); } });
        er.addView(exLight);
        foot.addView(er);
        // Must come after selInfo, footInfo, exMain and exLight are recreated above, or the labels
        // would be set on the views just removed.
        refreshSel();
    }

    /** 刷新勾选数量提示和导出按钮文字 */
    public void refreshSel() {
        // n counts every selected id, not just visible ones; e.g. 3 ticked under another filter
        // with 10 shown gives "已勾选 3 条" and the export button shows 3, not 10.
        int n = sel.size();
        if (selInfo != null) selInfo.setText(n == 0 ? "未勾选 · 将导出全部 " + shown + " 条" : "已勾选 " + n + " 条");
        if (footInfo != null) footInfo.setText(n == 0 ? "未勾选 · 导出当前筛选的全部 " + shown + " 条" : "已勾选 " + n + " 条，只导出勾选的");
        if (exMain != null) exMain.setText(n == 0 ? "导出清单（全部 " + shown + " 条）" : "导出清单（已选 " + n + " 条）");
        if (exLight != null) exLight.setText(n == 0 ? "轻量导出" : "轻量导出（" + n + " 条）");
    }

    private View filterChip(String text, final int status) {
        // The chip is drawn as active when its status equals the current filter.
        TextView c = Ui.chip(this, text, filter == status);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = dp(8);
        c.setLayoutParams(p);
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Switching filter keeps the selection.
            filter = status; build(); } });
        return c;
    }

    private View row(final Hazard h) {
        LinearLayout r = Ui.hbox(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(8), dp(12), dp(8), dp(12));
        r.setBackground(Ui.rounded(Types.riskTint(h.grade, 0.24f), dp(12)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(5); rp.bottomMargin = dp(5);
        r.setLayoutParams(rp);

        // 勾选框
        CheckBox cb = new CheckBox(this);
        try { cb.setButtonTintList(ColorStateList.valueOf(Ui.ACC)); } catch (Throwable ig) {}
        // Initial state comes from sel, so ticks survive rebuilds. The listener is attached only
        // after this, so restoring the state does not fire it.
        cb.setChecked(sel.contains(h.id));
        cb.setLayoutParams(new LinearLayout.LayoutParams(dp(34), dp(34)));
        cb.setPadding(0, 0, 0, 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Only updates sel and the labels; no rebuild, so the list keeps its scroll
                // position.
                if (checked) sel.add(h.id); else sel.remove(h.id);
                refreshSel();
            } });
        r.addView(cb);

        View stripe = new View(this);
        stripe.setBackground(Ui.rounded(Types.riskColor(h.grade), dp(2)));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(4), dp(40));
        sp.leftMargin = dp(2); stripe.setLayoutParams(sp);
        r.addView(stripe);

        LinearLayout info = Ui.vbox(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ip.leftMargin = dp(10); info.setLayoutParams(ip);
        info.addView(Ui.text(this, Photos.joinNonEmpty(" ", h.level1, h.place), 13.5f, Ui.INK, true));
        TextView sub = Ui.text(this, Photos.joinNonEmpty(" / ", h.cat1, h.cat2), 11f, Ui.SUB, false);
        sub.setPadding(0, dp(4), 0, 0);
        info.addView(sub);
        // Shows the record number, the deadline, and the counts of before-fix and after-fix
        // photos, e.g. "照片 2/1".
        TextView dl = Ui.text(this, Ui.yn(h.no) + "  ·  期限 " + Ui.yn(h.deadline)
                + "  ·  照片 " + h.photoList().size() + "/" + h.fixPhotoList().size(), 10.5f, Ui.MUTE, false);
        dl.setPadding(0, dp(3), 0, 0);
        info.addView(dl);
        // Only the text column opens the detail screen, so taps on the checkbox or the delete link
        // do not navigate.
        info.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent i = new Intent(LedgerActivity.this, NoticeActivity.class);
            i.putExtra("id", h.id); startActivity(i); } });
        r.addView(info);

        LinearLayout rc = Ui.vbox(this);
        rc.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        TextView gp = Ui.text(this, Ui.yn(h.grade), 10.5f, Types.riskText(h.grade), true);
        gp.setGravity(Gravity.CENTER);
        gp.setPadding(dp(9), dp(4), dp(9), dp(4));
        gp.setBackground(Ui.rounded(Types.riskColor(h.grade), dp(9)));
        LinearLayout.LayoutParams gg = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gg.bottomMargin = dp(5);
        rc.addView(gp, gg);
        rc.addView(Ui.pill(this, h.statusText(), Ui.statusColor(h.status), Ui.statusSoft(h.status)));
        TextView del = Ui.text(this, "删除", 11.5f, 0xFF9A4B3C, false);
        del.setPadding(dp(10), dp(10), dp(2), 0);
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmDelete(h); } });
        rc.addView(del);
        r.addView(rc);
        return r;
    }

    /* 删除前确认，提示会连带删除本机照片 */
    public void confirmDelete(final Hazard h) {
        // The message repeats the row's number, place and categories, and counts the before and
        // after photos that will be removed.
        String what = Ui.yn(h.no) + "  " + Photos.joinNonEmpty(" ", h.level1, h.place)
                + "\n" + Photos.joinNonEmpty(" / ", h.cat1, h.cat2);
        new AlertDialog.Builder(this)
            .setTitle("删除这条隐患？")
            .setMessage(what + "\n\n本机这条记录和它的 " + (h.photoList().size() + h.fixPhotoList().size())
                    + " 张照片会一起删掉，删完找不回来。\n下次同步时云端记录也会一并删除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { doDelete(h); }
            }).show();
    }

    public void doDelete(Hazard h) {
        ArrayList<String> paths = new ArrayList<String>();
        paths.addAll(h.photoList()); paths.addAll(h.fixPhotoList());
        for (int i = 0; i < paths.size(); i++) {
            try {
                File f = new File(paths.get(i));
                // A photo file, and its ".who" companion, is deleted only when it sits directly in
                // Photos.dir; paths elsewhere are left on disk. Errors per file are ignored so the
                // remaining files and the database row are still deleted.
                if (f.getParentFile() != null && f.getParentFile().equals(Photos.dir(this))) f.delete();
                File w = new File(paths.get(i) + ".who");
                if (w.getParentFile() != null && w.getParentFile().equals(Photos.dir(this))) w.delete();
            } catch (Throwable ignored) {}
        }
        // The id is also dropped from sel so counts and exports no longer include it.
        db.delete(h.id);
        sel.remove(h.id);
        Ui.toast(this, "已删除 " + Ui.yn(h.no));
        build();
    }

    /* 导出：勾选了就只导出勾选的（忽略当前筛选），没勾选就按当前筛选导出全部 */
    public void export(final boolean light) {
        // Re-queries at click time instead of reusing the list built on screen.
        ArrayList<Hazard> currentList = db.list(filter, kw);
        // Returns early when nothing is selected and the current filtered list is empty.
        if (currentList.isEmpty() && sel.isEmpty()) { Ui.toast(this, "没有可导出的记录"); return; }
        ArrayList<Hazard> list = new ArrayList<Hazard>();
        if (sel.isEmpty()) {
            list.addAll(currentList);
        } else {
            // The selection is matched against all records, so the filter is ignored. Ids no
            // longer in the database drop out, and if none remain the export stops.
            ArrayList<Hazard> all = db.list(-1, null);
            for (int i = 0; i < all.size(); i++) if (sel.contains(all.get(i).id)) list.add(all.get(i));
            if (list.isEmpty()) { Ui.toast(this, "勾选的记录已不存在，请重新勾选"); return; }
        }
        // light is passed to Xlsx.build, and an empty byte array is treated as a failed build.
        byte[] data = Xlsx.build(this, list, light);
        if (data.length == 0) { Ui.toast(this, "生成失败"); return; }
        // Totals of before-fix and after-fix photos for the result dialog; they are computed in
        // light mode too but shown only in full mode.
        int bef = 0, aft = 0;
        for (int i = 0; i < list.size(); i++) {
            bef += list.get(i).photoList().size();
            aft += list.get(i).fixPhotoList().size();
        }
        // The file name has minute precision (yyyyMMdd_HHmm), so two exports in the same minute
        // ask for the same name.
        String name = "隐患整改清单_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(new Date()) + ".xlsx";
        final Uri uri = Photos.export(this, name,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", data);
        // A null Uri from Photos.export means the file was not saved.
        if (uri == null) { Ui.toast(this, "导出失败，请检查存储权限"); return; }
        new AlertDialog.Builder(this)
            .setTitle("已导出 " + list.size() + " 条")
            .setMessage("文件：" + name + "\n位置：" + Photos.lastLocation
                + "\n大小约 " + (data.length / 1024) + " KB\n"
                + (light ? "轻量模式：不含照片，只在末列给张数。"
                         : "照片：整改前 " + bef + " 张 + 整改后 " + aft + " 张已全部嵌入。"))
            .setNegativeButton("关闭", null)
            .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    Photos.share(LedgerActivity.this, uri,
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "分享清单");
                }
            }).show();
    }

    /**
     * Rebuilding on resume shows changes made on the detail screen. Because onResume follows
     * onCreate, the first display builds twice.
     */
    @Override protected void onResume() { super.onResume(); if (db != null) build(); }
    /**
     * Closes the database on destroy; any error from close is ignored so super.onDestroy still
     * runs.
     */
    @Override protected void onDestroy() { if (db != null) try { db.close(); } catch (Throwable ig) {} super.onDestroy(); }
}
