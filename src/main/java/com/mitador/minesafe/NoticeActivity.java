/*
 * Shows one hazard record as an editable rectification notice and moves it through three states:
 * found (0), awaiting acceptance (1) and closed (2). onCreate loads the record named by the "id"
 * extra into the shared field h. build() then rebuilds the whole page and ends with fill(), which
 * copies h into the widgets. collect() copies the widgets back into h, and it is called before
 * each save, camera trip, PDF export or upload that must keep typed edits. reload() and the cloud
 * callback replace h with a fresh copy from the database and rebuild, so the page always shows
 * what is stored.
 */
package com.mitador.minesafe;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NoticeActivity extends BaseAct {

    /**
     * Request codes that onActivityResult uses to tell category-picker results from camera
     * returns.
     */
    private static final int REQ_CAT = 32;
    private static final int REQ_CAM = 33;
    private Db db;
    private Hazard h;
    private Spinner spSeg;
    private Spinner spGrade;
    private EditText etSegOther;
    private EditText etPlace;
    private TextView catField;
    private EditText etTime;
    private EditText etWay;
    private EditText etOwner;
    private EditText etDeadline;
    private EditText etDesc;
    private EditText etReq;
    private EditText etMeasure;
    private TextView statusChip;
    private TextView cloudInfo;
    /**
     * Set while a cloud sync is running so that repeated taps cannot start overlapping syncs; it
     * is cleared in the sync's onDone.
     */
    private boolean cloudBusy = false;
    /**
     * Outcome of the last sync, prefixed with ✓ or ✗. It is kept in a field because build()
     * recreates cloudInfo, and each rebuild shows this line above the current status text.
     */
    private String lastCloudMessage = "";
    /**
     * The chosen category path and nature are held here instead of in a widget, because catField
     * only displays them. fill() and applyCat() set them, and collect() copies them into h.
     */
    private String cat1 = "";
    private String cat2 = "";
    private String cat3 = "";
    private String nature = "";
    /** Set while the category picker is open, so the return's onResume does not reload over the form. */
    private boolean picking;

    protected void onCreate(Bundle s) {
        super.onCreate(s);
        db = new Db(this);
        // A missing extra yields -1. When db.get finds no row it returns null, and the
        // missing-record page is shown instead of the notice.
        long id = getIntent().getLongExtra("id", -1);
        h = db.get(id);
        if (h == null) { showMissing(id); return; }
        // The Throwable catch also covers errors that are not exceptions. The stack trace is saved
        // with the record number, and the fallback page replaces the half-built notice.
        try {
            build();
        } catch (Throwable t) {
            // 兜底：详情页渲染出错时不白屏，记录后改显示提示页。
            Crash.save(this, "noticebuild", Log.getStackTraceString(t) + " / no=" + h.no);
            showBroken(h, t);
            h = null;   // reload then keeps the fallback page
        }
    }

    /** 本单打不开时给朴素提示，保留返回键。 */
    private void showBroken(final Hazard h, Throwable t) {
        body.removeAllViews();
        title("本单打不开");
        subtitle("页面渲染出错，已记录");
        LinearLayout card = card("提示");
        card.addView(Ui.text(this, "本单已保存在本机（" + h.no + "），只是详情页渲染时出错。",
            15.5f, 0xFF14161A, true));
        // t.toString() puts the exception class and message into the text the user is asked to
        // forward.
        TextView msg = Ui.text(this,
            "可以返回台账再打开一次；如果一直打不开，把下面这行发给维护人员。\n\n"
                + "错误信息：" + t.toString(), 13.5f, 0xFF5E6672, false);
        msg.setLineSpacing(dp(4), 1f); msg.setPadding(0, dp(8), 0, 0);
        card.addView(msg);
        TextView back = Ui.primary(this, "返回");
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        foot().addView(back, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 库里查不到这条记录时给朴素提示，保留返回键。 */
    private void showMissing(long id) {
        title("未找到本单");
        subtitle("本地库查不到这条记录");
        LinearLayout card = card("提示");
        card.addView(Ui.text(this, "这张单没有在本地数据库里找到。", 15.5f, 0xFF14161A, true));
        // The record id shown here is the value from the intent, so -1 appears when no id was
        // passed.
        TextView msg = Ui.text(this,
            "常见原因：拍照保存时数据库写入失败（多见于旧版本升级后表结构缺列），"
                + "或这张单已被删除/被云端覆盖。\n\n记录 id：" + id
                + "\n照片如果还留在相机页，可以返回后重新点一次「完成」。",
            13.5f, 0xFF5E6672, false);
        msg.setLineSpacing(dp(4), 1f); msg.setPadding(0, dp(8), 0, 0);
        card.addView(msg);
        TextView back = Ui.primary(this, "返回");
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        foot().addView(back, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 整改进度里的一个节点：圆点 + 文字，已到达为主色。 */
    private View stepDot(String text, boolean reached, boolean current) {
        LinearLayout b = Ui.hbox(this);
        View dot = new View(this);
        // The corner radius is half the side (7 for 14, 5 for 10), so each dot is drawn as a
        // circle; the current step is the larger one.
        dot.setBackground(Ui.rounded(reached ? Ui.ACC : 0xFFDFD9CE, dp(current ? 7 : 5)));
        dot.setLayoutParams(new LinearLayout.LayoutParams(dp(current ? 14 : 10), dp(current ? 14 : 10)));
        b.addView(dot);
        TextView t = Ui.text(this, text, 10.5f, reached ? Ui.INK : Ui.MUTE, current);
        t.setPadding(dp(5), 0, dp(5), 0);
        b.addView(t);
        return b;
    }

    /** 圆点之间的连线，已到达的段上色。 */
    private View stepLine(boolean reached) {
        View ln = new View(this);
        ln.setBackgroundColor(reached ? Ui.ACC : 0xFFE4DED3);
        // Zero width with weight 1 makes the lines share the width left between the dots. Math.max
        // keeps each line at least one pixel high whatever dp(1.2f) yields.
        ln.setLayoutParams(new LinearLayout.LayoutParams(0, Math.max(1, dp(1.2f)), 1f));
        Ui.margin(ln, dp(2), 0, dp(2), 0);
        return ln;
    }

    public void build() {
        // Clearing body lets build() run again after each save, sync or photo change without
        // stacking duplicate cards.
        body.removeAllViews();
        title("整改通知单");

        LinearLayout top = card(null);
        LinearLayout row = Ui.hbox(this);
        TextView no = Ui.text(this, Ui.yn(h.no), 15, Ui.INK, true);
        no.setLayoutParams(Ui.lp(0, -2, 1));
        row.addView(no);
        statusChip = Ui.text(this, h.statusText(), 11, 0xFFFFFFFF, true);
        statusChip.setPadding(dp(10), dp(4), dp(10), dp(4));
        statusChip.setBackground(Ui.rounded(statusColor(), dp(20)));
        row.addView(statusChip);
        top.addView(row);

        // 顶部显示隐患等级与类别。
        LinearLayout gradeRow = Ui.hbox(this);
        gradeRow.setPadding(0, dp(11), 0, 0);
        TextView risk = Ui.text(this, Ui.yn(h.grade), 10.5f,
            Types.riskText(h.grade), true);
        risk.setGravity(Gravity.CENTER);
        risk.setPadding(dp(10), dp(4), dp(10), dp(4));
        risk.setBackground(Ui.rounded(Types.riskColor(h.grade), dp(9)));
        gradeRow.addView(risk);
        TextView cp = Ui.text(this, Photos.joinNonEmpty(" / ", h.cat1, h.cat2), 11.5f, Ui.SUB, false);
        cp.setPadding(dp(10), 0, 0, 0);
        cp.setSingleLine(true); cp.setEllipsize(TextUtils.TruncateAt.END);
        gradeRow.addView(cp, Ui.lp(0, -2, 1));
        top.addView(gradeRow);
        // 整改进度：已发现 → 待验收 → 已闭环。
        LinearLayout rail = Ui.hbox(this);
        rail.setPadding(0, dp(14), 0, dp(2));
        rail.addView(stepDot("已发现", true, h.status == 0));
        rail.addView(stepLine(h.status >= 1));
        rail.addView(stepDot("待验收", h.status >= 1, h.status == 1));
        rail.addView(stepLine(h.status >= 2));
        rail.addView(stepDot("已闭环", h.status >= 2, h.status == 2));
        top.addView(rail);
        StringBuilder creatorLine = new StringBuilder();
        creatorLine.append("发现时间 ").append(Ui.yn(h.foundTime))
            .append("　签发人 ").append(Ui.yn(h.creator));
        // The work number is appended in parentheses only when it is non-empty; creatorNo is read
        // without a null check.
        if (h.creatorNo.length() > 0) creatorLine.append("（工号 ").append(h.creatorNo).append("）");
        top.addView(note(creatorLine.toString()));

        LinearLayout in = card("隐患信息（可直接修改）");
        spSeg = new Spinner(this);
        // fill() and collect() index the same CameraActivity.SEGS array, so a spinner position
        // always maps back to the same segment name.
        spSeg.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, CameraActivity.SEGS));
        etSegOther = Ui.field(this, "自定义中段名（选\u201c其他\u201d时填写）");
        etPlace = Ui.field(this, "具体位置");
        catField = Ui.field(this, "点此选择专业系统 / 管控对象 / 检查项");
        // With focus disabled, a tap opens the category picker instead of the keyboard; the text
        // can only change through fill() or applyCat().
        catField.setFocusable(false);
        catField.setClickable(true);
        catField.setTextColor(Ui.INK);
        catField.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { pickCat(); }
        });
        spGrade = new Spinner(this);
        spGrade.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, CameraActivity.GRADES));
        etTime = Ui.field(this, "发现时间");
        etWay = Ui.field(this, "发现方式，如：日常巡检 / 专项检查");
        in.addView(label("中段"));
        in.addView(spSeg);
        in.addView(etSegOther);
        in.addView(label("具体位置"));
        in.addView(etPlace);
        in.addView(label("隐患类别（大类 / 二级，点此选择）"));
        in.addView(catField);
        in.addView(label("风险等级"));
        in.addView(spGrade);
        in.addView(label("发现时间"));
        in.addView(etTime);
        in.addView(label("发现方式"));
        in.addView(etWay);

        LinearLayout own = card("整改责任");
        etOwner = Ui.field(this, "整改责任人");
        etDeadline = Ui.field(this, "整改期限，如 2026-12-26");
        // The deadline is not focusable, so it can only be set through pickDate's dialog, which
        // always writes yyyy-MM-dd.
        etDeadline.setFocusable(false);
        etDeadline.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { pickDate(); }
        });
        own.addView(label("整改责任人"));
        own.addView(etOwner);
        own.addView(label("整改期限（点此选择）"));
        own.addView(etDeadline);

        LinearLayout tx = card("通知单正文");
        etDesc = Ui.field(this, "隐患描述");
        etDesc.setMinLines(2); etDesc.setGravity(Gravity.TOP);
        etReq = Ui.field(this, "整改要求");
        etReq.setMinLines(2); etReq.setGravity(Gravity.TOP);
        etMeasure = Ui.field(this, "整改期间防范措施");
        etMeasure.setMinLines(2); etMeasure.setGravity(Gravity.TOP);
        tx.addView(label("一、隐患描述"));
        tx.addView(etDesc);
        tx.addView(label("二、整改要求"));
        tx.addView(etReq);
        TextView tpl = Ui.ghost(this, "按类别填入标准整改要求");
        tpl.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The template always replaces the requirement text, but the precautions are
                // filled only when that field is still blank, so typed precautions survive.
                etReq.setText(templateReq());
                if (Ui.nz(etMeasure.getText().toString()).length() == 0) etMeasure.setText(templateMeasure());
            }
        });
        tx.addView(tpl);
        tx.addView(label("三、整改期间防范措施"));
        tx.addView(etMeasure);

        LinearLayout ph = card("现场照片（整改前）");
        HorizontalScrollView sc = new HorizontalScrollView(this);
        sc.setHorizontalScrollBarEnabled(false);
        LinearLayout pr = Ui.hbox(this);
        // The list is read afresh from h on each build, so removals and new photos show up after
        // the rebuild.
        ArrayList<String> pl = h.photoList();
        if (pl.isEmpty()) pr.addView(Ui.text(this, "本单还没有现场照片", 12, Ui.SUB, false));
        for (String p : pl) pr.addView(thumb(p, false));
        sc.addView(pr);
        ph.addView(sc);
        if (pl.isEmpty()) {
            TextView tip = Ui.text(this, "暂无现场照片；可在本机直接补拍，或配置云服务器后从云端同步获取。", 11.5f, Ui.WARN, false);
            tip.setLineSpacing(dp(3), 1f);
            tip.setPadding(0, dp(8), 0, dp(6));
            ph.addView(tip);
        }
        LinearLayout ar = Ui.hbox(this);
        ar.setPadding(0, dp(8), 0, 0);
        TextView add = Ui.ghost(this, "补拍现场照片");
        add.setLayoutParams(Ui.lp(0, dp(44), 1));
        // The record is saved before leaving so that typed edits survive. The reload that runs on
        // return refills the form from the database.
        add.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 跳转前先把填写中的表单落库。
                collect();
                db.update(h);
                Intent i = new Intent(NoticeActivity.this, CameraActivity.class);
                // The "shotFor" extra carries the record id for on-site photos; the fix-photo
                // button sends "fixFor" instead. Both return under REQ_CAM.
                i.putExtra("shotFor", h.id);
                startActivityForResult(i, REQ_CAM);
            }
        });
        ar.addView(add);
        ph.addView(ar);
        ph.addView(note("照片已烧录水印，并同时备份到手机相册“DCIM/示例单位”。点照片右上角 ✕ 可移除。"));

        LinearLayout fix = card("整改后照片（整改反馈）");
        HorizontalScrollView fs = new HorizontalScrollView(this);
        fs.setHorizontalScrollBarEnabled(false);
        LinearLayout fr = Ui.hbox(this);
        ArrayList<String> fl = h.fixPhotoList();
        if (fl.isEmpty()) fr.addView(Ui.text(this, "还没有整改后照片，点「整改反馈」或下面「补拍整改照片」", 12, Ui.SUB, false));
        for (String p : fl) fr.addView(thumb(p, true));
        fs.addView(fr);
        fix.addView(fs);
        TextView fadd = Ui.ghost(this, "补拍整改照片");
        LinearLayout.LayoutParams fap = new LinearLayout.LayoutParams(-1, dp(44));
        fap.topMargin = dp(8); fadd.setLayoutParams(fap);
        fadd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                collect(); db.update(h);
                Intent i = new Intent(NoticeActivity.this, CameraActivity.class);
                i.putExtra("fixFor", h.id);
                startActivityForResult(i, REQ_CAM);
            }
        });
        fix.addView(fadd);
        fix.addView(note("整改说明取「整改反馈」里填写的内容；整改人、整改完成时间都以最晚的那张整改照片水印为准；点照片右上角 ✕ 可从本单移除。"));

        TextView save = Ui.button(this, "保存修改", Ui.DARK, 0xFFFFFFFF);
        save.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
        save.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // collect() never changes status, so refreshing the chip only mirrors the state
                // already stored; status changes come from the feedback and acceptance dialogs.
                collect(); db.update(h);
                Ui.toast(NoticeActivity.this, "已保存");
                statusChip.setText(h.statusText());
                statusChip.setBackground(Ui.rounded(statusColor(), dp(20)));
            }
        });
        body.addView(save);

        LinearLayout cl = card("云端协同");
        String info = Cloud.statusText(p);
        // When no sync has run in this activity, only the status text from Cloud.statusText is
        // shown.
        cloudInfo = Ui.text(this, lastCloudMessage.length() > 0 ? lastCloudMessage + "\n" + info : info, 11.5f, Ui.MUTE, false);
        cloudInfo.setLineSpacing(dp(3), 1f);
        cloudInfo.setPadding(0, 0, 0, dp(8));
        cl.addView(cloudInfo);
        TextView up = Ui.secondary(this, "上传本单到云端");
        up.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(50)));
        up.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { syncCloud(true); }
        });
        cl.addView(up);
        TextView down = Ui.ghost(this, "从云端同步最新");
        LinearLayout.LayoutParams downLp = new LinearLayout.LayoutParams(-1, dp(44));
        downLp.topMargin = dp(8);
        down.setLayoutParams(downLp);
        down.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { syncCloud(false); }
        });
        cl.addView(down);
        cl.addView(note("「上传本单到云端」会先保存本单，再同步本机全部待上传改动与照片，并合并云端更新；"
            + "「从云端同步最新」会拉取全部云端更新（若云端更新时间更新，会覆盖本机旧版本，本机未上传改动可能被覆盖）。请先在「服务器设置」配置服务器地址。"));

        LinearLayout closing = card("整改闭环");
        closing.addView(note("流程：待整改 → 已整改待验收 → 已闭环。整改反馈可附整改后照片，验收通过后自动归档。"));
        TextView ch = Ui.secondary(this, "验收归档");
        ch.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(50)));
        ch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { checkDialog(); }
        });
        closing.addView(ch);
        // Fix details appear once the record has reached status 1 or 2. The worker line is added
        // only when fixWorker() returns a non-empty string.
        if (h.status >= 1) closing.addView(note("整改说明：" + Ui.yn(h.fixNote) + "\n整改完成时间：" + Ui.yn(h.fixDoneTime()) + "\n整改后照片：" + h.fixPhotoList().size() + " 张" + (h.fixWorker().length() > 0 ? "\n整改人：" + h.fixWorker() : "")));
        // Acceptance details are shown only for closed records, status 2.
        if (h.status == 2) closing.addView(note("验收意见：" + Ui.yn(h.checkNote) + "\n验收人：" + Ui.yn(h.checker) + "　" + Ui.yn(h.checkTime)));

        TextView del = Ui.text(this, "删除本条记录", 12, Ui.RED, false);
        del.setPadding(0, dp(14), 0, dp(10));
        del.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(NoticeActivity.this)
                    .setTitle("删除确认")
                    .setMessage("删除后本单与照片将从台账移出，确定删除？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // The row is deleted and the activity finishes at once, so nothing
                            // further reads h.
                            db.delete(h.id); finish();
                        }
                    }).show();
            }
        });
        body.addView(del);

        LinearLayout f = foot();
        LinearLayout row2 = Ui.hbox(this);
        TextView pdf = Ui.primary(this, "导出 PDF 通知单");
        // The weights 1.35 and 1 split the row after the fixed gap: the export button gets about
        // 57% of the remaining width and the feedback button about 43%.
        pdf.setLayoutParams(Ui.lp(0, dp(52), 1.35f));
        pdf.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { exportPdf(); }
        });
        row2.addView(pdf);
        View gap = new View(this);
        gap.setLayoutParams(Ui.lp(dp(10), 1));
        row2.addView(gap);
        TextView fb = Ui.secondary(this, "整改反馈");
        fb.setLayoutParams(Ui.lp(0, dp(52), 1));
        fb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { fixDialog(); }
        });
        row2.addView(fb);
        f.addView(row2);
        // fill() must run last because it writes into widgets created above; calling it earlier
        // would hit null or stale views.
        fill();
    }

    /**
     * Red for status 0, amber for 1, and green for any other value.
     */
    public int statusColor() {
        if (h.status == 0) return Ui.RED;
        if (h.status == 1) return Ui.WARN;
        return Ui.OK;
    }

    private void fill() {
        int si = 0;
        // Looks up level1 in the segment list. On an exact match si becomes that index; with no
        // match si stays 0.
        for (int i = 0; i < CameraActivity.SEGS.length; i++) if (CameraActivity.SEGS[i].equals(h.level1)) { si = i; break; }
        // Separates "no match" from a true match at index 0. A custom name such as a segment
        // outside the list selects the last entry and is placed in the custom-name field. An empty
        // level1 stays at index 0.
        if (si == 0 && h.level1.length() > 0 && !CameraActivity.SEGS[0].equals(h.level1)) {
            si = CameraActivity.SEGS.length - 1;
            etSegOther.setText(h.level1);
        }
        spSeg.setSelection(si);
        etPlace.setText(h.place);
        cat1 = h.cat1 == null ? "" : h.cat1.trim();
        cat2 = h.cat2 == null ? "" : h.cat2.trim();
        cat3 = h.cat3 == null ? "" : h.cat3.trim();
        nature = h.nature == null ? "" : h.nature.trim();
        // A record with no stored nature takes the one derived from its second-level category, so
        // older records still show a nature.
        if (nature.length() <= 0) nature = Types.nature(cat2);
        if (catField != null) {
            String cat = Types.label3(cat1, cat2, cat3);
            // With no category at all, a prompt is shown; otherwise the nature, if any, is
            // appended in full-width parentheses.
            if (cat.length() == 0) cat = "点此选择专业系统、管控对象与检查项";
            else if (nature.length() > 0) cat += "（" + nature + "）";
            catField.setText(cat);
        }
        spGrade.setSelection(Types.riskIdx(h.grade));
        etTime.setText(h.foundTime);
        etWay.setText(h.way);
        etOwner.setText(h.owner);
        etDeadline.setText(h.deadline);
        etDesc.setText(h.desc);
        etReq.setText(h.req);
        etMeasure.setText(h.measure);
    }

    /**
     * Copies every form field back into h; callers still have to call db.update to persist.
     * Status, fix and check fields are left untouched.
     */
    public void collect() {
        String seg = CameraActivity.SEGS[spSeg.getSelectedItemPosition()];
        // Choosing "其他" stores the typed custom name. If that name is blank, the literal "其他" is
        // stored, so level1 never becomes empty from this path.
        if (seg.equals("其他")) {
            String other = Ui.nz(etSegOther.getText().toString());
            h.level1 = other.length() > 0 ? other : "其他";
        } else h.level1 = seg;
        h.place = Ui.nz(etPlace.getText().toString());
        h.cat1 = cat1; h.cat2 = cat2; h.cat3 = cat3;
        h.nature = nature;
        // The acc value is derived from cat2 only when the record has none, so an existing value
        // is kept even if the category changes.
        h.acc = h.acc == null || h.acc.length() == 0 ? Types.accOf(cat2) : h.acc;
        h.grade = CameraActivity.GRADES[spGrade.getSelectedItemPosition()];
        h.foundTime = Ui.nz(etTime.getText().toString());
        h.way = Ui.nz(etWay.getText().toString());
        h.owner = Ui.nz(etOwner.getText().toString());
        h.deadline = Ui.nz(etDeadline.getText().toString());
        h.desc = Ui.nz(etDesc.getText().toString());
        h.req = Ui.nz(etReq.getText().toString());
        h.measure = Ui.nz(etMeasure.getText().toString());
    }

    public void pickDate() {
        Calendar c = Calendar.getInstance();
        String cur = Ui.nz(etDeadline.getText().toString());
        // Text of at least 10 characters is parsed by its first 10 as yyyy-MM-dd. On a parse
        // failure the calendar silently stays at today. Shorter text starts the picker p.days()
        // days from today.
        if (cur.length() >= 10) {
            try { c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(cur.substring(0, 10))); }
            catch (Exception e) {}
        } else c.add(Calendar.DAY_OF_MONTH, p.days());
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker v, int y, int m, int d) {
                // DatePicker months are zero-based, hence m + 1. Picking 26 December 2026 gives
                // y=2026, m=11, d=26 and writes "2026-12-26".
                etDeadline.setText(String.format(Locale.CHINA, "%04d-%02d-%02d", y, m + 1, d));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void pickCat() {
        // The current path is passed so the picker can start from the existing choice; its result
        // comes back under REQ_CAT with RESULT_OK.
        picking = true;
        startActivityForResult(TypePickActivity.intent(this, cat1, cat2, cat3, false), REQ_CAT);
    }

    private void applyCat(Intent data) {
        cat1 = TypePickActivity.cat1Of(data);
        cat2 = TypePickActivity.cat2Of(data);
        cat3 = TypePickActivity.cat3Of(data);
        nature = TypePickActivity.natureOf(data);
        // As in fill(), the nature falls back to the one derived from cat2 when the picker returns
        // none.
        if (nature.length() <= 0) nature = Types.nature(cat2);
        if (catField != null) {
            String cat = Types.label3(cat1, cat2, cat3);
            if (nature.length() > 0) cat += "（" + nature + "）";
            catField.setText(cat);
        }
        // A chosen second-level category sets the grade from its mapped risk. Without one, a
        // result flagged by majorOf selects the first grade; otherwise the grade is left alone.
        if (cat2.length() > 0) spGrade.setSelection(Types.riskIdx(Types.riskOf(cat2)));
        else if (TypePickActivity.majorOf(data)) spGrade.setSelection(0);
        String desc = TypePickActivity.descOf(data);
        // The suggested description and requirement are filled only into empty fields, so text
        // already typed is never overwritten.
        if (Ui.nz(etDesc.getText().toString()).length() == 0 && desc.length() > 0) etDesc.setText(desc);
        String req = TypePickActivity.reqOf(data);
        if (Ui.nz(etReq.getText().toString()).length() == 0 && req.length() > 0) etReq.setText(req);
    }

    public String templateReq() { return Types.req(cat1, cat2, cat3); }

    public String templateMeasure() { return Types.measure(); }

    /** Tap a thumbnail to show the photo enlarged in a dialog. */
    public void showPhoto(String path) {
        ImageView iv = new ImageView(this);
        // The photo is decoded at the larger size 1400 for viewing. If decoding returns null, the
        // dialog still opens, with an empty image.
        Bitmap bmp = Photos.loadScaled(path, 1400);
        if (bmp != null) iv.setImageBitmap(bmp);
        iv.setAdjustViewBounds(true);
        new AlertDialog.Builder(this)
            .setView(iv)
            .setPositiveButton("关闭", null)
            .show();
    }

    /** 方格缩略图 + 右上角 ✕：点图看大图，点 ✕ 移除。
     *  fix=true 删的是整改照片，否则删现场照片。 */
    private View thumb(final String path, final boolean fix) {
        FrameLayout f = new FrameLayout(this);
        // Fixed 88dp squares with an 8dp right margin line up in the horizontal scroller.
        // Thumbnails are decoded at the small size 240 to limit memory.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(88), dp(88));
        lp.rightMargin = dp(8);
        f.setLayoutParams(lp);
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.rounded(0xFFEDEFF2, dp(8)));
        Bitmap bmp = Photos.loadScaled(path, 240);
        if (bmp != null) iv.setImageBitmap(bmp);
        iv.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { showPhoto(path); }
        });
        f.addView(iv);
        TextView x = Ui.text(this, "✕", 9, 0xFFFFFFFF, true);
        x.setGravity(Gravity.CENTER);
        x.setBackground(Ui.rounded(0xCC14161A, dp(11)));
        // The ✕ is a 22dp circle, radius 11, pinned 3dp in from the top-right corner above the
        // image.
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.RIGHT);
        xp.topMargin = dp(3); xp.rightMargin = dp(3);
        x.setLayoutParams(xp);
        x.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { askRemove(path, fix); }
        });
        f.addView(x);
        return f;
    }

    public void askRemove(final String path, final boolean fix) {
        new AlertDialog.Builder(this)
            .setTitle("删除照片")
            .setMessage("把这张照片从本单移除？（手机相册里的备份不受影响）")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The list is parsed from the stored string, and remove(path) drops the first
                    // equal entry. It is joined back into the field it came from, saved, and the
                    // page is rebuilt.
                    ArrayList<String> list = fix ? h.fixPhotoList() : h.photoList();
                    list.remove(path);
                    if (fix) {
                        h.fixPhotos = Hazard.join(list);
                    } else h.photos = Hazard.join(list);
                    db.update(h);
                    Ui.toast(NoticeActivity.this, fix ? "已移除，整改人按剩余照片重新认定" : "已移除");
                    build();
                }
            }).show();
    }

    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_CAM) {
            // 从相机返回：db 为空时重建，再从库里刷新本单。
            if (db == null) db = new Db(this);
            // Runs for any result code, so even a cancelled camera refreshes the record from the
            // database, picking up photos saved there.
            reload();
        } else if (req == REQ_CAT && res == RESULT_OK) {
            // Category results apply only on RESULT_OK, so a cancelled picker changes nothing.
            applyCat(data);
        }
    }

    public void exportPdf() {
        new AlertDialog.Builder(this)
            .setTitle("导出 PDF 通知单")
            .setMessage("按 A4 模板排版：单位名 + 单号 + 信息表 + 三段正文 + 签发栏，"
                + "现场照片与整改照片自动排成附页。\n\n导出到手机\u201c下载 / 矿山安全\u201d目录。")
            .setNegativeButton("取消", null)
            .setPositiveButton("导出", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The form is saved first so the PDF reflects what is on screen, not the last
                    // stored version.
                    collect();
                    db.update(h);
                    byte[] bytes = NoticePdf.build(NoticeActivity.this, h, true);
                    String name = "整改通知单_" + Ui.yn(h.no) + ".pdf";
                    final Uri uri = Photos.export(NoticeActivity.this, name, "application/pdf", bytes);
                    // Photos.export returning null means the file could not be written; the share
                    // dialog is shown only after a successful export.
                    if (uri == null) {
                        Ui.toast(NoticeActivity.this, "导出失败，请检查存储权限");
                        return;
                    }
                    new AlertDialog.Builder(NoticeActivity.this)
                        .setTitle("已导出")
                        .setMessage("文件：" + name + "\n位置：" + Photos.lastLocation)
                        .setNegativeButton("关闭", null)
                        .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dd, int ww) {
                                Photos.share(NoticeActivity.this, uri, "application/pdf", "分享通知单");
                            }
                        }).show();
                }
            }).show();
    }

    public void fixDialog() {
        final EditText e = Ui.field(this, "整改情况说明");
        e.setText(h.fixNote);
        e.setMinLines(3);
        LinearLayout lay = Ui.vbox(this);
        lay.setPadding(dp(16), dp(8), dp(16), 0);
        lay.addView(e);
        new AlertDialog.Builder(this)
            .setTitle("整改反馈")
            .setView(lay)
            .setNegativeButton("取消", null)
            .setNeutralButton("附整改照片", new DialogInterface.OnClickListener() {
                // Saves the note, stamps the fix time and moves the record to status 1 before
                // opening the camera in fix mode. The return goes through REQ_CAM and reloads the
                // record.
                public void onClick(DialogInterface d, int w) {
                    h.fixNote = Ui.nz(e.getText().toString());
                    h.fixTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                    h.status = 1;
                    db.update(h);
                    Intent i = new Intent(NoticeActivity.this, CameraActivity.class);
                    i.putExtra("fixFor", h.id);
                    startActivityForResult(i, REQ_CAM);
                }
            })
            .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                // Submitting without photos does the same state change and rebuilds. Both buttons
                // overwrite fixTime with the current minute.
                public void onClick(DialogInterface d, int w) {
                    h.fixNote = Ui.nz(e.getText().toString());
                    h.fixTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                    h.status = 1;
                    db.update(h);
                    Ui.toast(NoticeActivity.this, "已提交，等待验收");
                    build();
                }
            }).show();
    }

    public void checkDialog() {
        final EditText e = Ui.field(this, "验收意见");
        e.setText("经现场复查，隐患已按要求整改，同意闭环。");
        e.setMinLines(3);
        LinearLayout lay = Ui.vbox(this);
        lay.setPadding(dp(16), dp(8), dp(16), 0);
        lay.addView(e);
        new AlertDialog.Builder(this)
            .setTitle("验收归档")
            .setView(lay)
            .setNegativeButton("退回重整", new DialogInterface.OnClickListener() {
                // Rejection returns the record to status 0 and stores the opinion behind a
                // rejection prefix. The checker and check time are left unchanged.
                public void onClick(DialogInterface d, int w) {
                    h.status = 0;
                    h.checkNote = "验收未通过，退回重新整改：" + Ui.nz(e.getText().toString());
                    db.update(h);
                    build();
                }
            })
            .setPositiveButton("通过并闭环", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Passing closes the record with status 2 and records the user from p.name()
                    // with the current time. build() then shows the acceptance block.
                    h.status = 2;
                    h.checkNote = Ui.nz(e.getText().toString());
                    h.checker = p.name();
                    h.checkTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                    db.update(h);
                    Ui.toast(NoticeActivity.this, "已闭环归档");
                    build();
                }
            }).show();
    }

    private void syncCloud(final boolean upload) {
        // Ignores taps while a sync is running. The flag is set only after the server check below
        // passes.
        if (cloudBusy) return;
        String base = Cloud.cleanBase(p.serverUrl());
        // A server address that is blank after cleaning opens the settings page instead of
        // syncing.
        if (base.length() == 0) {
            Ui.toast(this, "请先配置云服务器地址");
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        // Only uploads save the form first; a download leaves edits that were not saved in the
        // form until the record is re-read below.
        if (upload) { collect(); db.update(h); }
        cloudBusy = true;
        if (cloudInfo != null) cloudInfo.setText(upload ? "正在上传本单…" : "正在从云端同步…");
        Cloud.syncAsync(this, upload, false, new Cloud.Listener() {
            public void onProgress(String message) {
                if (cloudInfo != null) cloudInfo.setText(message);
            }

            public void onDone(Cloud.Result result) {
                // The busy flag and the message are updated before the isFinishing check, so they
                // stay correct even when the page is closing.
                cloudBusy = false;
                lastCloudMessage = (result.ok ? "✓ " : "✗ ") + result.message;
                if (isFinishing()) return;
                Ui.toast(NoticeActivity.this, result.ok ? "云端同步完成" : result.message);
                // After any sync the record is read again from the local database. If it is gone,
                // the page closes; otherwise the fresh copy replaces h and the page is rebuilt.
                Hazard latest = db.get(h.id);
                if (latest == null) {
                    Ui.toast(NoticeActivity.this, "本单已在云端删除");
                    finish();
                    return;
                }
                h = latest;
                build();
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Each return to the foreground re-reads the record and rebuilds, so changes made in other
        // screens appear; a return from the category picker keeps the form with its pick.
        if (db != null && !picking) reload();
        picking = false;
    }

    private void reload() {
        // h is null after the missing-record or fallback page, so that page stays as it is. If the
        // row has since disappeared, the current view is kept.
        if (h == null) return;
        Hazard fresh = db.get(h.id);
        if (fresh == null) return;
        h = fresh;
        build();
    }

    protected void onDestroy() {
        if (db != null) {
            // Errors while closing the database are ignored so the activity still reaches
            // super.onDestroy().
            try { db.close(); } catch (Throwable t) {}
        }
        super.onDestroy();
    }
}
