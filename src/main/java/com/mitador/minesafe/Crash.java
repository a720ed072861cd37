/*
 * Records failures to text files under the app's external files directory and can replace the
 * current Activity's screen with a page that shows the stack trace. fatal turns the throwable into
 * text with trace and appends it through save before building any views, so the log entry exists
 * even if the page cannot be built. mark uses the same save path to record startup markers with
 * device details. Each write opens its file in append mode and adds a timestamped header, so
 * repeated calls build up one file per name.
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 异常记录：把异常写进 log/crash.txt，并尽力弹一个可复制的错误页。
 */
class Crash {

    /**
     * Prints the full stack trace into an in-memory writer; the flush makes sure PrintWriter's
     * buffered output reaches the StringWriter before it is read.
     */
    static String trace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** 追加写入外部 files 目录下的 log/<name>.txt，失败时静默忽略 */
    static void save(Context ctx, String name, String text) {
        // Every exception is swallowed so logging never throws into its caller, which matters
        // because fatal calls this while already handling a failure.
        try {
            File dir = new File(ctx.getExternalFilesDir(null), "log");
            if (!dir.exists()) dir.mkdirs();
            try (FileWriter fw = new FileWriter(new File(dir, name + ".txt"), true)) {
                // The timestamp is local clock time to the second, so two entries written within
                // the same second share the same header text.
                String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                fw.write("\n==== " + ts + " ====\n");
                fw.write(text);
                fw.write("\n");
            }
        } catch (Throwable ignored) { }
    }

    /** 把一条启动标记连同系统版本与机型信息追加到 log/boot.txt */
    static void mark(Context ctx, String msg) {
        // Produces one line with the release name, API level, manufacturer and model, which is
        // appended in parentheses after the message.
        String os = "Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT
                + " / " + Build.MANUFACTURER + " " + Build.MODEL;
        save(ctx, "boot", msg + "  (" + os + ")");
    }

    /** 异常落盘 + 在当前 Activity 中显示可复制的错误页面 */
    static void fatal(final Activity a, final Throwable t) {
        // The trace is saved before any view code runs, so it is on disk even if building the page
        // fails below.
        final String text = trace(t);
        save(a, "crash", text);
        try {
            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFFFFFFFF);
            int p = Ui.dp(a, 16);
            root.setPadding(p, p, p, p);

            root.addView(Ui.text(a, "启动失败（已记录）", 17, 0xFFC0392B, true));
            TextView tip = Ui.text(a,
                    "请把下面这段文字截图或复制发给开发，即可定位问题。\n"
                  + "错误日志同时保存在：Android/data/com.mitador.minesafe/files/log/", 11.5f,
                    0xFF6F7681, false);
            tip.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 10));
            root.addView(tip);

            // Declared final so the copy listener can read its text; it is selectable so the user
            // can also copy part of it by hand.
            final TextView trace = new TextView(a);
            trace.setText(text);
            trace.setTextSize(9.5f);
            trace.setTextColor(Ui.INK);
            trace.setTypeface(Typeface.MONOSPACE);
            trace.setTextIsSelectable(true);
            ScrollView sv = new ScrollView(a);
            sv.addView(trace);
            // Full width (-1), zero height and weight 1 let the scroll area take all the vertical
            // space the other views leave, so a long trace scrolls while the buttons stay in view.
            root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

            TextView copy = Ui.button(a, "复制错误信息", Ui.DARK, 0xFFFFFFFF);
            copy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ClipboardManager cm = (ClipboardManager) v.getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("crash", trace.getText()));
                        Ui.toast(v.getContext(), "已复制，粘贴发给开发即可");
                    } catch (Throwable ignored) { }
                }
            });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
            clp.topMargin = Ui.dp(a, 10);
            copy.setLayoutParams(clp);
            root.addView(copy);

            TextView close = Ui.ghost(a, "关闭");
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.finish(); }
            });
            LinearLayout.LayoutParams clp2 = new LinearLayout.LayoutParams(-1, -2);
            clp2.topMargin = Ui.dp(a, 8);
            close.setLayoutParams(clp2);
            root.addView(close);

            // Replaces whatever layout the Activity was showing.
            a.setContentView(root);
        } catch (Throwable ignored) {
            // 界面都起不来，只能靠上面的 save() 落盘
        }
    }
}
