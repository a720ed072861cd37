/*
 * Builds a settings screen from four cards: the current user and document header, the cloud
 * server, local backup and an about note. Each field is filled from the stored preferences `p`
 * when the screen is created. Nothing is written back until the save button copies every field
 * into `p` and closes the screen. The test button checks the server using only the text currently
 * in the fields. The backup action zips the database and photos in memory and hands the bytes to
 * `Photos.export`. Restore picks a file through the system chooser, then runs
 * `BackupRestore.restore` on a background thread.
 */
package com.mitador.minesafe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SettingsActivity extends BaseAct {

    /**
     * Editors are read only by the save and test click handlers, so edits made here are lost if
     * the screen is left without saving.
     */
    private EditText fName, fNo, fPost, fUnit, fPrefix, fDays;
    private EditText fServer, fToken;
    private CheckBox fAuto;
    /**
     * Shows the outcome of the connection test: red for a rejected address or a failed check,
     * green for success.
     */
    private TextView testStatus;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        title("人员与服务器设置");

        // ---- 人员与单据信息
        LinearLayout who = card("当前使用人（可随时修改，无需账号）");
        // Each field is prefilled from the stored preference of the same meaning, so saving
        // without edits writes back the same values, trimmed.
        fName = Ui.field(this, "姓名");   fName.setText(p.name());
        fNo = Ui.field(this, "工号");     fNo.setText(p.no());
        fPost = Ui.field(this, "岗位，如：安全员 / 技术员 / 值班长"); fPost.setText(p.post());
        who.addView(label("姓名")); who.addView(fName);
        who.addView(label("工号")); who.addView(fNo);
        who.addView(label("岗位")); who.addView(fPost);

        LinearLayout unit = card("单据抬头");
        fUnit = Ui.field(this, "单位与矿山名称"); fUnit.setText(p.unit());
        fPrefix = Ui.field(this, "单据编号前缀"); fPrefix.setText(p.prefix());
        // The day count is stored as an int and shown as text; the save handler parses it back.
        fDays = Ui.field(this, "默认整改期限（天）"); fDays.setText(String.valueOf(p.days()));
        unit.addView(label("单位与矿山名称（印在每张单据顶部）")); unit.addView(fUnit);
        unit.addView(label("编号前缀（如 FS4648；多台手机请用不同前缀）")); unit.addView(fPrefix);
        unit.addView(label("默认整改期限（天）")); unit.addView(fDays);

        // ---- 云服务器
        LinearLayout cloud = card("云服务器（云端协同）");
        cloud.addView(note("填写自建云服务器地址后，单据与照片即可在多台手机之间同步。"
                + "参考服务端与部署说明见交付包中的云服务器目录；正式使用建议配置 HTTPS。"));

        cloud.addView(label("云服务器地址"));
        fServer = Ui.field(this, "例如 http://192.168.1.10:8787 或 https://fuan.example.com");
        fServer.setText(p.serverUrl());
        fServer.setSingleLine(true);
        cloud.addView(fServer);

        cloud.addView(label("访问密钥（可选，与服务器 --token 一致）"));
        fToken = Ui.field(this, "服务器未启用认证可留空");
        fToken.setText(p.serverToken());
        fToken.setSingleLine(true);
        // The password variation masks the token while it is typed.
        fToken.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cloud.addView(fToken);

        fAuto = new CheckBox(this);
        fAuto.setText("打开应用时自动同步（已配置服务器时）");
        fAuto.setTextSize(13);
        fAuto.setTextColor(Ui.INK);
        fAuto.setChecked(p.autoSync());
        fAuto.setPadding(0, dp(10), 0, 0);
        cloud.addView(fAuto);

        // ---- 测试连接（只测试，不保存；用当前框内的值）
        testStatus = Ui.text(this, "点下方按钮可使用当前填写的内容检查地址与密钥（无需先保存）。", 11.5f, Ui.MUTE, false);
        testStatus.setLineSpacing(dp(3), 1.0f);
        testStatus.setPadding(0, dp(8), 0, dp(8));
        cloud.addView(testStatus);

        final TextView testBtn = Ui.secondary(this, "测试连接（使用上方当前填写的内容）");
        testBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)));
        testBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the live field text, not the stored values, so an unsaved address can be
                // tested; the token is trimmed just as on save.
                String base = Cloud.cleanBase(fServer.getText().toString());
                String token = fToken.getText().toString().trim();
                // An empty or malformed address is reported here and no test request is made.
                if (base.length() == 0) {
                    testStatus.setText("✗ 请先填写服务器地址");
                    testStatus.setTextColor(Ui.RED);
                    return;
                }
                if (!Cloud.validBase(base)) {
                    testStatus.setText("✗ 地址格式不正确，例：http://192.168.1.10:8787");
                    testStatus.setTextColor(Ui.RED);
                    return;
                }
                testStatus.setText("正在测试 " + base + " …");
                testStatus.setTextColor(Ui.SUB);
                // The button stays disabled until the callback runs, so only one test is in flight
                // from this button at a time.
                testBtn.setEnabled(false);
                Cloud.testAsync(SettingsActivity.this, base, token, new Cloud.Check() {
                    public void done(boolean ok, String msg) {
                        testBtn.setEnabled(true);
                        testStatus.setText((ok ? "✓ " : "✗ ") + msg);
                        testStatus.setTextColor(ok ? Ui.OK : Ui.RED);
                    }
                });
            }
        });
        cloud.addView(testBtn);

        // ---- 本地数据备份（本地 ZIP 备份/恢复）
        LinearLayout bk = card("本地数据备份（建议定期做）");
        bk.addView(note("把数据库和全部照片导出为一个 ZIP 备份文件，保存到手机的“下载 / 矿山安全”目录，再自行转存到电脑。"
                + "云端同步与本地备份可同时使用；换手机/重装后可点下面按钮从该 ZIP 恢复（单号已存在的记录会跳过）。"));
        TextView bkBtn = Ui.secondary(this, "一键导出本地备份");
        bkBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        bkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { backup(); }
        });
        bk.addView(bkBtn);

        TextView rbBtn = Ui.ghost(this, "从本地备份恢复（选择 .zip）");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        lp.topMargin = dp(8);
        rbBtn.setLayoutParams(lp);
        rbBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickRestore(); }
        });
        bk.addView(rbBtn);

        // ---- 关于
        LinearLayout about = card("关于");
        about.addView(note("「福安」矿山安全隐患整改闭环管理 · 云端协同版 3.0.0\n"
                + "单据与照片保存在本机，并可同步到配置好的自建云服务器，多台手机通过云端共享单据与照片。\n"
                + "隐患类型按 9 个专业系统 + 40 个管控对象 + 32 条检查项三层维护，选到检查项自动带出描述与整改标准；"
                + "风险等级分重大/较大/一般/低四档，随管控对象自动带出，可手改；导出的整改清单可在台账里勾选记录，"
                + "并把整改前、整改后的全部照片一起嵌进表格。"));

        LinearLayout foot = foot();
        TextView save = Ui.primary(this, "保存设置");
        save.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty address is allowed and is stored as empty; only a non-empty address
                // that fails validation blocks saving.
                String url = Cloud.cleanBase(fServer.getText().toString().trim());
                if (url.length() > 0 && !Cloud.validBase(url)) {
                    Ui.toast(SettingsActivity.this, "服务器地址格式不正确，例：http://192.168.1.10:8787");
                    return;
                }
                // The old address is read before any put, so the later comparison sees the
                // previously stored value.
                String oldUrl = p.serverUrl();
                p.put("name", fName.getText().toString().trim());
                p.put("no", fNo.getText().toString().trim());
                p.put("post", fPost.getText().toString().trim());
                p.put("unit", fUnit.getText().toString().trim());
                p.put("prefix", fPrefix.getText().toString().trim());
                // Any parse failure, such as empty text, "abc" or a number beyond int range,
                // stores 14; "30" stores 30.
                try { p.putInt("days", Integer.parseInt(fDays.getText().toString().trim())); }
                catch (Exception e) { p.putInt("days", 14); }
                p.put("serverUrl", url);
                p.put("serverToken", fToken.getText().toString().trim());
                p.putBool("autoSync", fAuto.isChecked());
                // For example, switching from one server to another resets lastSyncAt to 0 and
                // blanks the summary and error. Saving the same address keeps them.
                if (!url.equals(oldUrl)) {          // 换了服务器地址，清掉旧的同步记录
                    p.putLong("lastSyncAt", 0);
                    p.put("lastSyncSummary", "");
                    p.put("lastSyncError", "");
                }
                Ui.toast(SettingsActivity.this, "已保存");
                // Closes the screen only after every value has been put.
                finish();
            }
        });
        foot.addView(save);
    }

    /** 把数据库 + 照片打包为 ZIP 并导出；在后台线程里做，结果回到界面线程提示 */
    public void backup() {
        new Thread(() -> {
            try {
                // Uses the app's database file named "mine.db"; the same name becomes the root
                // entry in the archive.
                File db = getDatabasePath("mine.db");
                File photoDir = Photos.dir(this);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole archive is built in a byte array, so its size in memory grows with the
                // database plus all photos.
                try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                    // If the database file does not exist, the archive holds only photos.
                    if (db.exists()) {                                    // 数据库文件
                        zos.putNextEntry(new ZipEntry("mine.db"));
                        try (FileInputStream fis = new FileInputStream(db)) {
                            // Copies in 8 KB chunks until read returns -1 at end of file.
                            byte[] buf = new byte[8192]; int n;
                            while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
                        }
                        zos.closeEntry();
                    }
                    // listFiles gives null when the folder is missing or unreadable, which yields
                    // an archive with no photos. Subfolders are skipped, so only top-level files
                    // are stored, each under "photo/" with its own name.
                    File[] files = photoDir.listFiles();                  // 全部照片
                    if (files != null) {
                        for (File f : files) {
                            if (f.isDirectory()) continue;
                            zos.putNextEntry(new ZipEntry("photo/" + f.getName()));
                            try (FileInputStream fis = new FileInputStream(f)) {
                                byte[] buf = new byte[8192]; int n;
                                while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
                            }
                            zos.closeEntry();
                        }
                    }
                }
                // Closing (at the end of the block above) writes the ZIP central directory;
                // taking the bytes before this would give an incomplete archive.
                byte[] zipBytes = bos.toByteArray();
                // The name carries the time to the minute in the form yyyyMMdd_HHmm.
                String fname = "矿山安全备份_" +
                        new SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(new Date()) + ".zip";
                // 通过 Photos 导出
                if (Photos.export(this, fname, "application/zip", zipBytes) == null) {
                    // A null result from export is the only failure signal checked; otherwise
                    // `Photos.lastLocation` is shown beside the name.
                    runOnUiThread(() -> Ui.toast(this, "导出失败，请检查存储权限"));
                } else {
                    String where = Photos.lastLocation;
                    runOnUiThread(() -> Ui.toast(this, "已导出：" + fname + "\n" + where));
                }
            } catch (Exception | OutOfMemoryError e) {
                // Any exception while reading files or zipping, or an archive too large for
                // memory, ends the backup with its message shown.
                runOnUiThread(() -> Ui.toast(this, "备份失败：" + e.getMessage()));
            }
        }).start();
    }

    // ---- 从本地 ZIP 恢复备份 ----
    private static final int REQ_RESTORE = 41;

    /**
     * Any file type is offered, so the chosen file is not checked to be a ZIP here. A Throwable
     * from starting the chooser is shown as a toast.
     */
    private void pickRestore() {
        try {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            startActivityForResult(Intent.createChooser(it, "选择福安本地备份（.zip）"), REQ_RESTORE);
        } catch (Throwable th) {
            Ui.toast(this, "没有可用的文件选择器");
        }
    }

    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other requests, a cancelled pick or a missing intent are ignored.
        if (req != REQ_RESTORE || res != RESULT_OK || data == null) return;
        final Uri uri = data.getData();
        if (uri == null) return;
        Ui.toast(this, "正在恢复备份，请稍候…");
        // The thread works with the application context and its own Db instance, which the finally
        // block closes even if restore throws.
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                String msg;
                Db db = new Db(app);
                try { msg = BackupRestore.restore(app, db, uri); }
                finally { try { db.close(); } catch (Throwable ignore) { } }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The result toast is skipped when the activity is already finishing by
                        // the time the restore ends.
                        if (!isFinishing()) Ui.toast(SettingsActivity.this, msg);
                    }
                });
            }
        }).start();
    }
}
