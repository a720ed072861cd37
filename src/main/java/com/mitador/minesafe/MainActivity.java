/*
 * Builds the home screen in code and turns camera results into saved records. onResume loads
 * preferences if needed, opens a fresh Db and rebuilds the screen from the hazard list. It then
 * either sends a user with no name to settings or starts a background cloud sync, which rebuilds
 * the screen again when it finishes. Three cards launch the camera, each with its own request
 * code, and onActivityResult routes the returned Intent by that code. Every rebuild clears body
 * first, so build can run any number of times without stacking views.
 */
package com.mitador.minesafe;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends BaseAct {
    /**
     * The three request codes only need to differ from each other, because onActivityResult uses
     * them to decide whether a camera result is a hazard capture, a patrol or an inspection.
     */
    private static final int REQ_CAPTURE = 43;
    private static final int REQ_PATROL = 41;
    private static final int REQ_DJ = 42;
    /**
     * Replaced on every onResume and closed in onDestroy. saveLine may also create it, because a
     * result can arrive before onResume has run.
     */
    private Db db;

    /**
     * 写入失败提示：弹窗说明原因，弹窗失败时退回 Toast。
     *
     * @param buildName 未保存的单据，如「点检单」「隐患单」
     * @param reason    失败原因，如 Db.lastError
     */
    private void buildFailed(String buildName, String reason) {
        // Showing the dialog is wrapped so that any failure falls back to a toast. The user still
        // learns the record was not saved, and the cause is not lost.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(buildName + "没有保存成功")
                    .setMessage("照片还在刚才那一页，可以返回后重拍；"
                            + "也可以直接再点一次「完成」。\n\n技术信息：" + reason)
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Throwable ignored) {
            Ui.toast(this, buildName + "没有保存成功：" + reason);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled camera page, or one that returned no Intent, produces no record and no
        // message.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_CAPTURE) {
            openNotice(data);
        } else if (req == REQ_PATROL || req == REQ_DJ) {
            saveLine(req, data);
        }
    }

    private void openNotice(Intent data) {
        // -1 is the default when the extra is absent. Any id of zero or below counts as "no
        // record" and is reported through buildFailed instead of opening an empty notice.
        long id = data.getLongExtra("id", -1);
        if (id <= 0) {
            buildFailed("隐患单", "相机页没有返回记录 id");
            return;
        }
        Intent i = new Intent(this, NoticeActivity.class);
        i.putExtra("id", id);
        startActivity(i);
    }

    private void saveLine(int req, Intent data) {
        ArrayList<String> urls = data.getStringArrayListExtra("photos");
        // A burst with no photos is dropped silently, with no empty record and no error dialog.
        // Location and description lists may be absent and are handled by the save methods.
        if (urls == null || urls.isEmpty()) return;
        ArrayList<String> locs = data.getStringArrayListExtra("locs");
        ArrayList<String> descs = data.getStringArrayListExtra("descs");
        // onActivityResult is delivered before onResume when returning to the activity. If the
        // activity was recreated, the db field can still be null here.
        if (db == null) db = new Db(this);
        if (req == REQ_DJ) saveDj(urls, locs, descs); else savePatrol(urls, locs, descs);
    }

    private void saveDj(ArrayList<String> urls, ArrayList<String> locs,
                        ArrayList<String> descs) {
        // Fields are filled in order before rebuild() runs, so rebuild sees the number, shift,
        // person and the joined photo, location and description strings. Missing location or
        // description lists become empty lists, so join always gets a list.
        Dj dj = new Dj();
        dj.no = db.nextDjNo();
        dj.shift = dj.shiftNow();
        dj.person = p.name();
        dj.personNo = p.no();
        dj.created = System.currentTimeMillis();
        dj.photos = Dj.join(urls);
        dj.locs = Dj.join(locs != null ? locs : new ArrayList<String>());
        dj.descs = Dj.join(descs != null ? descs : new ArrayList<String>());
        dj.rebuild();
        // An insert id of zero or below counts as failure. db.lastError supplies the reason text
        // for the dialog, and no detail page is opened.
        long id = db.insertDj(dj);
        if (id <= 0) { buildFailed("点检单", db.lastError); return; }
        openDetail(DjActivity.class, id);
    }

    private void savePatrol(ArrayList<String> urls, ArrayList<String> locs,
                            ArrayList<String> descs) {
        // Same sequence as saveDj, but it uses the patrol numbering, the patrol insert and the
        // patrol detail page. A change to one usually needs the same change in the other.
        Patrol patrol = new Patrol();
        patrol.no = db.nextPatrolNo();
        patrol.shift = patrol.shiftNow();
        patrol.person = p.name();
        patrol.personNo = p.no();
        patrol.created = System.currentTimeMillis();
        patrol.photos = Patrol.join(urls);
        patrol.locs = Patrol.join(locs != null ? locs : new ArrayList<String>());
        patrol.descs = Patrol.join(descs != null ? descs : new ArrayList<String>());
        patrol.rebuild();
        long id = db.insertPatrol(patrol);
        if (id <= 0) { buildFailed("巡检单", db.lastError); return; }
        openDetail(PatrolActivity.class, id);
    }

    /**
     * Hands only the row id to the detail activity, which is expected to load the record itself.
     */
    private void openDetail(Class<?> cls, long id) {
        Intent i = new Intent(this, cls);
        i.putExtra("id", id);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Prefs is created only once. A null body means there is nothing to draw into, so
            // everything after this line is skipped, including the storage prompt and the sync.
            if (p == null) p = new Prefs(this);
            if (body == null) return;

            // A new Db is opened on each resume, after the previous one is closed, before build reads
            // from it. build relies on db being set.
            if (db != null) db.close();
            db = new Db(this);
            build();

            // The askedStorage flag is written before the request, so the permission prompt
            // appears at most once even if the user dismisses it.
            if (Perms.needStorage(this) && !p.askedStorage()) {
                p.putBool("askedStorage", true);
                Perms.askStorage(this, 31);
            }
            // An empty name sends the user to settings and skips auto sync. Sync only starts once
            // a name has been filled in.
            if (p.name().length() == 0) {
                startActivity(new Intent(this, SettingsActivity.class));
            } else {
                autoSync();
            }
        } catch (Throwable t) {
            // Any exception during resume, including one thrown inside build, goes to Crash.fatal
            // rather than propagating.
            Crash.fatal(this, t);
        }
    }

    private void autoSync() {
        // Progress messages are ignored. Only the completion matters, and it redraws the screen so
        // any synced records show up in the counts and recent list.
        Cloud.autoSyncAsync(this, new Cloud.Listener() {
            public void onProgress(String msg) {}
            public void onDone(Cloud.Result result) {
                // Skips the redraw when the activity is already finishing, so no views are built
                // for a screen that is going away.
                if (isFinishing()) return;
                try { build(); } catch (Throwable t) { Crash.fatal(MainActivity.this, t); }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closing errors are swallowed so that super.onDestroy always runs.
        if (db != null) {
            try { db.close(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    private void build() {
        // removeAllViews clears the previous render first. Without it, each resume or sync
        // completion would append another copy of the hero and content.
        noHeader();
        body.removeAllViews();

        ArrayList<Hazard> all = db.list(-1, null);
        int draft = 0, submitted = 0, closed = 0;
        // Status 0 counts as draft and 1 as submitted. Every other value is counted as closed. For
        // example, statuses 0,1,2,0 give draft 2, submitted 1 and closed 1.
        for (Hazard h : all) {
            if (h.status == 0) draft++;
            else if (h.status == 1) submitted++;
            else closed++;
        }

        body.addView(hero(all.size(), draft, submitted, closed));
        body.addView(content(all, draft, submitted, closed));
    }

    /** 首页内容区：拍照卡、现场作业、台账与工具、系统、最近记录与云端状态。 */
    private View content(ArrayList<Hazard> all, int draft, int submitted, int closed) {
        LinearLayout c = Ui.vbox(this);
        c.setPadding(dp(16), dp(16), dp(16), 0);
        c.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        // Sections are added top to bottom in the order they appear on screen.
        c.addView(captureCard());

        // —— 现场作业 ——
        c.addView(sectionHead("现场作业", "每班必做", null));
        c.addView(dutyCards());

        // —— 台账与工具 ——
        c.addView(sectionHead("台账与工具", null, null));
        c.addView(ledgerGrid());

        c.addView(sectionHead("系统", null, null));
        c.addView(systemCard());

        // —— 最近 ——
        c.addView(sectionHead("最近记录", all.isEmpty() ? null : "全部", new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LedgerActivity.class));
            }
        }));
        c.addView(recentCard(all));

        TextView hint = Ui.text(this,
                "数据先存本机，可同步到自建云服务器；多台手机通过云端共享单据与照片。"
                        + "建议同时保留本地备份。", 12.5f, Ui.MUTE, false);
        hint.setLineSpacing(dp(4), 1f);
        hint.setPadding(dp(2), dp(16), dp(2), 0);
        c.addView(hint);

        // Tapping anywhere in the row opens the cloud page. The pill text comes from
        // Cloud.statusText, which reads the current preferences on each rebuild.
        LinearLayout cloudPill = Ui.hbox(this);
        cloudPill.setPadding(dp(2), dp(10), dp(2), dp(6));
        cloudPill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CloudActivity.class));
            }
        });
        cloudPill.addView(Ui.pill(this,
                Cloud.statusText(p), Ui.ACC_DEEP, Ui.ACC_SOFT), Ui.lp(-2, -2, 0));
        c.addView(cloudPill);
        return c;
    }

    /** 拍照取证卡：打开水印相机，返回后在 onActivityResult 中打开隐患单。 */
    private View captureCard() {
        LinearLayout card = Ui.hbox(this);
        card.setBackground(Ui.rounded(Ui.ACC, dp(16)));
        card.setElevation(dp(3));
        card.setMinimumHeight(dp(74));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(4);
        card.setLayoutParams(lp);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started for a result with REQ_CAPTURE. The returned id is handled in openNotice.
                startActivityForResult(new Intent(MainActivity.this, CameraActivity.class), REQ_CAPTURE);
            }
        });
        Ui.ripple(card, 0x33FFFFFF);
        Ui.press(card);

        FrameLayout box = new FrameLayout(this);
        box.setBackground(Ui.rounded(0x26FFFFFF, dp(13)));
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(46)));
        View cam = Ui.img(this, R.drawable.ic_cam, 0xFFFFFFFF, 23);
        // The icon is centred in a fixed 46dp square, independent of the icon's own size.
        box.addView(cam, new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        card.addView(box);

        LinearLayout t = Ui.vbox(this);
        // Zero width with weight 1 makes the text column take all space left between the icon box
        // and the chevron.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(13);
        t.setLayoutParams(tp);
        t.addView(Ui.text(this, "拍照取证", 18, 0xFFFFFFFF, true));
        TextView sub = Ui.text(this, "水印相机自动记录时间与地点", 12, 0xA6FFFFFF, false);
        sub.setPadding(0, dp(4), 0, 0);
        t.addView(sub);
        card.addView(t);

        card.addView(Ui.img(this, R.drawable.ic_chev, 0xFFFFFFFF, 18));
        return card;
    }

    /** 现场作业：安全巡检与日常点检两张入口卡，均打开连拍相机。 */
    private View dutyCards() {
        // Both cards open the same camera activity and are told apart only by the boolean extra
        // and the request code. The extra sets up the camera, and the code routes the result to
        // savePatrol or saveDj.
        LinearLayout r = Ui.hbox(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(dutyCard(R.drawable.ic_shield, "安全巡检",
                "沿路线连拍 · 自动成单", new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, CameraActivity.class);
                i.putExtra("patrol", true);
                startActivityForResult(i, REQ_PATROL);
            }
        }), Ui.lp(0, -2, 1));
        r.addView(gap(dp(12)));
        r.addView(dutyCard(R.drawable.ic_ledger, "日常点检",
                "按点检单逐项连拍", new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, CameraActivity.class);
                i.putExtra("dj", true);
                startActivityForResult(i, REQ_DJ);
            }
        }), Ui.lp(0, -2, 1));
        return r;
    }

    /**
     * Shared card builder for the two duty entries. The minimum height keeps both cards level even
     * when their descriptions wrap differently.
     */
    private View dutyCard(int icon, String title, String desc, View.OnClickListener go) {
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.cardBg(this));
        card.setElevation(dp(1.5f));
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setMinimumHeight(dp(120));
        card.setOnClickListener(go);
        Ui.ripple(card, 0x11000000);
        Ui.press(card);

        card.addView(Ui.iconBox(this, icon, Ui.ACC_SOFT, Ui.ACC, 40, 21));
        TextView t = Ui.text(this, title, 15.5f, Ui.INK, true);
        t.setPadding(0, dp(12), 0, 0);
        card.addView(t);
        TextView d = Ui.text(this, desc, 11f, Ui.MUTE, false);
        d.setPadding(0, dp(5), 0, 0);
        card.addView(d);
        return card;
    }

    private View ledgerGrid() {
        LinearLayout g = Ui.vbox(this);

        // Two rows of three equal tiles. tileRow inserts the gaps and weights, so a tile added or
        // removed here keeps the rest evenly sized.
        LinearLayout r1 = tileRow(
                tile(R.drawable.ic_ledger, 0xFFE7EDF4, Ui.ACC, "巡检台账", "按次归档导出", new View.OnClickListener() {
                    public void onClick(View v) { startActivity(new Intent(MainActivity.this, PatrolListActivity.class)); }
                }),
                tile(R.drawable.ic_ledger, 0xFFE7EDF4, Ui.ACC, "点检台账", "按次归档导出", new View.OnClickListener() {
                    public void onClick(View v) { startActivity(new Intent(MainActivity.this, DjListActivity.class)); }
                }),
                tile(R.drawable.ic_shield, 0xFFEDF1F6, Ui.ACC, "隐患台账", "筛选导出", new View.OnClickListener() {
                    public void onClick(View v) { startActivity(new Intent(MainActivity.this, LedgerActivity.class)); }
                }));
        g.addView(r1);

        LinearLayout r2 = tileRow(
                tile(R.drawable.ic_shield, 0xFFFBEFDD, Ui.ACC_DEEP, "隐患类别", "9 系统 40 对象", new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(TypePickActivity.intent(MainActivity.this, "", "", true));
                    }
                }),
                tile(R.drawable.ic_cloud, Ui.ACC_SOFT, Ui.ACC_DEEP, "云端同步", "上传下载", new View.OnClickListener() {
                    public void onClick(View v) { startActivity(new Intent(MainActivity.this, CloudActivity.class)); }
                }),
                tile(R.drawable.ic_save, 0xFFEDF1F6, Ui.ACC, "数据备份", "导出数据库", new View.OnClickListener() {
                    public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
                }));
        // The top margin is set only on the second row, which spaces it from the first. The first
        // row keeps default params from tileRow.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
        lp2.topMargin = dp(10);
        r2.setLayoutParams(lp2);
        g.addView(r2);
        return g;
    }

    private View systemCard() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.cardBg(this));
        c.setElevation(dp(1));
        c.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        // Both system rows open the same settings activity. The descriptions only point the user
        // to different parts of it.
        c.addView(sysRow(R.drawable.ic_server, "服务器设置",
                "云端地址 · 密钥 · 同步策略", new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
        }));
        c.addView(Ui.line(this));
        c.addView(sysRow(R.drawable.ic_set, "人员设置",
                "姓名 · 工号 · 岗位（出水印）", new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
        }));
        return c;
    }

    /**
     * The text column takes the remaining width between the icon box and the trailing chevron,
     * through zero width and weight 1.
     */
    private View sysRow(int icon, String title, String desc, View.OnClickListener go) {
        LinearLayout r = Ui.hbox(this);
        r.setMinimumHeight(dp(60));
        r.setPadding(dp(16), dp(10), dp(14), dp(10));
        r.setOnClickListener(go);
        Ui.press(r);

        r.addView(Ui.iconBox(this, icon, 0xFFF7F9FB, Ui.SUB, 34, 18));
        LinearLayout t = Ui.vbox(this);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(12);
        t.setLayoutParams(tp);
        t.addView(Ui.text(this, title, 14.5f, Ui.INK, true));
        TextView d = Ui.text(this, desc, 11.5f, Ui.MUTE, false);
        d.setPadding(0, dp(3), 0, 0);
        t.addView(d);
        r.addView(t);
        r.addView(Ui.img(this, R.drawable.ic_chev, Ui.MUTE, 16));
        return r;
    }

    private static String greeting() {
        // Picks the first upper bound the current hour is below. For example, hour 12 fails the 6
        // and 11 checks and returns the noon greeting, while hour 18 or later falls through to the
        // evening one.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 6) return "夜班注意安全";
        if (hour < 11) return "早上好";
        if (hour < 13) return "中午好";
        if (hour < 18) return "下午好";
        return "晚上好";
    }

    /** 首页顶部：单位、问候、人员与岗位、状态统计与待办提示。 */
    private View hero(int total, int draft, int submitted, int closed) {
        LinearLayout h = Ui.vbox(this);
        h.setBackground(Ui.roundedBottom(Ui.DARK, dp(22)));
        h.setPadding(dp(18), dp(18), dp(18), dp(20));
        h.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        // 顶栏：单位名称 + 累计条数
        LinearLayout top = Ui.hbox(this);
        View ent = Ui.eyebrow(this, "示例单位 · 示例作业点", 0xFF7FB3E8);
        top.addView(ent, Ui.lp(0, -2, 1));
        top.addView(Ui.pill(this, "累计 " + total + " 条", 0xFFDCE9FA, 0x1FFFFFFF));
        h.addView(top);

        // An empty name or post is replaced with placeholder text, so the line never shows a bare
        // separator.
        String name = p.name().length() > 0 ? p.name() : "未填写";
        String post = p.post().length() > 0 ? p.post() : "岗位未填";
        TextView hello = Ui.text(this, greeting() + "，", 13, 0xFFA9B7C6, false);
        hello.setPadding(0, dp(14), 0, 0);
        h.addView(hello);

        TextView who = Ui.text(this, name + " · " + post, 22, 0xFFFFFFFF, true);
        who.setPadding(0, dp(4), 0, 0);
        h.addView(who);

        // 三格状态：隐患从产生到闭环的流转
        LinearLayout stats = Ui.hbox(this);
        stats.setPadding(0, dp(18), 0, 0);
        stats.addView(stat("待整改", draft, 0xFFFCA5A5), Ui.lp(0, -2, 1));
        stats.addView(statDivider());
        stats.addView(stat("待验收", submitted, 0xFFFCD9A0), Ui.lp(0, -2, 1));
        stats.addView(statDivider());
        stats.addView(stat("已闭环", closed, 0xFF9BE3B4), Ui.lp(0, -2, 1));
        h.addView(stats);

        // 待办提示：未闭环数即待处理
        LinearLayout tip = Ui.hbox(this);
        tip.setPadding(0, dp(14), 0, 0);
        // Open means not yet closed, that is draft plus submitted. For example, 2 drafts and 1
        // submitted give 3 open items, which selects the backlog message. 0 selects the no-backlog
        // message.
        int open = draft + submitted;
        TextView t = Ui.text(this,
                open > 0 ? "还有 " + open + " 条没闭环，优先处理待整改"
                         : "当前没有积压，保持每班巡检", 12, 0xFF8FA0B3, false);
        tip.addView(t, Ui.lp(0, -2, 1));
        TextView settings = Ui.text(this, "设置 ›", 13, 0xFFCFE1F7, true);
        settings.setPadding(dp(8), 0, 0, 0);
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
        });
        tip.addView(settings);
        h.addView(tip);
        return h;
    }

    /**
     * A large number above a small label. Only the number takes the colour passed in.
     */
    private View stat(String label, int n, int color) {
        LinearLayout v = Ui.vbox(this);
        TextView num = Ui.text(this, String.valueOf(n), 27, color, true);
        v.addView(num);
        TextView l = Ui.text(this, label, 11.5f, 0xFFA9B7C6, false);
        l.setPadding(0, dp(4), 0, 0);
        v.addView(l);
        return v;
    }

    private View statDivider() {
        View d = new View(this);
        d.setBackgroundColor(0x1FFFFFFF);
        // Math.max keeps the divider at least one pixel wide, even if the converted width comes
        // out as zero.
        d.setLayoutParams(new LinearLayout.LayoutParams(Math.max(1, dp(0.8f)), dp(30)));
        Ui.margin(d, dp(6), 0, dp(6), 0);
        return d;
    }

    /**
     * Returns a header row with top and bottom margins. The action part, with its text and
     * chevron, is built only when action is non-null, and go is attached to that part only.
     */
    private View sectionHead(String title, String action, View.OnClickListener go) {
        LinearLayout h = Ui.hbox(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(20);
        lp.bottomMargin = dp(10);
        h.setLayoutParams(lp);

        TextView t = Ui.text(this, title, 14.5f, Ui.INK, true);
        h.addView(t, Ui.lp(0, -2, 1));

        if (action != null) {
            LinearLayout a = Ui.hbox(this);
            a.addView(Ui.text(this, action, 12.5f, Ui.ACC_DEEP, true));
            a.addView(Ui.img(this, R.drawable.ic_chev, Ui.ACC_DEEP, 14));
            a.setPadding(dp(8), dp(6), 0, dp(6));
            a.setOnClickListener(go);
            h.addView(a);
        }
        return h;
    }

    private LinearLayout tileRow(View... kids) {
        LinearLayout r = Ui.hbox(this);
        // A gap goes before every tile except the first, so n tiles get n-1 gaps. Each tile uses
        // zero width with weight 1, giving equal shares of the space left after the gaps.
        for (int i = 0; i < kids.length; i++) {
            if (i > 0) r.addView(gap(dp(10)));
            r.addView(kids[i], Ui.lp(0, -2, 1));
        }
        return r;
    }

    /**
     * The description is forced onto one line so tiles in a row stay the same height regardless of
     * text length.
     */
    private View tile(int icon, int soft, int color, String title, String desc, View.OnClickListener go) {
        LinearLayout t = Ui.vbox(this);
        t.setBackground(Ui.cardBg(this));
        t.setElevation(dp(1));
        t.setPadding(dp(12), dp(13), dp(12), dp(13));
        t.setMinimumHeight(dp(98));
        t.setOnClickListener(go);
        Ui.ripple(t, 0x11000000);
        Ui.press(t);
        t.addView(Ui.iconBox(this, icon, soft, color, 34, 18));
        TextView titleView = Ui.text(this, title, 13f, Ui.INK, true);
        titleView.setPadding(0, dp(11), 0, 0);
        t.addView(titleView);
        TextView descView = Ui.text(this, desc, 10.5f, Ui.MUTE, false);
        descView.setSingleLine(true);
        descView.setPadding(0, dp(3), 0, 0);
        t.addView(descView);
        return t;
    }

    private View gap(int w) {
        View s = new View(this);
        // The 1-pixel height is only a placeholder size. The spacer adds horizontal space only.
        s.setLayoutParams(Ui.lp(w, 1));
        return s;
    }

    private View recentCard(ArrayList<Hazard> all) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.cardBg(this));
        c.setElevation(dp(1));
        c.setPadding(dp(16), dp(6), dp(16), dp(6));
        c.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        // An empty list shows a placeholder that points the user to the capture card, and no rows
        // are added.
        if (all.isEmpty()) {
            c.addView(Ui.empty(this, R.drawable.ic_cam, "还没有隐患记录",
                    "点上方「拍照取证」，拍下第一张带水印的现场照片"));
            return c;
        }
        // Shows at most four rows, in the order db.list returned them, with a divider before every
        // row except the first.
        int show = Math.min(4, all.size());
        for (int i = 0; i < show; i++) {
            if (i > 0) c.addView(Ui.line(this));
            c.addView(row(all.get(i)));
        }
        return c;
    }

    /**
     * h is final so the click listener can read its id when tapped later. The row opens the same
     * notice page that a capture result opens.
     */
    private View row(final Hazard h) {
        LinearLayout r = Ui.hbox(this);
        r.setPadding(0, dp(13), 0, dp(13));
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, NoticeActivity.class);
                i.putExtra("id", h.id);
                startActivity(i);
            }
        });
        Ui.ripple(r, 0x0F000000);

        View bar = new View(this);
        // The colour of the left bar comes from the hazard's grade.
        bar.setBackground(Ui.rounded(Types.riskColor(h.grade), dp(2)));
        bar.setLayoutParams(new LinearLayout.LayoutParams(dp(3), dp(34)));
        r.addView(bar);

        LinearLayout txt = Ui.vbox(this);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(11);
        txt.setLayoutParams(tp);

        // joinNonEmpty builds the location line from area and place. An empty result falls back to
        // a placeholder instead of leaving the title blank.
        String where = Photos.joinNonEmpty(" ", h.level1, h.place);
        TextView t = Ui.text(this, where.length() > 0 ? where : "未填位置", 13.5f, Ui.INK, true);
        txt.addView(t);
        // The category and number line is kept to one line and cut off with an ellipsis at the
        // end, so long categories never push the status pill out of the row.
        TextView s = Ui.text(this, Photos.joinNonEmpty(" · ", h.cat1, h.cat2, h.no), 10.5f, Ui.MUTE, false);
        s.setPadding(0, dp(5), 0, 0);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(s);
        r.addView(txt);

        // The status pill uses the same status value that build counts, with name and colours both
        // taken from that value.
        r.addView(Ui.pill(this, Ui.statusName(h.status),
                Ui.statusColor(h.status), Ui.statusSoft(h.status)));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(dp(14), dp(14));
        cl.leftMargin = dp(6);
        r.addView(Ui.img(this, R.drawable.ic_chev, 0xFFC2C7CF, 14), cl);
        return r;
    }
}
