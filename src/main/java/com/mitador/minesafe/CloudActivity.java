/*
 * Sync screen with three cards: server status, sync actions and sync rules. refresh() fills the
 * status texts from the stored sync settings and from a short-lived Db query for record counts.
 * Three buttons call Cloud.syncAsync with different push and force flags, and a fourth calls
 * Cloud.testAsync. Each of them sets busy first, which disables all four, and clears it in its
 * callback before refreshing. onResume refreshes again so changes made in SettingsActivity show
 * up.
 */
package com.mitador.minesafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 云端同步页：配置、触发、结果反馈。
 */
public class CloudActivity extends BaseAct {
    private TextView statusView;
    private TextView msgView;
    private TextView lastView;
    private TextView countView;
    private TextView btnSync, btnPull, btnForce;
    private TextView btnTest;
    /**
     * True from the start of a sync or test until its callback runs; it blocks new requests and
     * keeps the buttons disabled.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        title("云端同步");
        subtitle("上传本地改动 · 下载云端更新");
        build();
    }

    private void build() {
        // Clears whatever is already in body before the cards are added, so build() does not stack
        // duplicate cards.
        body.removeAllViews();

        // ===== 云端状态 =====
        LinearLayout sCard = card("云服务器");

        statusView = Ui.text(this, "", 13.5f, Ui.INK, true);
        statusView.setLineSpacing(dp(3), 1f);
        sCard.addView(statusView);

        lastView = Ui.text(this, "", 11.5f, Ui.MUTE, false);
        lastView.setLineSpacing(dp(3), 1f);
        lastView.setPadding(0, dp(7), 0, 0);
        sCard.addView(lastView);

        countView = Ui.text(this, "", 11.5f, 0xFF3F4B60, false);
        countView.setPadding(0, dp(7), 0, dp(8));
        sCard.addView(countView);

        btnTest = Ui.secondary(this, "测试连接");
        // -1 is MATCH_PARENT, so the button spans the card at a fixed 46 dp height.
        btnTest.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(46)));
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { test(); }
        });
        sCard.addView(btnTest);

        TextView bSet = Ui.ghost(this, "打开服务器设置");
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(-1, dp(44));
        lpS.topMargin = dp(8);
        bSet.setLayoutParams(lpS);
        bSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CloudActivity.this, SettingsActivity.class));
            }
        });
        sCard.addView(bSet);

        // ===== 同步操作 =====
        LinearLayout opCard = card("同步操作");
        opCard.addView(note("「立即同步」会先上传本机改过的单据和照片，再拉取云端更新的单据。首次同步会把本机旧记录全部上传；同步失败不会清空本地数据。\n"
                + "「仅下载云端」不上传本地改动；若云端版本更新，会用云端覆盖本机旧版本，本机未上传的改动可能被覆盖。"));

        btnSync = Ui.primary(this, "立即同步");
        btnSync.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(52)));
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // busy is checked here and again in startSync, so a second tap during a sync does
                // nothing.
                if (busy) return;
                startSync(true, false);
            }
        });
        opCard.addView(btnSync);

        LinearLayout row = Ui.hbox(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = dp(10);
        row.setLayoutParams(rp);

        btnPull = Ui.secondary(this, "仅下载云端");
        btnPull.setLayoutParams(Ui.lp(0, dp(46), 1f));
        btnPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { if (!busy) startSync(false, false); }
        });
        row.addView(btnPull);
        View gap = new View(this);
        // A fixed 10 dp spacer sits between the two buttons, which split the remaining width
        // equally through weight 1.
        gap.setLayoutParams(Ui.lp(dp(10), 1));
        row.addView(gap);
        btnForce = Ui.secondary(this, "全量重传本机");
        btnForce.setLayoutParams(Ui.lp(0, dp(46), 1f));
        btnForce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full re-upload first goes through a confirmation dialog instead of starting at
                // once.
                if (!busy) confirmForce();
            }
        });
        row.addView(btnForce);
        opCard.addView(row);

        msgView = Ui.text(this, "准备就绪", 12f, 0xFF3F4B60, false);
        msgView.setLineSpacing(dp(4), 1f);
        msgView.setPadding(0, dp(12), 0, dp(2));
        opCard.addView(msgView);

        opCard.addView(note("「全量重传本机」用于服务器数据丢失后恢复，会重新上传本机全部记录与照片；云端修改时间更新的版本仍会保留（按修改时间合并）。"));

        // ===== 说明 =====
        LinearLayout infoCard = card("同步规则");
        infoCard.addView(note("• 记录以「单号」为唯一标识；多台手机请分别设置不同的编号前缀，避免单号冲突。\n"
                + "• 同一单号按修改时间（updated）合并，新改动覆盖旧改动；删除以墓碑形式同步。\n"
                + "• 照片按内容 SHA-256 去重；只上传本地改过的记录所引用的照片，只下载本机缺失的照片。\n"
                + "• 首次同步会推送本机全部旧记录；之后只推送有改动的记录。"));

        refresh();
    }

    // ===== 刷新 =====
    private void refresh() {
        // An empty cleaned URL is treated as "server not configured" and shown in red.
        String url = Cloud.cleanBase(p.serverUrl());
        if (statusView != null) {
            if (url.length() == 0) {
                statusView.setText("尚未配置云服务器");
                statusView.setTextColor(Ui.RED);
            } else {
                statusView.setText(url);
                statusView.setTextColor(Ui.INK);
            }
        }
        if (lastView != null) {
            long t = p.lastSyncAt();
            String err = p.lastSyncError();
            String summary = p.lastSyncSummary();
            StringBuilder sb = new StringBuilder();
            // A time of 0 or less means no sync has happened yet. A last-error line is added in
            // both cases, and it turns the whole text red.
            if (t > 0) {
                sb.append("上次同步：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(t)));
                if (summary != null && summary.length() > 0) sb.append("\n").append(summary);
            } else {
                sb.append("尚未同步");
            }
            if (err != null && err.length() > 0) sb.append("\n上次失败：").append(err);
            lastView.setText(sb.toString());
            lastView.setTextColor(err != null && err.length() > 0 ? Ui.RED : Ui.MUTE);
        }
        if (countView != null) {
            // A fresh Db is opened on each refresh and closed in finally. A failure in close is
            // ignored, but an exception from count() or dirty() still leaves refresh().
            Db db = new Db(this);
            int total, dirty;
            try {
                total = db.count();
                // The pending count is the size of the list returned by dirty().
                dirty = db.dirty().size();
            } finally {
                try { db.close(); } catch (Throwable ignore) {}
            }
            String token = p.serverToken();
            // Only whether a token is set is shown, never its value.
            countView.setText("本机有效记录 " + total + " 条 · 待同步 " + dirty + " 条 · "
                    + (token != null && token.length() > 0 ? "已配置访问密钥" : "未配置访问密钥"));
        }
        // Reapplies the button state so a refresh during a running sync, such as one from
        // onResume, keeps the buttons disabled.
        setButtonsEnabled(!busy);
    }

    private void setButtonsEnabled(boolean on) {
        // Null buttons are skipped, and disabled buttons are drawn at half opacity.
        TextView[] all = new TextView[]{btnSync, btnPull, btnForce, btnTest};
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) {
                all[i].setEnabled(on);
                all[i].setAlpha(on ? 1f : 0.5f);
            }
        }
    }

    private void setBusy(boolean on) {
        busy = on;
        setButtonsEnabled(!on);
    }

    private boolean checkReady() {
        // A missing server URL shows a toast and opens SettingsActivity instead of letting the
        // request start.
        if (Cloud.cleanBase(p.serverUrl()).length() == 0) {
            Ui.toast(this, "请先配置云服务器地址");
            startActivity(new Intent(this, SettingsActivity.class));
            return false;
        }
        return true;
    }

    private void startSync(final boolean push, final boolean force) {
        // The guards run again here because the confirmation dialog's callback can fire after
        // another request has started.
        if (busy || !checkReady()) return;
        setBusy(true);
        // The first message follows the flags: force wins, then push or pull-only.
        msgView.setText(force ? "准备全量重传…" : (push ? "准备同步…" : "准备下载云端数据…"));
        // Progress messages replace msgView's text. When the sync is done, the listener clears
        // busy, shows ✓ or ✗ with the result message, refreshes the counts and toasts the outcome.
        Cloud.syncAsync(this, push, force, new Cloud.Listener() {
            @Override
            public void onProgress(String message) {
                if (msgView != null) msgView.setText(message);
            }
            @Override
            public void onDone(Cloud.Result r) {
                setBusy(false);
                if (msgView != null) {
                    msgView.setText((r.ok ? "✓ " : "✗ ") + r.message);
                }
                refresh();
                // The toast is skipped if the activity is already finishing.
                if (!isFinishing()) {
                    Ui.toast(CloudActivity.this, r.ok ? "云端同步完成" : r.message);
                }
            }
        });
    }

    /**
     * Cancel does nothing; "开始重传" starts a push with force set.
     */
    private void confirmForce() {
        if (!checkReady()) return;
        new AlertDialog.Builder(this)
                .setTitle("全量重传本机")
                .setMessage("将把本机全部记录与照片重新上传到云端。云端修改时间更新的记录不会被旧版本覆盖。\n\n用于服务器数据丢失后的恢复，确定继续？")
                .setNegativeButton("取消", null)
                .setPositiveButton("开始重传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) { startSync(true, true); }
                }).show();
    }

    /**
     * Follows the same busy pattern as startSync. The saved URL and token go to testAsync, and the
     * outcome goes to msgView and a toast.
     */
    private void test() {
        if (busy) return;
        final String url = Cloud.cleanBase(p.serverUrl());
        if (url.length() == 0) {
            Ui.toast(this, "请先填写并保存服务器地址");
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        setBusy(true);
        msgView.setText("正在测试连接…");
        Cloud.testAsync(this, url, p.serverToken(), new Cloud.Check() {
            @Override
            public void done(boolean ok, String msg) {
                setBusy(false);
                if (msgView != null) msgView.setText((ok ? "✓ " : "✗ ") + msg);
                refresh();
                if (!isFinishing()) Ui.toast(CloudActivity.this, ok ? "连接成功" : msg);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // msgView is set only by build(), so the check skips refresh() if the views have not been
        // built.
        if (msgView != null) refresh();   // 从子页返回时刷新状态
    }
}
