/*
 * Static helpers that build the app's Android views in code instead of from layout XML, backed by
 * a shared colour palette and corner-radius constants. Most widget factories start from text(),
 * add a background made by rounded() or stroked(), and then call ripple() and often press() for
 * touch feedback. ripple() wraps whatever background the view already has, so it must run after
 * setBackground. The file also converts dp to pixels, shows a short bottom message bar over an
 * Activity (falling back to Toast), normalises strings, and maps an int status to a label and
 * colours.
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 显示层：浅底 + 白色圆角卡片 + 强调色系。
 * 只负责界面皮肤和通用控件创建，不放业务、数据或接口请求。
 */
class Ui {
	// ===== 色板 =====
	static final int BG = 0xFFF2F4F7;        // 页面底色
	static final int CARD = 0xFFFFFFFF;       // 卡片白
	static final int FIELD = 0xFFF7F9FB;      // 输入框底
	static final int LINE = 0xFFE3E8EF;       // 分割线/描边
	static final int LINE2 = 0xFFD6DEE8;      // 次分割线
	static final int INK = 0xFF0F172A;        // 主文字
	static final int INK2 = 0xFF334155;       // 次文字
	static final int SUB = 0xFF3F4E60;        // 副文字
	static final int MUTE = 0xFF5C6B7E;       // 弱文字/提示
	static final int DARK = 0xFF121A23;       // 深色面
	static final int DARK2 = 0xFF1B242E;
	static final int DARK3 = 0xFF2A3541;
	static final int ACC = 0xFF1F5FA8;        // 强调色
	static final int ACC_DEEP = 0xFF17497F;   // 深强调色
	static final int ACC_SOFT = 0xFFE8F0FA;   // 强调浅底
	static final int ACC_INK = 0xFFFFFFFF;    // 强调上的字
	static final int OK = 0xFF15803D;         // 已闭环
	static final int OK_SOFT = 0xFFE5F4EA;
	static final int WARN = 0xFFB45309;       // 待验收
	static final int WARN_SOFT = 0xFFFCEFDD;
	static final int RED = 0xFFB42318;        // 待整改
	static final int RED_SOFT = 0xFFFBEAE7;

	static final int R_LG = 18, R_MD = 14, R_SM = 10, R_XL = 24;

	/**
	 * 0 maps to the first label and 1 to the second; every other value, including 2 and negatives,
	 * maps to the third, the same split that statusColor and statusSoft use.
	 */
	static String statusName(int status) { return status == 0 ? "待整改" : (status == 1 ? "待验收" : "已闭环"); }

	static int dp(Context c, float v) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 16dp
		// at density 2.75 gives 44.0 + 0.5, which becomes 44; negative inputs truncate toward zero
		// instead.
		return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	static GradientDrawable rounded(int color, int r) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(r);
		return d;
	}

	static GradientDrawable roundedBottom(int color, int r) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		// The radii come as four x/y pairs in the order top-left, top-right, bottom-right,
		// bottom-left, so the leading zeros keep the top edge square.
		d.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
		return d;
	}

	static GradientDrawable stroked(int fill, int stroke, int r, int w) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(fill);
		d.setCornerRadius(r);
		d.setStroke(w, stroke);
		return d;
	}

	static GradientDrawable cardBg(Context c) {
		// The card uses a 16dp corner radius and a 1dp LINE border, both converted to pixels here
		// because GradientDrawable takes raw pixel values.
		return stroked(CARD, LINE, dp(c, 16), dp(c, 1));
	}

	// 按钮按压微动画（轻量 scale 反馈）
	static void press(View v) {
		v.setClickable(true);
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent e) {
				// Only DOWN shrinks the view and only UP or CANCEL restores it; returning false
				// leaves the event unconsumed, so the view's own click handling still runs.
				if (e.getAction() == MotionEvent.ACTION_DOWN) view.animate().scaleX(0.975f).scaleY(0.975f).setDuration(90).start();
				else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
					view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
				return false;
			}
		});
	}

	static TextView text(Context c, String value, float sp, int color, boolean bold) {
		TextView t = new TextView(c);
		// A null value shows as empty text, and turning off font padding removes the extra space
		// above and below the glyphs so the padding set by callers is exact.
		t.setText(value == null ? "" : value);
		t.setTextSize(sp);
		t.setTextColor(color);
		if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setIncludeFontPadding(false);
		return t;
	}

	static LinearLayout vbox(Context c) {
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	static LinearLayout hbox(Context c) {
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setGravity(Gravity.CENTER_VERTICAL);
		return l;
	}

	static LinearLayout.LayoutParams lp(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}

	static LinearLayout.LayoutParams lp(int w, int h, float weight) {
		return new LinearLayout.LayoutParams(w, h, weight);
	}

	static void margin(View v, int l, int t, int r, int b) {
		ViewGroup.LayoutParams p = v.getLayoutParams();
		// Margins are applied only when the view already has margin-capable layout params; a view
		// with no params yet is left unchanged, so set lp() before calling this.
		if (p instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) p;
			m.leftMargin = l;
			m.topMargin = t;
			m.rightMargin = r;
			m.bottomMargin = b;
			v.setLayoutParams(m);
		}
	}

	// 资源图标（R.drawable），tint 着色，FIT_CENTER 居中缩放
	static ImageView img(Context c, int resId, int tint, int dp) {
		ImageView iv = new ImageView(c);
		iv.setImageResource(resId);
		// Any failure while tinting is swallowed, leaving the icon untinted.
		try { iv.setColorFilter(tint); } catch (Throwable ignored) {}
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The square size is given in dp; iconBox adds this view with its own FrameLayout params,
		// which replace these.
		iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dp), dp(c, dp)));
		return iv;
	}

	// 统一图标盒：圆角底 + 居中图标
	static FrameLayout iconBox(Context c, int resId, int bg, int tint, int boxDp, int iconDp) {
		FrameLayout box = new FrameLayout(c);
		// The box corner radius is R_SM + 1, i.e. 11dp.
		GradientDrawable d = rounded(bg, dp(c, R_SM + 1));
		box.setBackground(d);
		box.setLayoutParams(new LinearLayout.LayoutParams(dp(c, boxDp), dp(c, boxDp)));
		ImageView iv = img(c, resId, tint, iconDp);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(c, iconDp), dp(c, iconDp));
		p.gravity = Gravity.CENTER;
		box.addView(iv, p);
		return box;
	}

	static TextView eyebrow(Context c, String s, int color) {
		TextView t = text(c, s, 11, color, true);
		t.setLetterSpacing(0.12f);
		return t;
	}

	static EditText field(Context c, String hint) {
		EditText e = new EditText(c);
		e.setHint(hint);
		e.setTextSize(15.5f);
		e.setTextColor(INK);
		e.setHintTextColor(MUTE);
		e.setBackground(stroked(CARD, LINE, dp(c, R_SM + 2), dp(c, 1)));
		int p = dp(c, R_MD);
		e.setPadding(p, p, p, p);
		// setSingleLine(false) lets typed text wrap onto several lines, while the 54dp minimum
		// height keeps a single-line field at touch size.
		e.setInputType(InputType.TYPE_CLASS_TEXT);
		e.setMinHeight(dp(c, 54));
		e.setSingleLine(false);
		return e;
	}

	static TextView primary(Context c, String label) {
		TextView t = text(c, label, 16.5f, 0xFFFFFFFF, true);
		t.setGravity(Gravity.CENTER);
		t.setLetterSpacing(0.02f);
		t.setBackground(rounded(ACC, dp(c, R_MD)));
		t.setPadding(dp(c, 18), dp(c, 16), dp(c, 18), dp(c, 16));
		t.setMinHeight(dp(c, 56));
		t.setClickable(true);
		t.setElevation(dp(c, 2));
		// Runs after setBackground because ripple() wraps the current background; done earlier,
		// the rounded ACC shape would be replaced by a bare ripple.
		ripple(t, 0x33FFFFFF);
		press(t);
		return t;
	}

	static TextView secondary(Context c, String label) {
		TextView t = text(c, label, 15, INK, true);
		t.setGravity(Gravity.CENTER);
		t.setBackground(stroked(CARD, LINE, dp(c, R_MD), dp(c, 1)));
		// Vertical padding is R_SM + 4, i.e. 14dp, a little less than primary's 16dp.
		t.setPadding(dp(c, 16), dp(c, R_SM + 4), dp(c, 16), dp(c, R_SM + 4));
		t.setMinHeight(dp(c, 54));
		t.setClickable(true);
		ripple(t, 0x14000000);
		press(t);
		return t;
	}

	static TextView button(Context c, String label, int bg, int fg) {
		TextView t = text(c, label, 15.5f, fg, true);
		t.setGravity(Gravity.CENTER);
		t.setBackground(rounded(bg, dp(c, R_MD)));
		t.setPadding(dp(c, 16), dp(c, 15), dp(c, 16), dp(c, 15));
		t.setMinHeight(dp(c, 54));
		t.setClickable(true);
		ripple(t, 0x33FFFFFF);
		press(t);
		return t;
	}

	static TextView ghost(Context c, String label) {
		TextView t = text(c, label, 14, INK2, true);
		t.setGravity(Gravity.CENTER);
		t.setBackground(stroked(CARD, LINE, dp(c, R_SM + 2), dp(c, 1)));
		t.setPadding(dp(c, 14), dp(c, R_SM + 2), dp(c, 14), dp(c, R_SM + 2));
		t.setMinHeight(dp(c, 48));
		t.setClickable(true);
		ripple(t, 0x14000000);
		// Unlike primary, secondary and button, ghost buttons get a ripple but no press() scale
		// animation.
		return t;
	}

	static TextView pill(Context c, String label, int fg, int bg) {
		TextView t = text(c, label, 12, fg, true);
		t.setGravity(Gravity.CENTER);
		// A 30dp radius rounds both ends of these short labels into a capsule shape.
		t.setBackground(rounded(bg, dp(c, 30)));
		t.setPadding(dp(c, 11), dp(c, 6), dp(c, 11), dp(c, 6));
		return t;
	}

	static TextView chip(Context c, String label, boolean active) {
		// An active chip gets white bold text on a filled DARK capsule; an inactive one gets
		// regular INK2 text on an outlined white capsule.
		TextView t = text(c, label, 13.5f, active ? 0xFFFFFFFF : INK2, active);
		t.setGravity(Gravity.CENTER);
		t.setBackground(active ? rounded(DARK, dp(c, 30))
				: stroked(CARD, LINE, dp(c, 30), dp(c, 1)));
		t.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
		t.setClickable(true);
		ripple(t, 0x22000000);
		return t;
	}

	// 字符图标
	static TextView icon(Context c, String ch, float sp, int color) {
		TextView t = text(c, ch, sp, color, false);
		t.setGravity(Gravity.CENTER);
		t.setIncludeFontPadding(false);
		return t;
	}

	static void ripple(View view, int rippleColor) {
		try {
			RippleDrawable rd = new RippleDrawable(
					ColorStateList.valueOf(rippleColor), view.getBackground(), null);
			view.setBackground(rd);
		} catch (Exception ignored) {}
	}

	static View line(Context c) {
		View v = new View(c);
		v.setBackgroundColor(LINE);
		// -1 is MATCH_PARENT; the height is kept at 1px or more so the divider cannot round away
		// to zero.
		v.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(c, 0.8f))));
		return v;
	}

	// 轻提示胶囊条（底部悬浮，不打断操作）
	static void snack(Activity a, String msg) {
		try {
			// The bar is laid over the Activity's content frame; any failure here drops to the Toast
			// fallback below.
			final ViewGroup root = a.getWindow().getDecorView().findViewById(android.R.id.content);
			LinearLayout bar = hbox(a);
			bar.setBackground(rounded(0xF211151A, dp(a, R_MD + 2)));
			bar.setElevation(dp(a, 14));
			bar.setPadding(dp(a, 14), dp(a, R_SM + 3), dp(a, 16), dp(a, R_SM + 3));
			View dot = new View(a);
			dot.setBackground(rounded(ACC, dp(a, 2)));
			bar.addView(dot, new LinearLayout.LayoutParams(dp(a, 3), dp(a, 16)));
			TextView t = text(a, msg, 13.5f, FIELD, false);
			t.setLineSpacing(dp(a, 2), 1.f);
			// Zero width with weight 1 lets the message fill the space left after the accent dot
			// and wrap within it.
			LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(0, -2, 1);
			lpp.leftMargin = dp(a, 10);
			bar.addView(t, lpp);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, -2);
			p.gravity = Gravity.BOTTOM;
			p.leftMargin = dp(a, 16); p.rightMargin = dp(a, 16); p.bottomMargin = dp(a, 26);
			root.addView(bar, p);
			// The bar starts invisible and 18dp lower, then fades and slides into place over
			// 170ms.
			bar.setAlpha(0f); bar.setTranslationY(dp(a, 18));
			bar.animate().alpha(1f).translationY(0f).setDuration(170).start();
			// After 2600ms it fades and slides back down over 150ms and then removes itself; each
			// call adds its own bar at the same bottom position.
			bar.postDelayed(new Runnable() { public void run() {
				bar.animate().alpha(0f).translationY(dp(a, 18)).setDuration(150)
						.withEndAction(new Runnable() { public void run() {
							// Removal errors are ignored, for example if the bar is already gone
							// when the end action runs.
							try { root.removeView(bar); } catch (Throwable ignored) {}
						}}).start();
			}}, 2600);
		} catch (Throwable e) {
			// The fallback Toast is guarded too, so snack never throws to its caller.
			try { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
		}
	}

	static void toast(Context c, String message) {
		// Only an Activity has a content view to overlay; other contexts, such as an Application,
		// get a plain system Toast.
		if (c instanceof Activity) snack((Activity) c, message);
		else Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * nz turns null into an empty string and trims otherwise, whereas yn below shows a dash for
	 * null or blank input.
	 */
	static String nz(String v) { return v == null ? "" : v.trim(); }

	static String yn(String v) {
		return v == null || v.trim().length() == 0 ? "—" : v.trim();
	}

	static LinearLayout empty(Context c, int iconRes, String title, String hint) {
		LinearLayout wrap = vbox(c);
		wrap.setGravity(Gravity.CENTER);
		wrap.setPadding(dp(c, 10), dp(c, 34), dp(c, 10), dp(c, 34));
		// The empty-state icon is a 56dp box holding a 24dp icon, using fixed grey colours rather
		// than palette constants.
		wrap.addView(iconBox(c, iconRes, 0xFFEEF2F6, 0xFF9AA9BA, 56, 24));
		TextView t = text(c, title, 15, INK2, true);
		t.setGravity(Gravity.CENTER);
		t.setPadding(0, dp(c, 12), 0, 0);
		wrap.addView(t);
		// The hint row is added only when the hint is non-null and non-empty, so the title alone
		// is centred when there is no hint.
		if (hint != null && hint.length() > 0) {
			TextView h = text(c, hint, 12.5f, SUB, false);
			h.setGravity(Gravity.CENTER);
			h.setLineSpacing(dp(c, 3), 1.f);
			h.setPadding(dp(c, 16), dp(c, 6), dp(c, 16), 0);
			wrap.addView(h);
		}
		return wrap;
	}

	// 兼容旧调用：忽略第二个参数，用默认图标
	static LinearLayout empty(Context c, String ignored, String title, String hint) {
		// The string argument is never read; this overload always shows ic_shield.
		return empty(c, R.drawable.ic_shield, title, hint);
	}

	/**
	 * Uses the same buckets as statusName: 0 gives RED, 1 gives WARN, and any other value gives
	 * OK.
	 */
	static int statusColor(int s) { return s == 0 ? RED : (s == 1 ? WARN : OK); }
	static int statusSoft(int s) {
		return s == 0 ? RED_SOFT : (s == 1 ? WARN_SOFT : OK_SOFT);
	}
}
