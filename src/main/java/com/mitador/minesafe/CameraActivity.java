/*
 * Runs an in-app camera that takes watermarked 9:16 portrait evidence photos and hands them on in
 * one of four modes chosen from intent extras: a new hazard record, extra photos merged into an
 * existing record's rectification or on-site photo list, or a patrol/inspection burst returned to
 * the caller with a location and description per photo. onCreate sizes a 9:16 stage above a
 * measured bottom dock. The surface callbacks and onResume open the legacy Camera, and onPause,
 * surfaceDestroyed and stopCameraForGood release it. Each shutter press waits for preview frames,
 * then decodes and uprights the JPEG, falls back to the latest cached preview frame when the shot
 * is blank, crops to 9:16, stamps the current chip values and saves, adding the path to shots.
 * Finishing writes or merges the record, or returns the patrol lists, and the delivered flag
 * together with the locked Done button keeps this from running twice.
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 内置相机取证：9:16 竖画取景，带水印拍照；支持整改补拍、现场补拍和巡检/点检连拍。
 * 布局：顶层是普通 FrameLayout，水印蒙版 View 盖在预览上。
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The last entry is the free-text catch-all: code elsewhere treats index SEGS.length - 1 as
     * the slot that shows the custom name field, and curSeg swaps that label for segOther, so it
     * has to stay last.
     */
    static final String[] SEGS = {"+445 中段","+405 中段","+365 中段","+280 中段","+240 中段","+200 中段","其他"};
    /**
     * gradeIdx indexes this array; the risk chip cycles through it modulo its length, and
     * refreshChips gives distinct icons only to indexes 0 and 1.
     */
    static final String[] GRADES = Types.RISK;

    /**
     * Used by openSelf so that starting NoticeActivity reuses an existing instance and clears the
     * activities above it instead of stacking a new copy.
     */
    private static final int NAV_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    /**
     * onActivityResult ignores any result whose request code differs from this.
     */
    private static final int REQ_CAT = 61;   // 隐患类别页的请求码

    private Prefs prefs;
    private Camera camera;
    /**
     * Sized to one NV21 frame (width × height × 3 / 2) in openCamera and handed back to the camera
     * after every frame in buffered mode.
     */
    private byte[] previewBuf; // 预览回调复用的缓冲
    /**
     * Read back from the parameters after setParameters, so they hold the size the camera
     * accepted; onPreviewFrame uses them to size frame copies.
     */
    private int previewW, previewH; // 预览实际分辨率
    /**
     * A copy taken at most once every 400 ms; previewBitmap reads it when the real picture comes
     * out blank.
     */
    private byte[] lastFrame; // 最近一帧预览帧（NV21），按需转成水印底图
    private int lastFrameW, lastFrameH; // 该帧尺寸 + 取帧时刻
    private long lastFrameAt;
    private FrameLayout stage;
    private PreviewView previewView;
    private CamOverlay overlay;
    private TextView chipSeg, chipPlace, chipCat, chipGrade, chipDesc;
    private LinearLayout thumbBox;
    private LinearLayout dock;
    private TextView doneBtn;
    private TextView zoomLabel;
    private ScaleGestureDetector zoomDet;
    /**
     * Zoom ratios in hundredths (100 = 1.0×), one per camera zoom index; null when the open camera
     * has no zoom.
     */
    private List<Integer> zoomRatios;
    /**
     * zoomRatio is the requested zoom, kept between 1 and maxZoomRatio; applyZoom snaps it to the
     * nearest real step.
     */
    private float zoomRatio = 1f, maxZoomRatio = 1f;
    /**
     * Zero means stepZoom reports that zoom is not supported.
     */
    private int maxZoomIdx = 0;

    /**
     * Toggled between 0 and 1 by the flip button through 1 - camId.
     */
    private int camId;
    private boolean flash;
    /**
     * segIdx starts at the first segment; gradeIdx starts at index 2 of GRADES.
     */
    private int segIdx, gradeIdx = 2; // 默认风险等级索引
    private String segOther = "";
    private String place = "";
    private String cat1 = Types.categories[0], cat2 = "", cat3 = "", nature = "";
    private String desc = "";
    /**
     * Absolute paths of saved photos in shooting order; shotLocs and shotDescs are filled only in
     * patrol mode, one entry per shot at the same index.
     */
    private final ArrayList<String> shots = new ArrayList<>();
    private final ArrayList<String> shotLocs = new ArrayList<>();  // 巡线每张照片的地点（与 shots 同序）
    private final ArrayList<String> shotDescs = new ArrayList<>();  // 巡线每张照片的描述（与 shots 同序）
    /**
     * Cleared again after a successful save, so each blank shot sequence gets only one automatic
     * retry.
     */
    private boolean retried; // 这次是不是已经自动重拍过一次（黑屏时防死循环）
    /**
     * Set by onPreviewFrame and cleared by settlePreview and openCamera, so the shutter only fires
     * once a frame has arrived since the last restart.
     */
    private volatile boolean previewReady; // 预览帧陆续到了，说明相机真的出画面了
    /**
     * Counts 300 ms waits for the first preview frame; shoot gives up after four.
     */
    private int shootWaitTries; // 快门等预览出画面的次数，超了就放行防傻等
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Locks the shutter from takePicture until 500 ms after settlePreview, or until an error path
     * resets it.
     */
    private boolean taking;
    /**
     * Mode precedence from onCreate: patrol clears both fix and add, and fix wins over add when
     * both ids are given.
     */
    private boolean fixMode; private long fixId = -1;   // 整改补拍模式：照片并入老页整改照片
    private boolean addMode; private long addId = -1;    // 现场补拍模式：照片并入老页现场照片
    private boolean patrolMode;                          // 巡检/点检模式：一次拍多张，连同各自地点和描述交回调用方
    private boolean djMode;
    /**
     * Set after each save to the saved picture's width × height.
     */
    private String lastSize = ""; // 上一张照片的尺寸
    /**
     * Set by applyEdits when any field differed; only chooses the wording of the completion toast.
     */
    private boolean lastEdited; // 这次改过没有（给完成提示用）
    /**
     * Tells onPreviewFrame whether each frame buffer must be handed back with addCallbackBuffer.
     */
    private boolean bufferedPreview; // 预览回调是否走缓冲模式

    /**
     * Guards deliver and finishShotInner against running twice; reset when opening the notice page
     * or saving fails.
     */
    private boolean delivered;
    /**
     * Cleared in onActivityResult and again in onResume.
     */
    private boolean picking;      // 类别页开着时防重复打开
    /**
     * Set by stopCameraForGood; once true, onResume, surfaceCreated and openCamera no longer open
     * the camera.
     */
    private boolean finished;
    /**
     * Keyed by photo path; entries are dropped on long-press removal and recycled in onDestroy.
     */
    private final HashMap<String, Bitmap> thumbCache = new HashMap<>(); // 缩略图复用，不每次重新解码

    /**
     * Copies a saved record into the menu state so chips and the watermark preview start from its
     * values. Example: level1 "+405 中段" selects index 1; an unlisted "+500" selects the last slot
     * with segOther "+500"; an empty level1 leaves segIdx unchanged.
     */
    private void fillFrom(Hazard h) {
        // 中段：认得出就选中，认不出就归到「其他」
        String seg = Ui.nz(h.level1);
        int pick = -1;
        for (int i = 0; i < SEGS.length; i++) if (SEGS[i].equals(seg)) { pick = i; break; }
        if (pick >= 0) { segIdx = pick; segOther = ""; }
        else if (seg.length() > 0) { segIdx = SEGS.length - 1; segOther = seg; }
        place = Ui.nz(h.place);
        // An empty first-level category falls back to the first entry of Types.categories.
        cat1 = Ui.nz(h.cat1); if (cat1.length() <= 0) cat1 = Types.categories[0];
        cat2 = Ui.nz(h.cat2); cat3 = Ui.nz(h.cat3);
        // An empty nature is derived from cat2 instead of staying blank.
        nature = Ui.nz(h.nature); if (nature.length() <= 0) nature = Types.nature(cat2);
        gradeIdx = Types.riskIdx(Ui.nz(h.grade));
        desc = Ui.nz(h.desc);
    }

    /** 把当前菜单上填的信息同步回这张老隐患 */
    private void applyEdits(Hazard h) {
        if (h == null) return;
        // Each field is written only when it differs, and changed decides whether lastEdited
        // flips.
        boolean changed = false;
        String seg = curSeg();
        if (!seg.equals(Ui.nz(h.level1))) { h.level1 = seg; changed = true; }
        if (!place.equals(Ui.nz(h.place))) { h.place = place; changed = true; }
        // The four category fields are compared as a group; any difference rewrites all four and
        // recomputes acc from cat2.
        if (!cat1.equals(Ui.nz(h.cat1)) || !cat2.equals(Ui.nz(h.cat2))
                || !cat3.equals(Ui.nz(h.cat3)) || !nature.equals(Ui.nz(h.nature))) {
            h.cat1 = cat1; h.cat2 = cat2; h.cat3 = cat3; h.nature = nature;
            h.acc = Types.accOf(cat2);
            changed = true;
        }
        String grade = GRADES[gradeIdx];
        if (!grade.equals(Ui.nz(h.grade))) { h.grade = grade; changed = true; }
        // An empty description never clears the saved one; it only replaces it when non-empty and
        // different.
        if (desc.length() > 0 && !desc.equals(Ui.nz(h.desc))) { h.desc = desc; changed = true; }
        // Once set, lastEdited stays true for the rest of the page.
        if (changed) lastEdited = true;
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        prefs = new Prefs(this);
        // 整改补拍：拍了直接并进 fixFor 指定的隐患
        long fixFor = getIntent().getLongExtra("fixFor", -1);
        if (fixFor > 0) { fixMode = true; fixId = fixFor; }
        // 现场补拍：拍了直接并进 shotFor 指定的隐患
        long shotFor = getIntent().getLongExtra("shotFor", -1);
        // A shotFor id is honoured only when fixFor did not already select rectification mode.
        if (shotFor > 0 && !fixMode) { addMode = true; addId = shotFor; }
        djMode = getIntent().getBooleanExtra("dj", false);
        // The dj flag implies patrol mode, so inspection is a variant of the patrol burst.
        patrolMode = getIntent().getBooleanExtra("patrol", false) || djMode;
        // Patrol wins over both merge modes, which makes the modes mutually exclusive from here
        // on.
        if (patrolMode) { fixMode = false; addMode = false; }

        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels, screenH = dm.heightPixels;
        int barH = dp(24);
        // The status bar height comes from the system dimen when found; otherwise the 24dp default
        // stays, and a lookup failure is swallowed.
        try { int rid = getResources().getIdentifier("status_bar_height","dimen","android");
              if (rid > 0) barH = getResources().getDimensionPixelSize(rid); } catch (Exception e) {}
        Hazard preEdit = null;
        // Only the merge modes preload a record; a new hazard keeps the field defaults.
        Db db = new Db(this);
        if (fixMode) preEdit = db.get(fixId);
        else if (addMode) preEdit = db.get(addId);
        db.close();
        if (preEdit != null) fillFrom(preEdit);

        // 先量底部菜单要占多高：扣掉菜单和顶栏之后剩下的才是取景区
        dock = buildDock();
        int topBar = barH + dp(52);                        // 顶栏要占的高度
        // Measured at the exact screen width and at most the height left under the top bar, but
        // never less than 120dp.
        dock.measure(
                View.MeasureSpec.makeMeasureSpec(screenW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(dp(120), screenH - topBar), View.MeasureSpec.AT_MOST));
        int dockH = Math.max(dp(120), dock.getMeasuredHeight());   // 底部菜单本身高多少

        // 取景区固定成 9:16 竖画，放不下就按可用高度缩
        int availH = screenH - topBar - dockH;
        int stageW = screenW, stageH = (int)(stageW * 16f / 9f);
        if (stageH > availH) { stageH = Math.max(dp(240), availH); stageW = (int)(stageH * 9f / 16f); }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        stage = new FrameLayout(this);
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                stageW, stageH, android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL);
        // Leftover height is split evenly above and below the stage; when the stage fills availH
        // the extra margin is 0.
        rlp.topMargin = topBar + Math.max(0, (availH - stageH) / 2);   // 剩余高度里居中
        stage.setLayoutParams(rlp);

        previewView = new PreviewView(this);
        previewView.getHolder().addCallback(this);
        // Child order sets the stacking: preview at the bottom, the watermark overlay above it,
        // and the zoom pad on top so its buttons receive taps.
        stage.addView(previewView, new FrameLayout.LayoutParams(-1, -1));
        overlay = new CamOverlay(this);
        stage.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(zoomPad());   // 取景区右侧的变焦按钮
        root.addView(stage);
        // 双指变焦：在取景框上捏合缩放（点按对焦另走 doFocus）
        zoomDet = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomRatio = Math.max(1f, Math.min(maxZoomRatio, zoomRatio * d.getScaleFactor()));
                applyZoom();
                return true;
            }
        });
        // Every event goes to the scale detector first; a finger lift outside a pinch is treated
        // as a tap and sent to doFocus with view coordinates.
        previewView.setOnTouchListener((v, e) -> {
            zoomDet.onTouchEvent(e);
            if (e.getAction() == MotionEvent.ACTION_UP && !zoomDet.isInProgress()) {
                doFocus(e.getX(), e.getY());
            }
            return true;
        });

        // Added after the stage so the top bar draws over it; the dock is pinned to the bottom of
        // the root.
        root.addView(topBar(barH));
        root.addView(dock, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));

        setContentView(root);
        // Fills chip labels and the thumbnail strip once the views exist, including values
        // preloaded by fillFrom.
        refreshChips();
        refreshThumbs();
    }

    private int dp(float v) { return Ui.dp(this, v); }

    // ---------- 变焦面板（右侧 +/− + 倍数标签） ----------

    private View zoomPad() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER);
        // Both buttons step by zoom index rather than by ratio.
        TextView plus = zoomBtn("＋", v -> stepZoom(1));
        TextView minus = zoomBtn("－", v -> stepZoom(-1));
        zoomLabel = Ui.text(this, "1.0×", 10.5f, 0xFFFFFFFF, true);
        zoomLabel.setGravity(android.view.Gravity.CENTER);
        zoomLabel.setBackground(Ui.rounded(0x8C000000, dp(12)));
        zoomLabel.setPadding(dp(7), dp(4), dp(7), dp(4));
        LinearLayout.LayoutParams lblLp = new LinearLayout.LayoutParams(-2, -2);
        lblLp.topMargin = dp(6); lblLp.bottomMargin = dp(6);
        zoomLabel.setLayoutParams(lblLp);
        // Tapping the label resets the target to 1.0× and lets applyZoom snap it to the first
        // step.
        zoomLabel.setOnClickListener(v -> { zoomRatio = 1f; applyZoom(); });
        box.addView(plus, new LinearLayout.LayoutParams(dp(34), dp(34)));
        box.addView(zoomLabel);
        box.addView(minus, new LinearLayout.LayoutParams(dp(34), dp(34)));
        // Sits at the right edge, vertically centred in the stage.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        lp.rightMargin = dp(10);
        box.setLayoutParams(lp);
        return box;
    }

    private TextView zoomBtn(String t, View.OnClickListener l) {
        TextView b = Ui.text(this, t, 15, 0xFFFFFFFF, false);
        b.setGravity(android.view.Gravity.CENTER);
        b.setBackground(Ui.stroked(0x8C000000, 0x40FFFFFF, dp(17), dp(1)));
        b.setOnClickListener(l);
        return b;
    }

    /** 应用当前 zoomRatio 到相机（双指/按钮都走这里），并刷新倍数标签 */
    public void applyZoom() {
        // Before the camera and its zoom table exist this returns quietly; openCamera calls
        // applyZoom again after loading the table, so a target set earlier still reaches the
        // hardware.
        if (camera == null || zoomRatios == null || zoomRatios.isEmpty()) return;
        try {
            Camera.Parameters p = camera.getParameters();
            if (!p.isZoomSupported()) return;
            // Picks the step whose ratio is nearest the target. Example: ratios [100, 120, 150,
            // 200] and target 1.4 give distances 0.4, 0.2, 0.1, 0.6, so index 2 wins and zoomRatio
            // becomes 1.5.
            int best = 0; float bd = Float.MAX_VALUE;
            for (int i = 0; i < zoomRatios.size(); i++) {
                float r = zoomRatios.get(i) / 100f;
                float d = Math.abs(r - zoomRatio);
                if (d < bd) { bd = d; best = i; }
            }
            // The index is also clamped to the camera's reported maximum in case the ratio list is
            // longer.
            if (best > p.getMaxZoom()) best = p.getMaxZoom();
            if (best < 0) best = 0;
            // Parameters are written only when the index actually changes.
            if (p.getZoom() != best) { p.setZoom(best); camera.setParameters(p); }
            // Storing the snapped ratio keeps the label and later pinch steps based on the real
            // zoom.
            zoomRatio = zoomRatios.get(best) / 100f;
            updateZoomLabel();
        } catch (Exception e) { /* 不支持静默 */ }
    }

    /** 点 +/− 单步变焦：按档位步进（一步≈最大档位的 1/8） */
    public void stepZoom(int dir) {
        if (zoomRatios == null || zoomRatios.isEmpty() || maxZoomIdx <= 0) { Ui.toast(this, "本机不支持变焦"); return; }
        // Finds the index nearest the current ratio, using the same rule as applyZoom.
        int cur = 0; float bd = Float.MAX_VALUE;
        for (int i = 0; i < zoomRatios.size(); i++) {
            float d = Math.abs(zoomRatios.get(i) / 100f - zoomRatio);
            if (d < bd) { bd = d; cur = i; }
        }
        // A step is one eighth of the maximum index, at least 1. Example: maxZoomIdx 30 gives step
        // 3, so pressing + at index 5 moves to 8; maxZoomIdx 5 gives step 1.
        int step = Math.max(1, maxZoomIdx / 8);
        int t = Math.max(0, Math.min(maxZoomIdx, cur + dir * step));
        zoomRatio = zoomRatios.get(t) / 100f;
        applyZoom();
        // Reports reaching 1.0× whenever the result lands on index 0.
        if (t == 0) Ui.toast(this, "已是 1.0×");
    }

    private void updateZoomLabel() {
        if (zoomLabel == null) return;
        // One decimal place, e.g. 1.5 shows as "1.5×".
        zoomLabel.setText(String.format(Locale.CHINA, "%.1f×", zoomRatio));
    }

    // ---------- 顶栏（返回 / 标题 / 补光 / 翻转） ----------

    private View topBar(int barH) {
        LinearLayout bar = Ui.hbox(this);
        // Top padding includes barH so the buttons sit below the status-bar height measured in
        // onCreate.
        bar.setPadding(dp(8), barH + dp(4), dp(10), dp(4));
        bar.setLayoutParams(new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.TOP));

        TextView back = Ui.text(this, "‹", 28, 0xFFFFFFFF, false);
        back.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        back.setLayoutParams(lp);
        back.setOnClickListener(v -> finish());
        bar.addView(back);

        // Title follows the mode; patrol mode shows lineName, which distinguishes inspection from
        // patrol.
        TextView title = Ui.text(this,
                fixMode ? "整改补拍" : (patrolMode ? lineName() : (addMode ? "现场补拍" : "隐患取证")),
                15, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(4); title.setLayoutParams(tp);
        bar.addView(title);

        bar.addView(roundBtn(flash ? "☀" : "☾", v -> toggleFlash()));
        // Flipping releases before opening because openCamera returns early while a camera is
        // held; the zoom target resets since the other camera has its own zoom table.
        bar.addView(roundBtn("⟳", v -> { camId = 1 - camId; zoomRatio = 1f; releaseCamera(); openCamera(); }));
        return bar;
    }

    private TextView roundBtn(String t, View.OnClickListener l) {
        TextView b = Ui.text(this, t, 16, 0xFFFFFFFF, false);
        b.setGravity(android.view.Gravity.CENTER);
        b.setBackground(Ui.stroked(0x33000000, 0x33FFFFFF, dp(20), dp(1)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.leftMargin = dp(8);
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    // ---------- 底部面板（胶囊 chip + 缩略图 + 快门 + 完成） ----------

    private LinearLayout buildDock() {
        LinearLayout panel = Ui.vbox(this);
        panel.setBackgroundColor(0xFF0E1214);
        panel.setPadding(dp(12), dp(10), dp(12), dp(12));

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(this);
        hs.addView(row);

        // Each mode gets its own instruction line above the chips; new-hazard mode gets none.
        if (patrolMode) {
            TextView hint = Ui.text(this,
                    djMode ? "日常点检：沿点检路线边走边拍。第 1 张定点检开始时间与起点，最后 1 张定结束时间与终点；换位置前先改「中段 / 具体位置」再拍，每张照片单独记地点，并可就地「写描述」。"
                           : "安全巡检：沿路线边走边拍。第 1 张定巡检开始时间与起点，最后 1 张定结束时间与终点；换位置前先改「中段 / 具体位置」再拍，每张照片单独记地点。",
                            11, 0xFFA9B7C6, false);
            hint.setPadding(dp(2), dp(2), dp(2), dp(6));
            panel.addView(hint);
        } else if (fixMode || addMode) {
            TextView hint = Ui.text(this, fixMode
                    ? "整改补拍：照片并入本单整改后照片；下面的位置、类别可与现场核对修改"
                    : "现场补拍：照片并入本单整改前照片；下面的位置、类别可与现场核对修改",
                    11, 0xFFA9B7C6, false);
            hint.setPadding(dp(2), dp(2), dp(2), dp(6));
            panel.addView(hint);
        }
        // 中段（带「其他」手填）+ 具体位置
        row.addView(chipSeg = chip("中段", v -> safe("camseg", this::editSeg)));
        row.addView(chipPlace = chip("具体位置", v -> safe("camplace", this::editPlace)));
        // 巡线模式不用类别/风险；描述留着，就地记录本处
        if (!patrolMode) {
            row.addView(chipCat = chip("隐患类别", v -> safe("camcat", this::editCat)));
            // Each tap moves to the next risk level and wraps from the last back to index 0, then
            // redraws the chips and the watermark preview.
            row.addView(chipGrade = chip("风险", v -> safe("camgrade", () -> { gradeIdx = (gradeIdx + 1) % GRADES.length; refreshChips(); overlay.invalidate(); })));
        }
        row.addView(chipDesc = chip(patrolMode ? "写描述" : "描述", v -> safe("camdesc", this::editDesc)));
        panel.addView(hs);

        HorizontalScrollView thumbs = new HorizontalScrollView(this);
        thumbs.setHorizontalScrollBarEnabled(false);
        // The strip height matches the 58dp thumbnail cells that refreshThumbs creates.
        LinearLayout.LayoutParams thp = new LinearLayout.LayoutParams(-1, dp(58));
        thp.topMargin = dp(8); thumbs.setLayoutParams(thp);
        thumbBox = Ui.hbox(this);
        thumbs.addView(thumbBox);
        panel.addView(thumbs);

        LinearLayout bot = Ui.hbox(this);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, dp(96));
        blp.topMargin = dp(4); bot.setLayoutParams(blp);

        // Left caption states the photo count rule for the mode; it has the same weight as the
        // right side so the shutter sits centred.
        TextView left = Ui.text(this, patrolMode ? (djMode ? "点检连拍 · 张数不限" : "巡线连拍 · 张数不限")
                : ((fixMode || addMode) ? "补拍 · 至少 1 张" : "1 张起"), 11, 0xFF7A828D, false);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        bot.addView(left);

        View shutter = shutter();
        bot.addView(shutter, new LinearLayout.LayoutParams(dp(88), dp(88)));

        // 完成（右对齐）
        LinearLayout right = new LinearLayout(this);
        right.setGravity(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
        right.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        doneBtn = Ui.text(this, "完成", 14, 0xFFFFB98A, true);
        doneBtn.setGravity(android.view.Gravity.CENTER);
        doneBtn.setBackground(Ui.stroked(0x22FFB98A, 0x66FFB98A, dp(18), dp(1)));
        doneBtn.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Done runs through safe as well as finishShot's own catch.
        doneBtn.setOnClickListener(v -> safe("camdone", this::finishShot));
        right.addView(doneBtn);
        bot.addView(right);
        panel.addView(bot);
        return panel;
    }

    private View shutter() {
        FrameLayout f = new FrameLayout(this);
        View ring = new View(this);
        ring.setBackground(Ui.stroked(0x00000000, 0xFFFFFFFF, dp(44), dp(3)));
        f.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        View inner = new View(this);
        inner.setBackground(Ui.rounded(0xFFFFFFFF, dp(36)));
        f.addView(inner, new FrameLayout.LayoutParams(dp(66), dp(66), android.view.Gravity.CENTER));
        // The listener consumes every event and fires only on ACTION_UP; ACTION_CANCEL restores
        // the button's scale and alpha without taking a picture.
        f.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start();
                inner.setAlpha(0.75f);
            } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                inner.setAlpha(1f);
                if (e.getAction() == MotionEvent.ACTION_UP) shoot();
            }
            return true;
        });
        return f;
    }

    private TextView chip(String t, View.OnClickListener l) {
        TextView c = Ui.text(this, t, 11.5f, 0xFFE7EAEE, false);
        c.setBackground(Ui.stroked(0x33FFFFFF, 0x2EFFFFFF, dp(16), dp(1)));
        c.setPadding(dp(11), dp(7), dp(11), dp(7));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(8); c.setLayoutParams(lp);
        c.setOnClickListener(l);
        return c;
    }

    public void refreshChips() {
        if (chipSeg != null) chipSeg.setText("⌖ " + curSeg());
        if (chipPlace != null) chipPlace.setText("◈ " + (place.length() > 0 ? place : "填具体位置"));
        if (chipCat != null) {
            // Label priority: a chosen check item shows cat2 with "检查项"; otherwise a cat2 shows
            // with its nature when present; otherwise cat1 with a prompt to pick a control object.
            String s = cat3.length() > 0 ? ("▣ " + cat2 + " · 检查项")
                    : cat2.length() > 0 ? ("▣ " + cat2 + (nature.length() > 0 ? " · " + nature : ""))
                    : ("▣ " + cat1 + " · 选管控对象");
            chipCat.setText(s);
        }
        // Index 0 and 1 get their own icons; every other level shares the circle.
        if (chipGrade != null) chipGrade.setText((gradeIdx == 0 ? "⚑ " : gradeIdx == 1 ? "▲ " : "○ ") + GRADES[gradeIdx]);
        // Shows only whether a description exists, not its text.
        if (chipDesc != null) chipDesc.setText(desc.length() > 0 ? "✎ 已写描述" : "✎ 写描述");
    }

    public void editSeg() {
        LinearLayout box = Ui.vbox(this);
        box.setPadding(dp(20), dp(12), dp(20), dp(4));
        Spinner sp = new Spinner(this);
        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, SEGS));
        sp.setSelection(segIdx);
        box.addView(sp);
        EditText other = Ui.field(this, "选中段为「其他」时，填写中段名");
        other.setText(segOther);
        // The free-text field is visible only while the catch-all last entry is selected; the
        // listener below toggles it live as the spinner changes.
        other.setVisibility(segIdx == SEGS.length - 1 ? View.VISIBLE : View.GONE);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                other.setVisibility(pos == SEGS.length - 1 ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(10);
        other.setLayoutParams(lp); box.addView(other);
        new AlertDialog.Builder(this).setTitle("选择中段").setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> {
                    // segOther is stored even when another segment is picked; curSeg only reads it
                    // for the catch-all slot.
                    segIdx = sp.getSelectedItemPosition();
                    segOther = Ui.nz(other.getText().toString());
                    // The overlay is invalidated so the watermark preview shows the new segment at
                    // once.
                    refreshChips(); overlay.invalidate();
                }).show();
    }

    public void editPlace() {
        LinearLayout box = Ui.vbox(this);
        box.setPadding(dp(20), dp(12), dp(20), dp(4));
        EditText et = Ui.field(this, "如：3#溜井口右侧 5m / 400 分段 2 号采场");
        et.setText(place); box.addView(et);
        new AlertDialog.Builder(this).setTitle("具体位置").setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> {
                    // Confirming with an empty field clears the place, and the chip then asks for
                    // it again.
                    place = Ui.nz(et.getText().toString());
                    refreshChips(); overlay.invalidate();
                }).show();
    }

    /** 包一层：点按钮有问题照样记进日志、给可读提示，不闪退 */
    private void safe(String where, Runnable r) {
        // Catches Throwable, so errors as well as exceptions are saved to the crash log under the
        // given tag and shown in a toast.
        try { r.run(); }
        catch (Throwable t) { Crash.save(this, where, Log.getStackTraceString(t)); Ui.toast(this, "操作失败，已记录：" + t); }
    }

    public void editCat() {
        // Blocks a second launch while the category page is open; the flag is cleared on result
        // and in onResume.
        if (picking) return;
        picking = true;
        // The current three category levels go into the launch intent.
        startActivityForResult(TypePickActivity.intent(this, cat1, cat2, cat3, false), REQ_CAT);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results from other request codes, such as the permission flows, are left alone.
        if (req != REQ_CAT) return;
        // Cleared before handling, so even a cancelled or failing pick allows the next tap.
        picking = false;
        // A cancelled pick leaves all category fields unchanged.
        if (res == RESULT_OK) {
            try { applyPicked(data); }
            catch (Throwable t) {
                Crash.save(this, "camresult", Log.getStackTraceString(t));
                Ui.toast(this, "类别没带回来：" + t);
            }
        }
    }

    /** 把类别页选好的填进水印 */
    private void applyPicked(Intent d) {
        cat1 = TypePickActivity.cat1Of(d);
        cat2 = TypePickActivity.cat2Of(d);
        cat3 = TypePickActivity.cat3Of(d);
        nature = TypePickActivity.natureOf(d);
        // An empty nature returned by the picker is derived from cat2, as in fillFrom.
        if (nature.length() <= 0) nature = Types.nature(cat2);
        // Picking a cat2 overrides any risk chosen on the chip with the risk linked to that cat2;
        // with no cat2, a major category forces index 0, and otherwise the risk stays as it was.
        if (cat2.length() > 0) gradeIdx = Types.riskIdx(Types.riskOf(cat2));
        else if (TypePickActivity.majorOf(d)) gradeIdx = 0; // 选了重大类别，风险先标第一档
        String pickDesc = TypePickActivity.descOf(d);
        // The picker's description only fills an empty description, so text the user typed is
        // kept.
        if (desc.length() == 0 && pickDesc.length() > 0) desc = pickDesc;   // 不盖掉已写的描述
        refreshChips(); overlay.invalidate();   // 水印当场刷新
    }

    public void editDesc() {
        LinearLayout box = Ui.vbox(this);
        box.setPadding(dp(20), dp(12), dp(20), dp(4));
        // In patrol mode the description is copied per shot at shooting time, so an edit only
        // affects photos taken afterwards, as the dialog title says.
        EditText et = Ui.field(this, patrolMode ? "写清这一处看到的情况，如：3# 溜井口格筛缺一根，已临时拉警戒" : "一句话说清问题，如：3# 溜井口未设防护栏");
        et.setText(desc); et.setMinLines(2); et.setGravity(android.view.Gravity.TOP);
        box.addView(et);
        new AlertDialog.Builder(this).setTitle(patrolMode ? (djMode ? "点检描述（只作用于接下来拍的照片）" : "巡检描述（只作用于接下来拍的照片）") : "隐患描述").setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> { desc = Ui.nz(et.getText().toString()); refreshChips(); })
                .show();
    }

    /**
     * Example: with segIdx on the last slot and segOther empty, the label becomes "其他中段"; with
     * segOther "+500" it is "+500".
     */
    public String curSeg() { String s = SEGS[segIdx]; if (s.equals("其他")) s = segOther.length() > 0 ? segOther : "其他中段"; return s; }
    /**
     * Joins cat1 and cat2 with " / ", using Photos.joinNonEmpty.
     */
    public String curCat() { return Photos.joinNonEmpty(" / ", cat1, cat2); }

    public void refreshThumbs() {
        // The strip is rebuilt from shots on every call; the cache keeps this from decoding each
        // image again.
        thumbBox.removeAllViews();
        for (int i = 0; i < shots.size(); i++) {
            final String path = shots.get(i);
            FrameLayout cell = new FrameLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(58));
            lp.rightMargin = dp(8); cell.setLayoutParams(lp);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.rounded(0xFF1B2027, dp(8)));
            Bitmap bm = thumbCache.get(path);
            // Images load scaled with limit 160 and are cached only when loading succeeds, so a
            // failed load is tried again on the next refresh.
            if (bm == null) { bm = Photos.loadScaled(path, 160); if (bm != null) thumbCache.put(path, bm); }
            if (bm != null) iv.setImageBitmap(bm);
            cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            // 长按移除这张：只从本页这堆里去掉，已保存的文件不删
            iv.setOnLongClickListener(v -> {
                int at = shots.indexOf(path);
                shots.remove(path);
                thumbCache.remove(path);
                if (at >= 0 && at < shotLocs.size()) shotLocs.remove(at);   // 同序地点一起去掉
                if (at >= 0 && at < shotDescs.size()) shotDescs.remove(at);  // 描述也同步去掉
                refreshThumbs();
                Ui.toast(this, "已移除这张照片");
                return true;
            });
            thumbBox.addView(cell);
        }
        // A trailing cell drawn after the thumbnails.
        TextView add = Ui.text(this, "+", 16, 0xFF7A828D, false);
        add.setGravity(android.view.Gravity.CENTER);
        add.setBackground(Ui.stroked(0x00000000, 0xFF2E353D, dp(8), dp(1)));
        add.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(58)));
        thumbBox.addView(add);
        // Done shows the photo count and is dimmed while no photo exists.
        if (doneBtn != null) {
            doneBtn.setText(shots.isEmpty() ? "完成" : "完成 " + shots.size());
            doneBtn.setAlpha(shots.isEmpty() ? 0.5f : 1f);
        }
    }

    // ---------- 功能 ----------

    public void toggleFlash() {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            // A null list of flash modes means the camera has no flash control.
            if (modes == null) { Ui.toast(this, "本机不支持补光"); return; }
            // The state flips first; turning on requires torch support, and any other case sets
            // OFF and forces flash false. If neither mode is listed, flash flips but the
            // parameters keep their flash mode.
            flash = !flash;
            if (flash && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) { p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); flash = false; }
            camera.setParameters(p);
            Ui.toast(this, flash ? "补光已开" : "补光已关");
        } catch (Exception e) { /* 不支持就静默 */ }
    }

    public void doFocus(float x, float y) {
        // The focus ring is drawn even when no camera is open or focus areas are unsupported.
        overlay.focus(x, y);
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            if (p.getMaxNumFocusAreas() <= 0) return;
            // Maps view coordinates to the camera's -1000..1000 area space. Example: x = 810 on a
            // 1080-wide overlay gives 810 / 1080 × 2000 − 1000 = 500.
            int w = overlay.getWidth(), h = overlay.getHeight();
            // The tap is then turned back by the display orientation (and the front lens's mirror)
            // into the sensor's own coordinates, where focus areas are given.
            float[] pt = { x / Math.max(1, w) * 2000 - 1000, y / Math.max(1, h) * 2000 - 1000 };
            Matrix toView = new Matrix(), toSensor = new Matrix();
            toView.setScale(Cam.isFront(camId) ? -1 : 1, 1);
            toView.postRotate(Cam.preview(this, camId));
            toView.invert(toSensor);
            toSensor.mapPoints(pt);
            int fx = Math.round(pt[0]);
            int fy = Math.round(pt[1]);
            fx = Math.max(-1000, Math.min(1000, fx));
            fy = Math.max(-1000, Math.min(1000, fy));
            // A 300-unit square centred on the tap, with weight 1000.
            Rect r = new Rect(fx - 150, fy - 150, fx + 150, fy + 150);
            List<Camera.Area> areas = new ArrayList<>();
            areas.add(new Camera.Area(r, 1000));
            p.setFocusAreas(areas);
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(p);
            // After the one-shot focus completes, continuous-picture focus is restored when
            // supported, whatever the result.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override public void onAutoFocus(boolean s, Camera cam) {
                    try {
                        Camera.Parameters pp = cam.getParameters();
                        if (pp.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                            pp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        cam.setParameters(pp);
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    public void shoot() {
        // A second press while a picture is in flight is ignored silently; only a missing camera
        // gets a message.
        if (camera == null || taking) {
            if (camera == null) Ui.toast(this, "相机还没准备好");
            return;
        }
        // 预览帧一张都没到就先等一等（最多 4 次），而不是硬拍
        if (!previewReady) {
            // Re-posts itself every 300 ms up to four times, about 1.2 s of waiting; the fifth
            // call gives up, resets the counter and tells the user to re-enter.
            if (shootWaitTries < 4) {
                shootWaitTries++;
                ui.postDelayed(() -> shoot(), 300);
                return;
            }
            shootWaitTries = 0;
            Ui.toast(this, "相机还没出画面：请退回工作台重新进相机，或重启手机后再试");
            return;
        }
        shootWaitTries = 0;
        // taking is set before takePicture so repeated taps cannot start a second capture.
        taking = true;
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        try { camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override public void onPictureTaken(byte[] data, Camera cam) {
              try {
                // 回调里无论成败都要复位 taking，否则快门一直锁着
                try {
                // decode also uprights the image, and a null result covers both unreadable data
                // and decoding errors.
                Bitmap shot = decode(data);
                if (shot == null) {
                    ui.post(() -> Ui.toast(CameraActivity.this, "拍照失败，请重试"));
                    // On decode failure the shutter unlocks at once and the preview restarts
                    // without the 500 ms delay of settlePreview.
                    ui.post(() -> { taking = false; previewReady = false; try { camera.startPreview(); } catch (Exception e2) {} });
                    return;
                }
                // 原图若不是画面（黑屏）：宁可用预览画面兜底，也别留一张黑图
                boolean degen = isDegenerate(shot, data == null ? 0 : data.length);
                if (degen) {
                    // First fallback: the most recent cached preview frame, used only if it is not
                    // itself blank.
                    Bitmap fb = previewBitmap();
                    if (fb != null && !isDegenerate(fb, 0)) {
                        shot.recycle(); shot = fb;
                        ui.post(() -> Ui.toast(CameraActivity.this, "原图没出画面，这张用预览画面存（略糊，建议再补拍）"));
                    } else {
                        shot.recycle();
                        // Second fallback: one automatic retake, restarting the preview and
                        // shooting again after 900 ms; since previewReady is cleared, that shot
                        // also waits for a fresh frame.
                        if (!retried) {
                            retried = true;
                            ui.post(() -> {
                                Ui.toast(CameraActivity.this, "这张没拍到画面，已自动重拍");
                                taking = false; previewReady = false;  // 重拍也等预览帧，不硬拍
                                try { camera.stopPreview(); } catch (Throwable e2) {}
                                try { camera.startPreview(); } catch (Throwable e2) {}
                                ui.postDelayed(() -> shoot(), 900);
                            });
                            return;
                        }
                        // A second blank in a row saves nothing; the preview is settled so the
                        // user can press again.
                        ui.post(() -> { Ui.toast(CameraActivity.this, "相机没出画面，这张没有保存：请退回工作台重新进相机"); settlePreview(); });
                        return;
                    }
                }
                // Cropping happens after the blank check, so the saved image always goes through
                // toPortrait916.
                Bitmap photo = toPortrait916(shot);
                final String sizeStr = photo.getWidth() + "×" + photo.getHeight();
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                // Location and description are captured now, so chip edits made after this press
                // do not change this photo's patrol entry.
                final String shotLoc = Photos.joinNonEmpty(" ", curSeg(), place);   // 本次采集点
                final String shotDesc = desc;                                        // 本次描述
                // Watermark lines come from the current state at the moment of saving; the last
                // argument is a heading chosen by mode.
                Bitmap marked = Photos.watermark(CameraActivity.this, photo,
                        prefs.unit(),
                        curSeg(), place,
                        curCat(), GRADES[gradeIdx], prefs.name(), prefs.no(), prefs.post(), stamp,
                        patrolMode ? lineName() : (fixMode ? "隐患整改" : (addMode ? "隐患补拍" : "隐患取证")));
                // The save tag separates patrol photos (XJ) from hazard photos (HZ).
                final String saveTag = patrolMode ? "XJ" : "HZ";
                File f = Photos.save(CameraActivity.this, marked, saveTag, 100);
                // The watermarked bitmap is recycled only when it is a new object, since photo is
                // recycled separately below.
                if (marked != photo) marked.recycle();
                Photos.saveWho(f, prefs.name(), prefs.no());   // 记下拍摄人
                // The untouched JPEG bytes are saved separately with the ORIG tag alongside the
                // watermarked file.
                if (data != null && data.length > 0) Photos.saveBytes(CameraActivity.this, data, "ORIG");   // 另存无水印原图
                photo.recycle();
                // When saving returned no file, nothing is added to shots, but the preview is
                // still settled below.
                if (f != null) {
                    Photos.saveGallery(CameraActivity.this, f, f.getName());
                    final String abs = f.getAbsolutePath();
                    // List updates run through the ui handler, and each patrol shot appends its
                    // location and description at the same time as its path.
                    ui.post(() -> {
                        shots.add(abs);
                        if (patrolMode) {
                            shotLocs.add(shotLoc);   // 地点跟着这张照片走
                            shotDescs.add(shotDesc);  // 描述也跟着这张照片走
                            Ui.toast(CameraActivity.this, "已拍第 " + shots.size() + " 张 · " + shotLoc);
                        } else {
                            Ui.toast(CameraActivity.this, "已拍摄 " + sizeStr + " 原图");
                        }
                        // A successful save re-arms the single automatic retake.
                        retried = false;
                        lastSize = sizeStr; refreshThumbs();
                    });
                }
                // 恢复预览，稍后放行快门
                ui.post(() -> settlePreview());
                } catch (Exception e) {
                    // Exceptions during decode, watermark or save still end in settlePreview so
                    // the shutter does not stay locked.
                    ui.post(() -> Ui.toast(CameraActivity.this, "保存失败：" + e.getMessage()));
                    // 无论成败再恢复一次预览，防止异常让预览和快门永远不回来
                    ui.post(() -> settlePreview());
                }
              } catch (Throwable fatal) {
                // 再兜一层：连上面都没接住的，也得复位快门，别永久锁死
                Crash.save(CameraActivity.this, "camshot", Log.getStackTraceString(fatal));
                // Last-resort path: the shutter unlocks immediately and the preview restarts.
                ui.post(() -> { taking = false; if (camera != null) try { camera.startPreview(); } catch (Throwable e2) {} });
              }
            } }); }
        catch (Throwable t) {
            // takePicture itself threw, so no callback will arrive; the lock is released here.
            taking = false;
            Crash.save(this, "camshot", Log.getStackTraceString(t));
            Ui.toast(this, "拍照失败：" + t.getMessage());
        }
    }

    /** 重新开预览，500ms 后放行快门 */
    private void settlePreview() {
        // Cleared so the next shutter press waits for a frame delivered after this restart.
        previewReady = false;   // 这次出画面后的第一帧才算数
        try { if (camera != null) camera.startPreview(); } catch (Exception e2) {}
        // Keeps the shutter locked 500 ms after restarting the preview.
        ui.postDelayed(() -> taking = false, 500);
    }

    // ---- 预览帧流：拿到就留一份最新预览帧，当黑帧兜底底图 ----
    // 只留尺寸+数据，不在这里转图：缓冲模式下必须尽快 addCallbackBuffer 还回去。
    private void onPreviewFrame(byte[] data, Camera cam) {
        // A null frame is ignored and does not mark the preview ready.
        if (data == null) return;
        previewReady = true;   // 有帧了，拍照可以放行
        long now = System.currentTimeMillis();
        int w = previewW, h = previewH;
        // Example: a 1920 × 1080 preview gives 1920 × 1080 × 3 / 2 = 3,110,400 bytes; the copy is
        // skipped when the frame is shorter than that or the size is unknown.
        int nv21 = w * h * 3 / 2;   // NV21 一帧大小；至少隔 400ms 才拷一份
        if (now - lastFrameAt >= 400 && nv21 > 0 && data.length >= nv21) {
            // The copy buffer is reused and replaced only when the frame size changes.
            if (lastFrame == null || lastFrame.length != nv21) lastFrame = new byte[nv21];
            System.arraycopy(data, 0, lastFrame, 0, nv21);
            lastFrameW = w; lastFrameH = h; lastFrameAt = now;
        }
        // In buffered mode the same buffer has to go back to the camera, otherwise no buffer
        // remains to receive the next frame.
        if (bufferedPreview && cam != null) try { cam.addCallbackBuffer(data); } catch (Throwable t) {}
    }

    /** 黑帧兜底：把最近一帧预览帧转成水印底图（与原图同走保存链，只是略糊） */
    private Bitmap previewBitmap() {
        byte[] nv;
        int w, h;
        // Buffer and size are read together under the lock so they describe the same frame.
        synchronized (this) { nv = lastFrame; w = lastFrameW; h = lastFrameH; }
        if (nv == null || w <= 0 || h <= 0) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The NV21 frame is turned into a JPEG at quality 88 so it can go through decode, the
            // same path as a real picture.
            new android.graphics.YuvImage(nv, android.graphics.ImageFormat.NV21, w, h, null)
                    .compressToJpeg(new Rect(0, 0, w, h), 88, baos);
            Bitmap raw = decode(baos.toByteArray());
            if (raw == null) return null;
            // decode 已把横向帧补转 90°，这里只补到拍照的旋转角度
            int rot = 0;
            try { rot = (Cam.jpeg(this, camId) - (w > h ? 90 : 0) + 360) % 360; } catch (Throwable ignore) {}
            if (rot != 0) { Matrix m = new Matrix(); m.postRotate(rot);
                Bitmap out = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
                if (out != raw) raw.recycle(); return out; }
            return raw;
        } catch (Throwable t) { return null; }
    }

    /** 判定"这不是一张拍到的画面"：太小，或 JPEG 字节数很小且画面几乎单色 */
    static boolean isDegenerate(Bitmap b, int jpegBytes) {
        if (b == null) return true;
        if (b.getWidth() < 64 || b.getHeight() < 64) return true;
        if (jpegBytes > 0 && jpegBytes < 30000 && isFlat(b)) return true;
        return false;
    }

    /** 单色画面：7×7 网格采样点都与中心像素几乎同色 */
    static boolean isFlat(Bitmap b) {
        if (b == null) return true;
        int w = b.getWidth(), h = b.getHeight();
        // Anything narrower or shorter than 32 px counts as flat.
        if (w < 32 || h < 32) return true;
        int c = b.getPixel(w / 2, h / 2);
        int r = android.graphics.Color.red(c), g = android.graphics.Color.green(c), bl = android.graphics.Color.blue(c);
        int total = 0, same = 0;
        for (int i = 1; i <= 7; i++)
            for (int j = 1; j <= 7; j++) {
                // Samples a 7 × 7 grid at eighths of the width and height; for a width of 1000 the
                // columns are at 125, 250 … 875.
                int p = b.getPixel(Math.min(w - 1, w * i / 8), Math.min(h - 1, h * j / 8));
                total++;
                if (Math.abs(android.graphics.Color.red(p) - r) < 8
                        && Math.abs(android.graphics.Color.green(p) - g) < 8
                        && Math.abs(android.graphics.Color.blue(p) - bl) < 8) same++;
            }
        // Flat only when all 49 samples are within 8 of the centre pixel on each of red, green and
        // blue.
        return same >= total;
    }

    public Bitmap decode(byte[] data) {
        try {
            // 读 JPEG 的 EXIF 方向，按它把像素转正；EXIF 缺失且是横向时补 90°
            int exifRot = exifRotation(data);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only pass reads the size without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            long px = (long) o.outWidth * o.outHeight;
            // Images over 16 million pixels decode at half size; for example 5000 × 4000 = 20 M
            // becomes 2500 × 2000.
            int sample = px > 16000000 ? 2 : 1;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // 解码成可变位图
            try { o2.inMutable = true; } catch (Throwable ig) {}
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
            if (bmp == null) return null;
            int rot;
            // A landscape bitmap is always turned upright: 270 when EXIF says 270, otherwise 90. A
            // portrait bitmap rotates only for 180, so a portrait image tagged 90 stays as it is.
            if (bmp.getWidth() > bmp.getHeight()) {
                rot = (exifRot == 270) ? 270 : 90;   // 横向补成竖直
            } else {
                rot = (exifRot == 180) ? 180 : 0;     // 竖向只修倒置
            }
            if (rot != 0) {
                Matrix m = new Matrix(); m.postRotate(rot);
                Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                // The unrotated bitmap is freed only when createBitmap returned a new object.
                if (r != bmp) bmp.recycle();
                bmp = r;
            }
            return bmp;
        } catch (Exception e) { return null; }
    }

    /** 读 JPEG 的 EXIF 方向（6=90, 3=180, 8=270，其余 0）。API 24 以下经缓存文件读，24+ 在内存里读。 */
    private int exifRotation(byte[] data) {
        int ori = ExifInterface.ORIENTATION_NORMAL;
        try {
            // The stream constructor of ExifInterface exists from API 24; older versions write the
            // bytes to a cache file and read the tag from there.
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                ExifInterface ex = new ExifInterface(new java.io.ByteArrayInputStream(data));
                ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } else {
                // A fixed cache file name is overwritten on each call and deleted afterwards.
                File tmp = new File(getCacheDir(), "exif_probe.jpg");
                java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
                fos.write(data); fos.flush(); fos.close();
                ExifInterface ex = new ExifInterface(tmp.getAbsolutePath());
                ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                tmp.delete();
            }
        } catch (Throwable ig) { return 0; }
        switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    /**
     * 居中裁成 9:16 竖画：比 9:16 更长就裁上下，更宽就裁左右；已是 9:16 原样返回。
     */
    public Bitmap toPortrait916(Bitmap src) {
        try {
            int w = src.getWidth(), h = src.getHeight();
            if (w <= 0 || h <= 0) return src;
            // ar is height over width, so a 9:16 portrait has ar ≈ 1.778.
            float ar = h / (float) w;
            // Ratios within 0.01 of 16/9 return the same bitmap without copying.
            if (Math.abs(ar - 16f / 9f) < 0.01f) return src;   // 已经是 9:16
            int outW = w, outH = h;
            // Example: 2000 × 4000 (ar 2.0) keeps height round(2000 × 16 / 9) = 3556 starting at y
            // = 222; 3000 × 4000 (ar 1.33) keeps width round(4000 × 9 / 16) = 2250 starting at x =
            // 375.
            if (ar > 16f / 9f) outH = Math.round(w * 16f / 9f);   // 更长：裁上下
            else outW = Math.round(h * 9f / 16f);                 // 更宽：裁左右
            Bitmap cut = Bitmap.createBitmap(src, (w - outW) / 2, (h - outH) / 2, outW, outH);
            // The source is recycled once cropped, so callers must not use it afterwards; on an
            // exception the original is returned.
            if (cut != src) src.recycle();
            return cut;
        } catch (Exception e) { return src; }
    }

    /** 连拍模式的名称 */
    private String lineName() { return djMode ? "日常点检" : "安全巡检"; }

    // ---------- 照片派发 ----------

    /** 把结果交给调用方，本页释放相机后收尾 */
    private void deliver(String nav, Intent extras) {
        // A second call after a successful delivery does nothing.
        if (delivered) return;
        delivered = true;
        lockDone(true);   // 立刻锁死按钮：再点也不会重复存单
        Intent data = new Intent();
        // The result carries the nav target under "open" plus any extras such as the record id.
        data.putExtra("open", nav);
        if (extras != null) data.putExtras(extras);
        setResult(RESULT_OK, data);
        // When started for a result, the page just finishes with that result; otherwise it opens
        // the notice page itself and finishes only if that start succeeds.
        if (getCallingActivity() != null || openSelf(extras)) {
            stopCameraForGood();
            finish();
        }
    }

    /** 一旦定了去向就立刻把相机停干净 */
    private void stopCameraForGood() {
        // Setting finished stops onResume and surfaceCreated from reopening the camera while the
        // page closes.
        finished = true;
        previewReady = false;
        taking = false;
        // Drops pending shutter retries and delayed unlocks so none of them fire after release.
        ui.removeCallbacksAndMessages(null);
        releaseCamera();
    }

    /** 直接打开对应通知单。成功才收自己 —— 失败要留着，不然白拍了。 */
    private boolean openSelf(Intent extras) {
        try {
            Intent go = new Intent(this, NoticeActivity.class);
            go.addFlags(NAV_FLAGS);
            if (extras != null) go.putExtras(extras);
            startActivity(go);
            return true;
        } catch (Throwable t) {
            Crash.save(this, "capturenav", Log.getStackTraceString(t));
            // Undoes the flags set by deliver so Done can be pressed again to retry.
            delivered = false;
            lockDone(false);   // 打开失败：解锁，留着让人手动重试
            Ui.toast(this, "打开通知单失败：" + t);
            return false;
        }
    }

    private static void closeQuietly(Db db) {
        // Null-safe, and close failures are swallowed so they cannot hide the outcome of the save.
        if (db == null) return;
        try { db.close(); } catch (Throwable ignore) {}
    }

    /** 锁死/解锁「完成」按钮，防止重复存单 */
    private void lockDone(boolean lock) {
        if (doneBtn == null) return;
        // Both enabled and clickable are switched so the button ignores taps while locked.
        doneBtn.setEnabled(!lock);
        doneBtn.setClickable(!lock);
    }

    private static Intent idIntent(long id) {
        Intent it = new Intent();
        // The record id goes under the "id" extra for the notice page.
        it.putExtra("id", id);
        return it;
    }

    /** 保存按钮绝不直接闪退：整个动作包一层 */
    public void finishShot() {
        try {
            finishShotInner();
        } catch (Throwable t) {
            Crash.save(CameraActivity.this, "camdone", Log.getStackTraceString(t));
            // A failure part-way reopens Done so the photos can be submitted again.
            delivered = false;   // 没真正完成，解锁让人重试
            lockDone(false);
            Ui.toast(CameraActivity.this, "提交出错，已记录：" + t);
        }
    }

    private void finishShotInner() {
        if (delivered) return;
        // Done needs at least one photo in every mode.
        if (shots.isEmpty()) { Ui.toast(this, "先按快门拍一张"); return; }

        // 巡线：逐张照片 + 各自的地点和描述，交回调用方
        if (patrolMode) {
            Intent r = new Intent();
            r.putStringArrayListExtra("photos", new ArrayList<>(shots));
            // Both lists are copied and padded to the length of shots; if shots had 3 entries and
            // locs 2, the third would get the current segment and place, and missing descriptions
            // become empty strings.
            ArrayList<String> locs = new ArrayList<>(shotLocs);
            while (locs.size() < shots.size()) locs.add(Photos.joinNonEmpty(" ", curSeg(), place));
            r.putStringArrayListExtra("locs", locs);
            ArrayList<String> descs = new ArrayList<>(shotDescs);
            while (descs.size() < shots.size()) descs.add("");
            r.putStringArrayListExtra("descs", descs);
            // Patrol returns its lists straight to the caller and finishes without opening the
            // notice page.
            delivered = true; lockDone(true);
            setResult(RESULT_OK, r);
            stopCameraForGood();
            finish();
            return;
        }

        if (fixMode) {
            // 整改补拍：照片 + 同步过来的位置/类别信息，并入老隐患的整改照片
            Db db = new Db(this);
            Hazard h = db.get(fixId);
            if (h != null) {
                // Chip edits are written into the record before its photos are merged, so one
                // update saves both.
                applyEdits(h);
                // New photo paths are appended after the existing rectification photos and stored
                // back as one joined value.
                ArrayList<String> all = h.fixPhotoList();
                all.addAll(shots);
                h.fixPhotos = Hazard.join(all);
                // The rectification time is set only when empty, so later extra shots keep the
                // first time.
                if (h.fixTime == null || h.fixTime.length() == 0) h.fixTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
                // The fixer name is replaced only when the current user has a name; the fixer
                // number is always overwritten.
                if (prefs.name().length() > 0) h.fixer = prefs.name();
                h.fixerNo = prefs.no();
                h.status = 1; // 补传整改后照片 = 提交，等待验收
                db.update(h);
                Ui.toast(this, lastEdited ? "整改照片已保存，本单信息也已同步，等待验收" : "整改照片已保存，等待验收");
            }
            closeQuietly(db);
            deliver("notice", idIntent(fixId));
            return;
        }
        if (addMode) {
            // 现场补拍：照片 + 同步过来的位置/类别信息，并入老隐患的现场照片
            Db db = new Db(this);
            Hazard h = db.get(addId);
            if (h != null) {
                applyEdits(h);
                // Same merge as the rectification path, but into the on-site photo list; the toast
                // reports the new total.
                ArrayList<String> all = h.photoList();
                all.addAll(shots);
                h.photos = Hazard.join(all);
                db.update(h);
                Ui.toast(this, lastEdited ? ("现场照片已并入本单（共 " + all.size() + " 张），本单信息也已同步") : ("现场照片已并入本单，共 " + all.size() + " 张"));
            }
            closeQuietly(db);
            deliver("notice", idIntent(addId));
            return;
        }

        // 新隐患：上报人、补录人都是当前用户，owner 留空
        Hazard h = new Hazard();
        h.level1 = curSeg();
        h.place = place;
        h.cat1 = cat1; h.cat2 = cat2; h.cat3 = cat3;
        // Nature falls back to the value derived from cat2, as elsewhere.
        h.nature = (nature.length() > 0) ? nature : Types.nature(cat2);
        h.acc = Types.accOf(cat2);
        h.grade = GRADES[gradeIdx];
        h.desc = desc;
        h.owner = ""; h.sender = prefs.name(); h.senderPost = prefs.post();
        h.creator = prefs.name(); h.creatorNo = prefs.no();  // 补录人=当前用户
        // Found time is recorded to the minute when the record is created, not when the first
        // photo was taken.
        h.foundTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()); // 发现时间=建档时刻
        h.photos = Hazard.join(shots);
        // Status 0 marks a new record; created is epoch milliseconds.
        h.status = 0; h.created = System.currentTimeMillis();
        Db db = new Db(this);
        // 编号在建档这刻生成
        h.no = db.nextNo();
        long newId = db.insert(h);
        // An id of 0 or less counts as failure; delivered is not set and the photos stay, so Done
        // can be pressed again.
        if (newId <= 0) {
            showSaveFailed(db, h.no);
            closeQuietly(db);
            return;
        }
        closeQuietly(db);
        deliver("notice", idIntent(newId));
    }

    /**
     * 隐患保存失败：把真实错误写进崩溃日志，并给一个可读提示。
     */
    private void showSaveFailed(Db db, String no) {
        // A missing or blank lastError is replaced with a generic message.
        String msg = (db.lastError != null && db.lastError.trim().length() != 0)
                ? db.lastError.trim() : "数据库未写入";
        Crash.save(this, "capfail", "save hazard failed: " + msg + " / no=" + no);
        try {
            new AlertDialog.Builder(this)
                    .setTitle("本单没有保存成功")
                    .setMessage("照片还留在本页，可以直接再点一次「完成」重试。\n\n技术信息：" + msg)
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Throwable ignored) {
            Ui.toast(CameraActivity.this, "保存失败：" + msg);
        }
    }

    // ---------- 权限 + 相机生命周期 ----------

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Only request code 9, the camera request, is handled here; the storage request uses 21
        // and its result is not acted on.
        if (code == 9) {
            // Only the first grant result is checked; a refusal closes the page, since shooting is
            // impossible.
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) openCamera();
            else { Ui.toast(CameraActivity.this, "没有相机权限无法拍照"); finish(); }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Returning from the category page goes through onResume, so the flag is cleared here too.
        picking = false;   // 从类别页回来时清标志，下次点「隐患类别」才点得动
        if (finished) return;
        try {
            // Storage is requested at most once: the asked flag is stored before the request, so a
            // refusal is not asked again.
            if (Perms.needStorage(this) && prefs != null && !prefs.askedStorage()) {
                prefs.putBool("askedStorage", true);   // 拒了别天天问
                Perms.askStorage(this, 21);
            }
            // Without camera permission the camera opens from onRequestPermissionsResult instead.
            if (!Perms.hasCamera(this)) { Perms.askCamera(this, 9); return; }
            // If the surface is not ready yet, surfaceCreated opens the camera later; openCamera's
            // own null check keeps both paths from opening it twice.
            if (previewView == null || !previewView.getHolder().getSurface().isValid()) return;
            openCamera();
        } catch (Throwable t) {
            Crash.save(this, "camlife", "onResume: " + Log.getStackTraceString(t));
        }
    }

    @Override protected void onPause() {
        // The camera is released before super.onPause, and a failure is logged rather than thrown.
        try { releaseCamera(); } catch (Throwable t) { Crash.save(this, "camlife", "onPause: " + Log.getStackTraceString(t)); }
        super.onPause();
    }

    @Override protected void onDestroy() {
        try {
            stopCameraForGood();
            // 回收缩略图位图
            for (Bitmap b : thumbCache.values()) try { if (b != null) b.recycle(); } catch (Throwable ig) {}
            thumbCache.clear();
        } catch (Throwable t) { /* 销毁路径上最不该再抛 */ }
        super.onDestroy();
    }

    /** 打开相机：预览取最接近 9:16 的档，拍照取 9:16 附近分辨率最高的档，预览帧走缓冲回调。 */
    public void openCamera() {
        // Returns when a camera is already held, and refuses to open once the page is finishing.
        if (camera != null) return;
        if (finished || isFinishing()) return;
        if (!Perms.hasCamera(this)) { Perms.askCamera(this, 9); return; }
        // A capture cut off by an earlier release never calls back, so the shutter unlocks here.
        taking = false;
        try {
            camera = Camera.open(camId);
            Camera.Parameters p = camera.getParameters();
            // 预览：找最接近 9:16 的档
            Camera.Size bestPrev = null; int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                // Distance from 16:9 in the camera's reported orientation. Example: 1920 × 1080
                // gives |17280 − 17280| = 0; 1280 × 960 gives |11520 − 15360| = 3840.
                int diff = Math.abs(s.width * 9 - s.height * 16);
                if (bestPrev == null || diff < bestDiff) { bestPrev = s; bestDiff = diff; }
            }
            if (bestPrev != null) p.setPreviewSize(bestPrev.width, bestPrev.height);
            // 拍照：接近 9:16 的档里分辨率最高的一档
            Camera.Size bestPic = null; long bestPx = 0;
            for (Camera.Size s : p.getSupportedPictureSizes()) {
                // Tolerance is the larger of 16 and width / 40. Example: 4000 × 2250 gives 0 and
                // passes; 4000 × 3000 gives 12000, above 100, and is skipped.
                if (Math.abs(s.width * 9 - s.height * 16) > Math.max(16, s.width / 40)) continue;  // 9:16 容差
                if (bestPic == null || (long) s.width * s.height > bestPx) { bestPic = s; bestPx = (long) s.width * s.height; }
            }
            // If no picture size is close to 16:9, the largest size of any ratio is used.
            if (bestPic == null) for (Camera.Size s : p.getSupportedPictureSizes()) {   // 没有近 9:16：退最高分辨率
                if (bestPic == null || (long) s.width * s.height > bestPx) { bestPic = s; bestPx = (long) s.width * s.height; }
            }
            if (bestPic != null) p.setPictureSize(bestPic.width, bestPic.height);
            // 连续对焦：支持就开
            List<String> focusModes = p.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // 预览方向和 JPEG 旋转分别取自 Cam
            int disp = Cam.preview(this, camId);
            // Picture rotation comes from Cam.jpeg; a failure leaves the camera's default.
            try { p.setRotation(Cam.jpeg(this, camId)); } catch (Throwable ig) {}
            // All settings go in together before the preview size is read back and the preview
            // display is attached.
            camera.setParameters(p);
            // 预览实际分辨率（缓冲要按真实尺寸开）——等 setParameters 之后再问
            try { Camera.Size ps = p.getPreviewSize(); previewW = ps.width; previewH = ps.height; }
            catch (Throwable t) {}
            camera.setDisplayOrientation(disp);
            camera.setPreviewDisplay(previewView.getHolder());
            // 变焦档表（双指捏合 + 右侧按钮共用）
            try {
                Camera.Parameters zp = camera.getParameters();
                if (zp.isZoomSupported()) {
                    // maxZoomRatio uses the ratio at the maximum zoom index, capped to the list's
                    // last entry.
                    zoomRatios = zp.getZoomRatios();   // 单位 1/100：100=1.0×
                    maxZoomIdx = zp.getMaxZoom();
                    maxZoomRatio = (zoomRatios != null && !zoomRatios.isEmpty())
                            ? zoomRatios.get(Math.min(maxZoomIdx, zoomRatios.size() - 1)) / 100f : 1f;
                } else { zoomRatios = null; maxZoomRatio = 1f; }
            } catch (Exception e) { zoomRatios = null; maxZoomRatio = 1f; }
            // The target is clamped to the range of this camera, e.g. 4.0× becomes 2.0× after
            // flipping to a camera that stops at 2.0×.
            if (zoomRatio > maxZoomRatio) zoomRatio = maxZoomRatio;   // 翻到变焦更小的相机上时钳住
            if (zoomRatio < 1f) zoomRatio = 1f;
            // 预览帧流：优先缓冲模式，失败才回落普通回调
            previewReady = false;
            Camera.PreviewCallback pcb = new Camera.PreviewCallback() {
                @Override public void onPreviewFrame(byte[] data, Camera cam) {
                    CameraActivity.this.onPreviewFrame(data, cam);
                }
            };
            boolean buffered = false;
            try {
                // The callback buffer is one NV21 frame at the size read back above and is reused
                // when the size is unchanged.
                int len = previewW * previewH * 3 / 2;   // NV21 一帧大小
                if (len > 0 && (previewBuf == null || previewBuf.length != len)) previewBuf = new byte[len];
                camera.setPreviewCallbackWithBuffer(pcb);
                camera.addCallbackBuffer(previewBuf);
                buffered = true;
            } catch (Throwable t) { buffered = false; }   // 不支持缓冲就退回普通回调
            bufferedPreview = buffered;
            // Plain callback mode, used when buffered setup threw; frames then need no handing
            // back.
            if (!buffered) try { camera.setPreviewCallback(pcb); } catch (Throwable ig) {}
            camera.startPreview();
            // Zoom is applied after startPreview with the table now loaded.
            applyZoom();   // 把档表就绪前可能落下的变焦目标落到硬件
            updateZoomLabel();
        } catch (Throwable t) {
            // Any failure releases whatever was opened, so a later call can try again from
            // scratch.
            releaseCamera();
            Crash.save(this, "camopen", Log.getStackTraceString(t));
            Ui.toast(this, "相机打开失败：" + t.getMessage());
        }
    }

    public void releaseCamera() {
        // The field is cleared first, so every method that checks camera sees it as closed even if
        // a release step throws.
        Camera c = camera;
        camera = null;
        bufferedPreview = false;
        if (c == null) return;
        // Each teardown step has its own try so one failure does not skip the release.
        try { c.setPreviewCallback(null); } catch (Throwable t) {}
        try { c.setPreviewCallbackWithBuffer(null); } catch (Throwable t) {}
        try { c.stopPreview(); } catch (Throwable t) {}
        try { c.release(); } catch (Throwable t) {}
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        // Does not reopen after the page has committed to closing.
        if (finished) return;
        try { openCamera(); }
        catch (Throwable t) { Crash.save(this, "camlife", "surfaceCreated: " + Log.getStackTraceString(t)); }
    }
    @Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hgt) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        try { releaseCamera(); }
        catch (Throwable t) { Crash.save(this, "camlife", "surfaceDestroyed: " + Log.getStackTraceString(t)); }
    }

    /** 预览 */
    static class PreviewView extends SurfaceView { PreviewView(Context c) { super(c); } }

    // ---------- 蒙版：左上角提示 + 底部水印 + 点按对焦指示 ----------

    class CamOverlay extends View {
        /**
         * Last tap position and tap time; fx stays -1 until the first tap, which hides the focus
         * square.
         */
        float fx = -1, fy = -1; long ft = 0;
        CamOverlay(Context c) { super(c); }
        void focus(float x, float y) { fx = x; fy = y; ft = System.currentTimeMillis(); invalidate(); }
        /**
         * Redraws the hint box, a live preview of the watermark text and the fading focus square,
         * and schedules another redraw every 500 ms so the clock keeps moving.
         */
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            // Sizes scale with stage width relative to 1080 px, with a floor of 0.5. Example: an
            // 810 px stage gives 0.75; a 400 px stage gives 0.37, raised to 0.5.
            float un = w / 1080f; if (un < 0.5f) un = 0.5f;

            // 左上角提示
            Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
            pt.setColor(0xB3000000);
            float m = 16f * un;
            RectF box = new RectF(m, m, 172f * un + m, 36f * un + m);
            c.drawRoundRect(box, 8f * un, 8f * un, pt);
            Paint hintInk = new Paint(Paint.ANTI_ALIAS_FLAG);
            hintInk.setColor(0xFFFFFFFF); hintInk.setTextSize(20f * un);
            hintInk.setTypeface(Typeface.DEFAULT_BOLD);
            c.drawText("9:16 竖拍 · 双指变焦", box.left + 12f * un, box.centerY() + 7f * un, hintInk);

            // 底部水印预览
            float pad = 20f * un;
            float lh = 38f * un;
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0x8C000000);
            float bot = h - pad;
            // The bar holds four text lines plus padding; at scale 1 it is 4 × 38 + 2 × 20 = 192
            // px tall, ending 20 px above the bottom.
            RectF bar = new RectF(pad, bot - (pad * 2 + lh * 4), w - pad, bot);
            c.drawRoundRect(bar, 12f * un, 12f * un, bg);

            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setColor(0xFFFFFFFF);
            ink.setTypeface(Typeface.DEFAULT_BOLD);
            ink.setTextSize(30f * un);
            ink.setShadowLayer(4f * un, 0, un, 0xCC000000);
            float y = bar.top + pad + lh * 0.72f;
            // The lines follow the values passed to Photos.watermark when shooting: unit, segment
            // and place, then category and risk (or the line name in patrol), then the shooter.
            c.drawText(prefs.unit(), bar.left + pad, y, ink); y += lh;
            c.drawText(curSeg() + (place.length() > 0 ? "  " + place : "  具体位置未填"), bar.left + pad, y, ink); y += lh;
            c.drawText(patrolMode ? lineName() : (curCat() + "  ·  " + GRADES[gradeIdx]), bar.left + pad, y, ink); y += lh;
            ink.setTextSize(25f * un);
            ink.setTypeface(Typeface.DEFAULT);
            // Empty parts are skipped, and the staff number gets its "工号" prefix only when
            // present.
            c.drawText(Photos.joinNonEmpty("  ", prefs.name(), prefs.no().length() > 0 ? "工号 " + prefs.no() : "", prefs.post()), bar.left + pad, y, ink);
            String tm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            // The current time is drawn right-aligned on the same line as the shooter.
            c.drawText(tm, bar.right - pad - ink.measureText(tm), y, ink);

            // 点按对焦：短暂淡出的白色方框
            long dt = System.currentTimeMillis() - ft;
            // The focus square fades over 700 ms and redraws every 40 ms while it is visible.
            if (fx > 0 && dt < 700) {
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setColor(0xFFFFFFFF); ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(2f * un);
                float r = 40f * un;
                // Alpha falls linearly; at dt = 350 ms it is (int)(255 × 0.5) = 127.
                ring.setAlpha((int)(255 * (1 - dt / 700f)));
                c.drawRect(fx - r, fy - r, fx + r, fy + r, ring);
                postInvalidateDelayed(40);
            }
            // 时间走动：每 500ms 重画一次
            postInvalidateDelayed(500);
        }
    }
}
