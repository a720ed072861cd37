/*
 * Shows a plain start-up page built in code, then about 60 ms later starts MainActivity from
 * launch(). If the start succeeds, the page shows the device model and Android version, and it
 * closes itself the next time it resumes. If the start throws, show() writes the stack trace and
 * device info to a log file and replaces the page with the report and a copy button. The launched
 * and failed flags pass these outcomes from launch() and show() to onResume().
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BootActivity extends Activity {
    private TextView status;
    private LinearLayout root;
    private int pad;
    /**
     * Set once by launch(), so MainActivity is started at most once for this page.
     */
    private boolean launched = false;
    /**
     * Set only by show(); it keeps onResume() from closing the page, so the error report stays on
     * screen.
     */
    private boolean failed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels, rounded to the nearest pixel; density 1.5 gives 24 + 0.5,
        // which truncates to 24.
        pad = (int) (getResources().getDisplayMetrics().density * 16 + 0.5f);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("福安 · 正在启动…");
        title.setTextSize(16);
        title.setTextColor(0xFF0F172A);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        status = new TextView(this);
        status.setText("若 5 秒后仍停在本页，请把屏幕内容截图发给开发。");
        status.setTextSize(11);
        status.setTextColor(0xFF6F7681);
        status.setPadding(0, pad / 2, 0, pad);
        root.addView(status);

        setContentView(root);

        // 稍作延后再启动主界面
        Handler handler = new Handler();
        // The delay moves launch() out of onCreate, so it runs only after onCreate returns and the
        // content view is set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launch();
            }
        }, 60L);
    }

    /** 把真正的主界面拉起来；失败也不闪退，直接把报错平铺在这一页。 */
    public void launch() {
        if (launched) return;
        // The flag is set before startActivity, so a start that throws is not tried again.
        launched = true;
        try {
            // Only failures raised by startActivity itself are caught here; MainActivity runs its
            // own lifecycle later, so a crash there does not reach this catch.
            startActivity(new Intent(this, MainActivity.class));
            status.setText("已进入主界面。若一闪就退回桌面，请把下面文字截图发给开发。\n"
                    + "机型：" + Build.MANUFACTURER + " " + Build.MODEL
                    + "\n系统：Android " + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）");
        } catch (Throwable e) {
            // Catching Throwable also turns Errors into the on-page report instead of a crash.
            show(e);
        }
    }

    /**
     * Builds one report string, saves it, then swaps the whole page for the report, a hint and a
     * copy button.
     */
    private void show(Throwable e) {
        failed = true;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Printing into a StringWriter captures the full trace, including any "Caused by" chains,
        // as text.
        e.printStackTrace(pw);
        pw.flush();
        String trace = sw.toString();
        String info = "机型：" + Build.MANUFACTURER + " " + Build.MODEL
                + "\n系统：Android " + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）\n\n" + trace;
        // The log is written before the views are built, so the report is kept even if building
        // the views fails.
        save(info);

        // Removes the start-up title and status before the error views are added.
        root.removeAllViews();
        TextView head = new TextView(this);
        head.setText("启动失败（原因见下）");
        head.setTextSize(17);
        head.setTextColor(0xFFC0392B);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(head);

        TextView tip = new TextView(this);
        tip.setText("请截图本页，或点下面按钮复制后发给我。");
        tip.setTextSize(11);
        tip.setTextColor(0xFF6F7681);
        tip.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(tip);

        final TextView detail = new TextView(this);
        detail.setText(info);
        detail.setTextSize(10);
        detail.setTextIsSelectable(true);
        detail.setTypeface(Typeface.MONOSPACE);
        ScrollView sv = new ScrollView(this);
        sv.addView(detail);
        // A height of 0 with weight 1 gives the scroll view all the leftover height, so the copy
        // button below it stays on screen.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView copy = new TextView(this);
        copy.setText("复制错误信息");
        copy.setTextSize(15);
        copy.setTypeface(Typeface.DEFAULT_BOLD);
        copy.setTextColor(Color.WHITE);
        copy.setGravity(Gravity.CENTER);
        copy.setBackgroundColor(0xFF14181D);
        copy.setPadding(0, pad, 0, pad);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any clipboard failure is swallowed, and the tap then does nothing and shows no
                // toast.
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("boot", detail.getText()));
                    Toast.makeText(BootActivity.this, "已复制", Toast.LENGTH_SHORT).show();
                } catch (Throwable ignore) {
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        copy.setLayoutParams(lp);
        root.addView(copy);
    }

    /**
     * Appends the report to log/boot.txt under the app's external files directory and ignores
     * every failure.
     */
    private void save(String info) {
        try {
            File dir = new File(getExternalFilesDir(null), "log");
            if (!dir.exists()) dir.mkdirs();
            // Append mode keeps earlier reports, and each new one starts with a timestamped "===="
            // header.
            FileWriter w = new FileWriter(new File(dir, "boot.txt"), true);
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            w.write("\n==== " + ts + " ====\n");
            w.write(info + "\n");
            w.close();
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume comes before launch() has run, so the page stays open. Returning to
        // the page after MainActivity has started, with no error, closes it.
        if (launched && !failed) {
            // 主界面已启动且未出错，关闭本页
            finish();
        }
    }
}
