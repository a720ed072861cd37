/*
 * Shows the patrol ledger as a screen that is rebuilt from scratch whenever the keyword, shift
 * filter, selection or data changes: build() reads every patrol for the summary counts and the
 * filtered list for the rows. The state that survives a rebuild is kw, shiftPick and the selection
 * set sel. Every click handler updates that state and then calls build(); checkbox toggles only
 * refresh the two selection labels. Export takes the filtered list captured by the last build, or,
 * when any are selected, the selected ids among all patrols.
 */
package com.mitador.minesafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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

/**
 * 安全巡检台账：一次巡检一行，可按班次/单号/路线/巡检人/项目/描述筛选，
 * 可勾选导出 Excel 汇总。
 */
public class PatrolListActivity extends BaseAct {

    private Db db;
    /**
     * Search keyword; it changes only when the search button is pressed, so typing alone does not
     * filter.
     */
    private String kw = "";
    /**
     * Empty string means no shift filter; otherwise it must equal an entry of Patrol.SHIFTS.
     */
    private String shiftPick = "";
    /**
     * These labels are recreated on every build, so they are reassigned there and then filled by
     * refreshSel().
     */
    private TextView selInfo, footInfo;
    /**
     * Size of the currently filtered list, used in the "nothing selected" wording.
     */
    private int shown;
    private final HashSet<Long> sel = new HashSet<>();          // 跨搜索/班次的勾选集合

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // If the database cannot be opened, db stays null, and onResume and onDestroy test for
            // null before using it.
            db = new Db(this);
            title("巡检台账");
            subtitle("勾选 · 筛选 · 导出汇总");
            build();
        } catch (Throwable t) { Crash.fatal(this, t); }
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuilding here picks up patrols created, edited or deleted in the detail screen after
        // returning to this one.
        if (db != null) build();
    }

    @Override protected void onDestroy() {
        if (db != null) try { db.close(); } catch (Throwable ignore) {}
        super.onDestroy();
    }

    /**
     * Removes all views from body and recreates everything, so any view references from an earlier
     * build become stale.
     */
    private void build() {
        body.removeAllViews();
        // The subtitle totals cover every patrol regardless of the current filter; the filtered
        // rows come from the second query further down.
        ArrayList<Patrol> all = db.patrolList();
        int photos = 0, descs = 0;
        for (Patrol p : all) {
            photos += p.photoCount();
            // A description is counted only if it is non-null and contains something other than
            // whitespace.
            for (String d : p.descList()) if (d != null && d.trim().length() > 0) descs++;
        }
        subtitle(all.size() + " 次巡检 · " + photos + " 张水印照片 · 描述 " + descs + " 条");

        // —— 搜索 ——
        LinearLayout card = card(null, 12);
        LinearLayout row = Ui.hbox(this);
        EditText search = Ui.field(this, "搜索单号 / 起终路线 / 巡检人 / 项目 / 描述");
        // Restores the last submitted keyword, because the field is recreated on every build.
        search.setText(kw);
        search.setSingleLine(true);
        search.setLayoutParams(Ui.lp(0, dp(50), 1));
        try {
            // Tinting failures are swallowed; the field then simply has no search icon.
            Drawable ic = getResources().getDrawable(R.drawable.ic_search);
            ic.setColorFilter(Ui.MUTE, PorterDuff.Mode.SRC_IN);
            ic.setBounds(0, 0, dp(18), dp(18));
            search.setCompoundDrawables(ic, null, null, null);
            search.setCompoundDrawablePadding(dp(8));
        } catch (Throwable ignore) {}
        row.addView(search);
        View gap = new View(this);
        gap.setLayoutParams(Ui.lp(dp(8), 1));
        row.addView(gap);
        TextView go = Ui.button(this, "查询", Ui.DARK, 0xFFFFFFFF);
        go.setTextSize(13.5f);
        go.setLayoutParams(Ui.lp(dp(68), dp(50)));
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { kw = search.getText().toString(); build(); }
        });
        row.addView(go);
        card.addView(row);

        // —— 班次筛选 chips ——
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = Ui.hbox(this);
        tabs.setPadding(0, dp(12), 0, 0);
        // The "all" chip uses an empty shift value, which matches the unfiltered state of
        // shiftPick.
        tabs.addView(shiftChip("全部 " + all.size(), ""));
        for (int i = 0; i < Patrol.SHIFTS.length; i++) {
            String s = Patrol.SHIFTS[i];
            // Each chip shows the database count for that shift and ignores the keyword.
            tabs.addView(shiftChip(s + " " + db.patrolCountByShift(s), s));
        }
        tabScroll.addView(tabs);
        card.addView(tabScroll);

        // —— 记录 ——
        final ArrayList<Patrol> list = db.patrolList(shiftPick, kw);
        shown = list.size();
        LinearLayout lc = card(list.size() + " 条记录");

        // 勾选工具栏（勾选状态跨班次/搜索，导出以它为准）
        LinearLayout selRow = Ui.hbox(this);
        selRow.setGravity(Gravity.CENTER_VERTICAL);
        selRow.setPadding(0, 0, 0, dp(6));
        selInfo = Ui.text(this, "", 11.5f, Ui.SUB, false);
        selRow.addView(selInfo, Ui.lp(0, -2, 1));
        TextView selAll = Ui.ghost(this, "全选");
        selAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only the rows currently visible are added; ids selected under other filters
                // remain in the set.
                for (int i = 0; i < list.size(); i++) sel.add(list.get(i).id);
                build();
            }
        });
        selRow.addView(selAll);
        TextView selClr = Ui.ghost(this, "清空");
        Ui.margin(selClr, dp(8), 0, 0, 0);
        selClr.setOnClickListener(new View.OnClickListener() {
            // Clearing also affects selections made under other filters, because the set is
            // shared.
            @Override public void onClick(View v) { sel.clear(); build(); }
        });
        selRow.addView(selClr);
        lc.addView(selRow);

        if (list.isEmpty()) {
            lc.addView(Ui.empty(this, R.drawable.ic_cam, "没有符合条件的巡检记录",
                    "换个筛选条件；或点下面「开始巡检」，沿路线边走边拍：第 1 张定开始时间与起点，最后 1 张定结束时间与终点。"));
        }
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                View line = new View(this);
                line.setBackgroundColor(Ui.LINE);
                line.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(1)));
                lc.addView(line);
            }
            lc.addView(row(list.get(i)));
        }
        TextView hint = note("巡检的开始 / 结束时间、路线起终全部由水印照片推出，改不了；照片按拍照时间排序，地点与描述跟着照片走。勾选可只导出需要的记录，不勾选则导出当前筛选的全部。Excel 一次巡检一行、照片直接贴进表格，存到「下载 / 矿山安全」；单条巡检单的 PDF 仍在详情页导出。");
        hint.setPadding(dp(4), dp(2), dp(4), dp(8));
        body.addView(hint);

        // —— 动作 ——
        LinearLayout dock = foot();
        footInfo = Ui.text(this, "", 11f, Ui.SUB, false);
        footInfo.setPadding(dp(2), 0, 0, dp(10));
        dock.addView(footInfo);
        LinearLayout acts = Ui.hbox(this);
        TextView start = Ui.primary(this, "开始巡检");
        start.setLayoutParams(Ui.lp(0, dp(52), 1.4f));
        start.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startNew(); }
        });
        acts.addView(start);
        View gap2 = new View(this);
        gap2.setLayoutParams(Ui.lp(dp(10), 1));
        acts.addView(gap2);
        TextView exp = Ui.secondary(this, "导出 Excel");
        exp.setLayoutParams(Ui.lp(0, dp(52), 1));
        exp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { exportXlsx(list); }
        });
        acts.addView(exp);
        dock.addView(acts);
        // Must run after selInfo and footInfo have been reassigned above, or the labels from this
        // build would stay blank.
        refreshSel();
    }

    private void refreshSel() {
        int n = sel.size();
        // Example: with nothing selected and 7 rows shown the label reads "will export all 7";
        // with 3 selected it reads "selected 3", even if some of those lie outside the current
        // filter.
        if (selInfo != null) selInfo.setText((n == 0 ? "未勾选 · 将导出全部 " + shown : "已勾选 " + n) + " 条");
        if (footInfo != null) {
            footInfo.setText(n == 0 ? "未勾选 · 导出当前筛选的全部 " + shown + " 条"
                    : "已勾选 " + n + " 条，只导出勾选的");
        }
    }

    private View shiftChip(String text, final String shift) {
        // The chip is highlighted when its shift value equals the current filter, so the
        // empty-value "all" chip is active when no shift is picked.
        TextView t = Ui.chip(this, text, shift.equals(shiftPick));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(8);
        t.setLayoutParams(lp);
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { shiftPick = shift; build(); }
        });
        return t;
    }

    private View row(final Patrol p) {
        LinearLayout r = Ui.hbox(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(8), dp(12), dp(8), dp(12));
        r.setBackground(Ui.rounded(0xFFEDEFF2, dp(12)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(5);
        lp.bottomMargin = dp(5);
        r.setLayoutParams(lp);

        // 勾选框
        CheckBox cb = new CheckBox(this);
        try { cb.setButtonTintList(ColorStateList.valueOf(Ui.ACC)); } catch (Throwable ignore) {}
        // The initial state is set before the listener is attached, so building a row does not
        // trigger add/remove or refreshSel.
        cb.setChecked(sel.contains(p.id));
        cb.setLayoutParams(new LinearLayout.LayoutParams(dp(34), dp(34)));
        cb.setPadding(0, 0, 0, 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean c) {
                // Toggling updates only the selection set and the labels, without a rebuild, so
                // the list keeps its scroll position.
                if (c) sel.add(p.id); else sel.remove(p.id);
                refreshSel();
            }
        });
        r.addView(cb);

        View bar = new View(this);
        bar.setBackground(Ui.rounded(Ui.ACC, dp(2)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(4), dp(40));
        bp.leftMargin = dp(2);
        bar.setLayoutParams(bp);
        r.addView(bar);

        LinearLayout mid = Ui.vbox(this);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1);
        mp.leftMargin = dp(10);
        mid.setLayoutParams(mp);
        mid.addView(Ui.text(this,
                Ui.yn(p.date) + "  ·  " + Ui.yn(p.shift), 13.5f, Ui.INK, true));
        TextView route = Ui.text(this,
                Ui.yn(p.startRoute) + "  →  " + Ui.yn(p.endRoute), 11f, Ui.SUB, false);
        route.setPadding(0, dp(4), 0, 0);
        route.setSingleLine(true);
        route.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(route);
        String meta = Ui.yn(p.no) + "  ·  " + timeRange(p) + "  ·  照片 " + p.photoCount() + " 张";
        int descs = 0;
        for (String d : p.descList()) if (d != null && d.trim().length() > 0) descs++;
        if (descs > 0) meta += "  ·  描述 " + descs + " 条";
        TextView m = Ui.text(this, meta, 10.5f, Ui.MUTE, false);
        m.setPadding(0, dp(3), 0, 0);
        mid.addView(m);
        // Only the middle text block opens the detail screen; the checkbox and the delete link
        // have their own handlers.
        mid.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent it = new Intent(PatrolListActivity.this, PatrolActivity.class);
                it.putExtra("id", p.id);
                startActivity(it);
            }
        });
        r.addView(mid);

        LinearLayout right = Ui.vbox(this);
        right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // 照片数徽标
        TextView cam = Ui.text(this, p.photoCount() + " 张", 10.5f, Color.WHITE, true);
        cam.setGravity(Gravity.CENTER);
        cam.setPadding(dp(9), dp(4), dp(9), dp(4));
        cam.setBackground(Ui.rounded(Ui.ACC, dp(9)));
        LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(-2, -2);
        lpC.bottomMargin = dp(5);
        right.addView(cam, lpC);
        TextView del = Ui.text(this, "删除", 11.5f, 0xFF9A4B3C, false);
        del.setPadding(dp(10), dp(6), dp(2), 0);
        del.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { askDelete(p); }
        });
        right.addView(del);
        r.addView(right);
        return r;
    }

    private static String timeRange(Patrol p) {
        String a = Ui.yn(p.startTime), b = Ui.yn(p.endTime);
        // For strings of at least 16 characters, shaped like "yyyy-MM-dd HH:mm…", characters 11–15
        // give "HH:mm". Shorter values are shown whole.
        if (a.length() >= 16) a = a.substring(11, 16);
        if (b.length() >= 16) b = b.substring(11, 16);
        return a + "–" + b;
    }

    private void startNew() {
        Patrol p = new Patrol();
        // The number, shift and person are filled in before the insert; start and end times are
        // not set here.
        p.no = db.nextPatrolNo();
        p.shift = p.shiftNow();
        p.person = this.p.name();
        p.personNo = this.p.no();
        p.created = System.currentTimeMillis();
        long id = db.insertPatrol(p);
        // A non-positive row id is treated as a failed insert, and the detail screen is not
        // opened.
        if (id <= 0) { Ui.toast(this, "建单失败，请重试"); return; }
        Intent it = new Intent(this, PatrolActivity.class);
        it.putExtra("id", id);
        startActivity(it);
    }

    private void askDelete(final Patrol p) {
        new AlertDialog.Builder(this).setTitle("删除巡检单")
                .setMessage("删除 " + Ui.yn(p.no) + "？照片仍保留在手机相册里。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        db.deletePatrol(p.id);
                        // The deleted id is also dropped from the selection, so the selected count
                        // does not include a row that no longer exists.
                        sel.remove(p.id);
                        Ui.toast(PatrolListActivity.this, "已删除");
                        build();
                    }
                }).show();
    }

    private void exportXlsx(ArrayList<Patrol> list) {
        ArrayList<Patrol> out = new ArrayList<Patrol>();
        // With a selection, the selected rows are exported from all patrols, since the selection
        // spans searches and shifts.
        if (!sel.isEmpty()) {
            list = db.patrolList();
            for (int i = 0; i < list.size(); i++) if (sel.contains(list.get(i).id)) out.add(list.get(i));
            // The set is non-empty but none of its ids are in this list, for example after
            // deletions.
            if (out.isEmpty()) { Ui.toast(this, "勾选的记录已不存在，请重新勾选"); return; }
        } else {
            out.addAll(list);
        }
        // Reached with an empty list when nothing is selected.
        if (out.isEmpty()) { Ui.toast(this, "没有可导出的记录"); return; }
        byte[] xlsx;
        try {
            // Any exception from building the workbook is shown in a toast with its message, and
            // the export stops.
            xlsx = PatrolXlsx.build(this, out, p.name());
        } catch (Throwable t) {
            Ui.toast(this, "生成 Excel 失败：" + t.getMessage());
            return;
        }
        if (xlsx == null || xlsx.length == 0) {
            Ui.toast(this, "生成 Excel 失败，请重试");
            return;
        }
        String name = "安全巡检清单_"
                + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(new Date()) + ".xlsx";
        final Uri uri = Photos.export(this, name,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx);
        // A null Uri is treated as a failed save, and the result dialog is not shown.
        if (uri == null) {
            Ui.toast(this, "导出失败，请检查存储权限");
            return;
        }
        int photos = 0;
        for (int i = 0; i < out.size(); i++) photos += out.get(i).photoCount();
        new AlertDialog.Builder(this).setTitle("已导出 " + out.size() + " 条")
                .setMessage("文件：" + name
                        + "\n内容：" + out.size() + " 次巡检 · " + photos + " 张水印照片（照片已贴进表格）"
                        + "\n位置：" + Photos.lastLocation
                        + "\n大小约 " + Math.max(1, xlsx.length / 1024) + " KB")
                .setNegativeButton("关闭", null)
                .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Shares the Uri returned by the export rather than rebuilding the file.
                        Photos.share(PatrolListActivity.this, uri,
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                "分享安全巡检清单");
                    }
                }).show();
    }
}
