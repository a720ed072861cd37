/*
 * Common base of the app's screens: builds a page with a header (back arrow, title, subtitle and
 * one optional action), a scrolling body that the screens fill with cards, and a bottom dock for
 * the screen's main buttons. Everything is built in code from Ui's helpers.
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 页面基类：顶栏 + 可滚动卡片区 + 底部操作区。 */
class BaseAct extends Activity {
    Prefs p;
    LinearLayout body;
    private LinearLayout header, dock;
    private TextView titleView, subtitleView, actionView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        p = new Prefs(this);
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.BG);

        header = Ui.hbox(this);
        header.setBackgroundColor(Ui.CARD);
        header.setPadding(dp(8), dp(10), dp(12), dp(10));
        ImageView back = Ui.img(this, R.drawable.ic_back, Ui.INK, 22);
        back.setPadding(dp(6), dp(6), dp(6), dp(6));
        back.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        header.addView(back);
        LinearLayout texts = Ui.vbox(this);
        texts.setPadding(dp(6), 0, dp(6), 0);
        titleView = Ui.text(this, "", 18, Ui.INK, true);
        subtitleView = Ui.text(this, "", 12, Ui.MUTE, false);
        subtitleView.setPadding(0, dp(4), 0, 0);
        subtitleView.setVisibility(View.GONE);
        texts.addView(titleView);
        texts.addView(subtitleView);
        header.addView(texts, Ui.lp(0, -2, 1));
        actionView = Ui.pill(this, "", Ui.ACC_INK, Ui.ACC);
        actionView.setVisibility(View.GONE);
        header.addView(actionView);
        root.addView(header, Ui.lp(-1, -2));
        root.addView(Ui.line(this));

        ScrollView scroll = new ScrollView(this);
        body = Ui.vbox(this);
        body.setPadding(dp(14), dp(4), dp(14), dp(16));
        scroll.addView(body, new ScrollView.LayoutParams(-1, -2));
        root.addView(scroll, Ui.lp(-1, 0, 1));

        dock = Ui.vbox(this);
        dock.setBackgroundColor(Ui.CARD);
        dock.setPadding(dp(14), dp(10), dp(14), dp(12));
        dock.setVisibility(View.GONE);
        root.addView(dock, Ui.lp(-1, -2));
        setContentView(root);
    }

    int dp(int v) { return Ui.dp(this, v); }

    int dp(float v) { return Ui.dp(this, v); }

    void title(String s) {
        header.setVisibility(View.VISIBLE);
        titleView.setText(s == null ? "" : s);
    }

    void subtitle(String s) {
        subtitleView.setText(s == null ? "" : s);
        subtitleView.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** 顶栏右侧唯一的操作按钮；再次调用时替换前一个。 */
    void headerAction(String label, View.OnClickListener l) {
        actionView.setText(label);
        actionView.setOnClickListener(l);
        actionView.setVisibility(View.VISIBLE);
    }

    /** 首页自绘顶部：隐藏顶栏，内容贴边。 */
    void noHeader() {
        header.setVisibility(View.GONE);
        body.setPadding(0, 0, 0, dp(16));
    }

    LinearLayout card(String title) { return card(title, 16); }

    /** 新建一张白色圆角卡片并加到 body 末尾；title 为 null 时不显示标题。 */
    LinearLayout card(String title, int padDp) {
        LinearLayout c = Ui.vbox(this);
        c.setBackground(Ui.cardBg(this));
        c.setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp));
        if (title != null) {
            TextView t = Ui.text(this, title, 15, Ui.INK, true);
            t.setPadding(0, 0, 0, dp(10));
            c.addView(t);
        }
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
        lp.topMargin = dp(12);
        body.addView(c, lp);
        return c;
    }

    TextView note(String s) {
        TextView t = Ui.text(this, s, 12, Ui.SUB, false);
        t.setLineSpacing(dp(3), 1f);
        t.setPadding(0, dp(4), 0, dp(8));
        return t;
    }

    TextView label(String s) {
        TextView t = Ui.text(this, s, 12.5f, Ui.INK2, true);
        t.setPadding(0, dp(12), 0, dp(6));
        return t;
    }

    /** 底部固定操作区，每次调用先清空。 */
    LinearLayout foot() {
        dock.removeAllViews();
        dock.setVisibility(View.VISIBLE);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        return dock;
    }
}
