/*
 * Drives the inspection ledger screen. It loads every record to total photos and descriptions for
 * the subtitle, then reloads the records matching the shift filter and keyword, and draws a search
 * card, shift chips, one tickable row per record and a footer with create and export buttons.
 * Searching, changing shift, select-all, clearing, deleting and resuming all clear body and call
 * build again, so the page is always redrawn from kw, shiftPick and sel. Ticking a checkbox only
 * updates the two counters through refreshSel. Export sends the chosen records to DjXlsx, saves
 * the bytes through Photos.export and offers a share action.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/** 点检台账：筛选 / 搜索 / 勾选 / 批量导出带水印照片的 Excel（照片已贴进表格） */
public class DjListActivity extends BaseAct {
    private Db db;
    private String kw = "";        // 搜索
    private String shiftPick = ""; // 班次筛选
    /**
     * Stores record ids rather than list positions, so ticks survive rebuilds and filter changes.
     * Ids hidden by the current filter stay in the set, count in refreshSel and are still exported
     * by exportXlsx.
     */
    private final HashSet<Long> sel = new HashSet<Long>(); // 勾选集合
    /**
     * Set by build from the filtered list size; refreshSel uses it for the export-all wording when
     * nothing is ticked.
     */
    private int shown;             // 当前筛选结果数
    /**
     * Replaced by new TextViews on every build, so refreshSel always writes to the views currently
     * on screen.
     */
    private TextView selInfo, footInfo;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            db = new Db(this);
            title("点检台账"); subtitle("勾选 · 筛选 · 导出汇总"); build();
        } catch (Throwable t) { Crash.fatal(this, t); }
    }

    /**
     * onResume also runs right after onCreate, so the first display builds twice. Rebuilding here
     * picks up changes made in DjActivity. The null check skips it when opening Db failed in
     * onCreate.
     */
    @Override protected void onResume() { super.onResume(); if (db != null) build(); }
    /**
     * Closing is guarded the same way, and a failing close is ignored so super.onDestroy still
     * runs.
     */
    @Override protected void onDestroy() { if (db != null) try { db.close(); } catch (Throwable ignored) {} super.onDestroy(); }

    private void build() {
        // Clears the previous page first; without this every rebuild would stack a second copy of
        // the cards.
        body.removeAllViews();
        ArrayList<Dj> all = db.djList();
        int photos = 0, descs = 0;
        // Subtitle totals cover every record whatever the filter. A description counts only if it
        // is non-null and not blank, so a descList of "a", " " and null adds 1.
        for (Dj d : all) {
            photos += d.photoCount();
            for (String x : d.descList()) if (x != null && x.trim().length() > 0) descs++;
        }
        subtitle(all.size() + " 次点检 · " + photos + " 张水印照片 · 描述 " + descs + " 条");

        // ★ 搜索卡：一行输入 + 实心「查询」按钮 + 班次筛选 chip
        LinearLayout q = card(null, 12);
        LinearLayout row = Ui.hbox(this);
        final EditText kwEt = Ui.field(this, "搜索单号 / 起终路线 / 点检人 / 项目 / 描述");
        // Restores the last submitted keyword. Text typed but not submitted with 查询 is lost when
        // another control triggers a rebuild, because kw changes only in the button handler.
        kwEt.setText(kw); kwEt.setSingleLine(true);
        kwEt.setLayoutParams(Ui.lp(0, dp(50), 1));
        // If the search icon cannot be loaded or tinted, the field is shown without it and search
        // still works.
        try {
            Drawable ico = getResources().getDrawable(R.drawable.ic_search);
            ico.setColorFilter(Ui.MUTE, PorterDuff.Mode.SRC_IN);
            ico.setBounds(0, 0, dp(18), dp(18));
            kwEt.setCompoundDrawables(ico, null, null, null);
            kwEt.setCompoundDrawablePadding(dp(8));
        } catch (Throwable ignored) {}
        row.addView(kwEt);
        View g1 = new View(this); g1.setLayoutParams(Ui.lp(dp(8), 1)); row.addView(g1);
        TextView go = Ui.button(this, "查询", Ui.DARK, 0xFFFFFFFF);
        go.setTextSize(13.5f);
        go.setLayoutParams(Ui.lp(dp(68), dp(50)));
        go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            kw = kwEt.getText().toString(); build();
        }});
        row.addView(go);
        q.addView(row);

        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.hbox(this); chips.setPadding(0, dp(12), 0, 0);
        // The 全部 chip uses the empty shift, which matches the default shiftPick, so it is
        // highlighted when no shift filter is set. Its count is the unfiltered total.
        chips.addView(shiftChip("全部 " + all.size(), ""));
        for (String s : Dj.SHIFTS)
            chips.addView(shiftChip(s + " " + db.djCountByShift(s), s));
        sv.addView(chips); q.addView(sv);

        // Declared final so the select-all and export listeners capture the list of the build that
        // created them.
        final ArrayList<Dj> list = db.djList(shiftPick, kw);
        shown = list.size();

        // 勾选工具条
        LinearLayout lc = card(list.size() + " 条记录");
        LinearLayout tool = Ui.hbox(this);
        tool.setGravity(Gravity.CENTER_VERTICAL);
        tool.setPadding(0, 0, 0, dp(6));
        selInfo = Ui.text(this, "", 11.5f, Ui.SUB, false);
        tool.addView(selInfo, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView selAll = Ui.ghost(this, "全选");
        selAll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Adds only the currently filtered records and keeps any earlier ticks, including ones
            // hidden by the filter.
            for (int i = 0; i < list.size(); i++) sel.add(list.get(i).id);
            build();
        }});
        tool.addView(selAll);
        TextView selNone = Ui.ghost(this, "清空");
        Ui.margin(selNone, dp(8), 0, 0, 0);
        selNone.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            sel.clear(); build();
        }});
        tool.addView(selNone);
        lc.addView(tool);

        if (list.isEmpty())
            lc.addView(Ui.empty(this, R.drawable.ic_cam, "没有符合条件的点检记录",
                    "换个筛选条件；或点下面「开始点检」，沿路线边走边拍：第 1 张定开始时间与起点，最后 1 张定结束时间与终点。"));
        for (int i = 0; i < list.size(); i++) {
            // Inserts a 1dp divider before every row except the first.
            if (i > 0) { View d = new View(this); d.setBackgroundColor(Ui.LINE);
                d.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
                lc.addView(d); }
            lc.addView(row(list.get(i)));
        }
        TextView tip = note("点检的开始 / 结束时间、路线起终全部由水印照片推出，改不了；照片按拍照时间排序，地点与描述跟着照片走。"
                + "勾选可只导出需要的记录，不勾选则导出当前筛选的全部。Excel 一次点检一行、照片直接贴进表格，存到「下载 / 矿山安全」；单条点检单的 PDF 仍在详情页导出。");
        tip.setPadding(dp(4), dp(2), dp(4), dp(8)); body.addView(tip);

        LinearLayout f = foot();
        footInfo = Ui.text(this, "", 11f, Ui.SUB, false);
        footInfo.setPadding(dp(2), 0, 0, dp(10)); f.addView(footInfo);
        LinearLayout btns = Ui.hbox(this);
        TextView add = Ui.primary(this, "开始点检");
        add.setLayoutParams(Ui.lp(0, dp(52), 1.4f));
        add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startNew(); }});
        btns.addView(add);
        View g = new View(this); g.setLayoutParams(Ui.lp(dp(10), 1)); btns.addView(g);
        TextView xl = Ui.secondary(this, "导出 Excel");
        xl.setLayoutParams(Ui.lp(0, dp(52), 1));
        // Passes the filtered list; if any are ticked, exportXlsx exports the ticked records instead.
        xl.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { exportXlsx(list); }});
        btns.addView(xl);
        f.addView(btns);
        refreshSel();
    }

    /** 刷新已选数量（不重建整页） */
    private void refreshSel() {
        // n counts every ticked id, including ones outside the current filter, so it can be larger
        // than shown.
        int n = sel.size();
        if (selInfo != null)
            selInfo.setText((n == 0 ? "未勾选 · 将导出全部 " + shown : "已勾选 " + n) + " 条");
        if (footInfo != null)
            footInfo.setText(n == 0
                    ? "未勾选 · 导出当前筛选的全部 " + shown + " 条"
                    : "已勾选 " + n + " 条，只导出勾选的");
    }

    private View shiftChip(String txt, final String shift) {
        // The chip is drawn as selected when its shift equals shiftPick.
        TextView c = Ui.chip(this, txt, shift.equals(shiftPick));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(8); c.setLayoutParams(lp);
        c.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            shiftPick = shift; build();
        }});
        return c;
    }

    private View row(final Dj r) {
        LinearLayout row = Ui.hbox(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(12), dp(8), dp(12));
        row.setBackground(Ui.rounded(0xFFEDEFF2, dp(12)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(5); rp.bottomMargin = dp(5); row.setLayoutParams(rp);

        // ① 勾选框
        CheckBox cb = new CheckBox(this);
        try { cb.setButtonTintList(ColorStateList.valueOf(Ui.ACC)); } catch (Throwable ignored) {}
        // The checked state is set before the listener is attached, so restoring the tick does not
        // trigger a callback.
        cb.setChecked(sel.contains(r.id));
        cb.setLayoutParams(new LinearLayout.LayoutParams(dp(34), dp(34)));
        cb.setPadding(0, 0, 0, 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                if (on) sel.add(r.id); else sel.remove(r.id);
                // Updates only the counters instead of calling build, so ticking does not redraw
                // the list.
                refreshSel();
            }
        });
        row.addView(cb);

        // ② 左侧蓝色竖条
        View bar = new View(this); bar.setBackground(Ui.rounded(Ui.ACC, dp(2)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(4), dp(40));
        bp.leftMargin = dp(2); bar.setLayoutParams(bp); row.addView(bar);

        // ③ 日期 · 班次 / 路线 / 单号 · 照片 · 描述
        LinearLayout info = Ui.vbox(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ip.leftMargin = dp(10); info.setLayoutParams(ip);
        info.addView(Ui.text(this, Ui.yn(r.date) + "  ·  " + Ui.yn(r.shift),
                13.5f, Ui.INK, true));
        TextView rt = Ui.text(this, Ui.yn(r.startRoute) + "  →  " + Ui.yn(r.endRoute),
                11f, Ui.SUB, false);
        rt.setPadding(0, dp(4), 0, 0); rt.setSingleLine(true);
        rt.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(rt);
        String desc = Ui.yn(r.no) + "  ·  " + timeRange(r) + "  ·  照片 " + r.photoCount() + " 张";
        int dcn = 0;
        // Counts non-blank descriptions with the same rule as the subtitle totals.
        for (String x : r.descList()) if (x != null && x.trim().length() > 0) dcn++;
        if (dcn > 0) desc += "  ·  描述 " + dcn + " 条";
        TextView sub = Ui.text(this, desc, 10.5f, Ui.MUTE, false);
        sub.setPadding(0, dp(3), 0, 0); info.addView(sub);
        // Only the text column opens the detail page; the checkbox and the delete link have their
        // own handlers.
        info.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent it = new Intent(DjListActivity.this, DjActivity.class);
            it.putExtra("id", r.id); startActivity(it);
        }});
        row.addView(info);

        // ④ 右侧：照片数徽章 + 删除
        LinearLayout rc = Ui.vbox(this); rc.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        TextView badge = Ui.text(this, r.photoCount() + " 张", 10.5f, 0xFFFFFFFF, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(9), dp(4), dp(9), dp(4));
        badge.setBackground(Ui.rounded(Ui.ACC, dp(9)));
        LinearLayout.LayoutParams bgp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bgp.bottomMargin = dp(5); rc.addView(badge, bgp);
        TextView del = Ui.text(this, "删除", 11.5f, 0xFF9A4B3C, false);
        del.setPadding(dp(10), dp(6), dp(2), 0);
        del.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { askDelete(r); }});
        rc.addView(del); row.addView(rc);
        return row;
    }

    private static String timeRange(Dj r) {
        String s = Ui.yn(r.startTime), e = Ui.yn(r.endTime);
        // When the text has at least 16 characters, characters 11 to 15 are kept, which gives
        // HH:mm for a yyyy-MM-dd HH:mm:ss value. Shorter strings are shown whole.
        String a = s.length() >= 16 ? s.substring(11, 16) : s;
        String b = e.length() >= 16 ? e.substring(11, 16) : e;
        return a + "–" + b;
    }

    private void startNew() {
        Dj r = new Dj();
        r.no = db.nextDjNo(); r.shift = r.shiftNow();
        r.person = p.name(); r.personNo = p.no();
        r.created = System.currentTimeMillis();
        // An id of zero or below is treated as a failed insert; the user stays on the list and
        // gets a toast instead of opening the detail page.
        long id = db.insertDj(r);
        if (id <= 0) { Ui.toast(this, "建单失败，请重试"); return; }
        Intent it = new Intent(this, DjActivity.class); it.putExtra("id", id); startActivity(it);
    }

    private void askDelete(final Dj r) {
        new AlertDialog.Builder(this)
                .setTitle("删除点检单")
                .setMessage("删除 " + Ui.yn(r.no) + "？照片仍保留在手机相册里。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Removing the id from sel keeps the deleted record out of the ticked
                        // count and out of later exports.
                        db.deleteDj(r.id); sel.remove(r.id);
                        Ui.toast(DjListActivity.this, "已删除"); build();
                    }}).show();
    }

    /** 批量导出带水印照片的 Excel（照片直接贴进表格）；有勾选则只导出勾选的 */
    private void exportXlsx(ArrayList<Dj> list) {
        ArrayList<Dj> use = new ArrayList<Dj>();
        // When ticks exist, only ticked records are exported, taken from all records whatever the
        // filter. If none of them remain, a toast appears and nothing is exported; it does not
        // fall back to exporting everything.
        if (!sel.isEmpty()) {
            list = db.djList();
            for (int i = 0; i < list.size(); i++)
                if (sel.contains(list.get(i).id)) use.add(list.get(i));
            if (use.isEmpty()) { Ui.toast(this, "勾选的记录已不存在，请重新勾选"); return; }
        } else {
            use.addAll(list);
        }
        // This case is reached only when nothing is ticked and the filtered list is empty.
        if (use.isEmpty()) { Ui.toast(this, "没有可导出的记录"); return; }

        byte[] data;
        // Any exception from building the workbook becomes a toast showing its message, and
        // nothing is written.
        try { data = DjXlsx.build(this, use, p.name()); }
        catch (Throwable t) { Ui.toast(this, "生成 Excel 失败：" + t.getMessage()); return; }
        if (data == null || data.length == 0) { Ui.toast(this, "生成 Excel 失败，请重试"); return; }

        // The file name carries the export time to the minute, formatted with Locale.CHINA.
        String fn = "日常点检清单_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(new Date()) + ".xlsx";
        // Declared final so the share handler can reuse the saved location; a null result is
        // reported as a storage failure.
        final Uri uri = Photos.export(this, fn,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", data);
        if (uri == null) { Ui.toast(this, "导出失败，请检查存储权限"); return; }
        int photos = 0;
        for (int i = 0; i < use.size(); i++) photos += use.get(i).photoCount();
        new AlertDialog.Builder(this)
                .setTitle("已导出 " + use.size() + " 条")
                .setMessage("文件：" + fn +"\n" + "内容：" + use.size() + " 次点检 · " + photos
                        + " 张水印照片（照片已贴进表格）\n" + "位置：" + Photos.lastLocation
                        + "\n" + "大小约 " + Math.max(1, data.length / 1024) + " KB")
                .setNegativeButton("关闭", null)
                .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Photos.share(DjListActivity.this, uri,
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "分享日常点检清单");
                    }}).show();
    }
}
