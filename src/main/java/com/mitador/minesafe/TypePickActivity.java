/*
 * Shows a picker sheet over a dimmed backdrop. It walks a three-level catalogue from Types
 * (category, control object, check item) and hands the pick back to the caller through setResult.
 * onCreate reads the preselection from the Intent made by the static intent helpers, works out
 * which level-one and level-two rows start expanded, builds the fixed frame and calls render.
 * Every expand or collapse tap changes open1/open2 and rebuilds the whole list, while every final
 * choice goes through done, which fills the result extras and finishes. The static *Of readers
 * decode that result on the caller's side.
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 三级联动类型选择：一级专业系统 → 二级管控对象 → 三级检查项。
 *
 * 返回 Intent extras：cat1 / cat2 / cat3（可能为空串），以及 nature / desc / req / major。
 *
 * viewOnly=true 时为只读概览：没有检查项的管控对象点击后只提示它的
 * 类型 / 责任科室 / 检查频次，不显示「只选到」和「自己填写」入口。
 */
public class TypePickActivity extends Activity {

    /**
     * Keys used both in the request Intent built by intent(...) and in the result Intent written
     * by done.
     */
    static final String K_CAT1="cat1", K_CAT2="cat2", K_CAT3="cat3";
    /**
     * Result-only keys, written solely by done and read back by natureOf, descOf, reqOf and
     * majorOf.
     */
    static final String K_NATURE="nature", K_DESC="desc", K_REQ="req", K_MAJOR="major";
    /** 只查看模式：不提供「只选到」和「自己填写」入口 */
    static final String K_VIEW="viewOnly";

    /**
     * Holds every row of the picker; renderList empties and refills it on each render call.
     */
    private LinearLayout list;
    /**
     * Current selection, seeded from the launching Intent and overwritten by done. sel3 holds the
     * full "code · check" label, which is why renderList matches it by prefix.
     */
    private String sel1="", sel2="", sel3="";
    /**
     * open1 indexes Types.categories and open2 indexes Types.subs of the open category, with -1
     * meaning collapsed. open2 is reset whenever open1 changes so it never points into another
     * category's list.
     */
    private int open1=-1, open2=-1;
    private boolean viewOnly=false;

    /**
     * Convenience overload that preselects no check item.
     */
    static Intent intent(Activity ctx, String c1, String c2, boolean viewOnly){
        return intent(ctx, c1, c2, "", viewOnly);
    }
    /**
     * Null arguments are stored as empty strings, so onCreate always finds all three category
     * extras present.
     */
    static Intent intent(Activity ctx, String c1, String c2, String c3, boolean viewOnly){
        Intent i=new Intent(ctx, TypePickActivity.class);
        i.putExtra(K_CAT1, c1==null?"":c1);
        i.putExtra(K_CAT2, c2==null?"":c2);
        i.putExtra(K_CAT3, c3==null?"":c3);
        i.putExtra(K_VIEW, viewOnly);
        return i;
    }
    /**
     * Each reader returns "" (or false for majorOf) when the result Intent itself is null, e.g.
     * after a cancelled pick.
     */
    static String cat1Of(Intent d){ return d==null?"":Ui.nz(d.getStringExtra(K_CAT1)); }
    static String cat2Of(Intent d){ return d==null?"":Ui.nz(d.getStringExtra(K_CAT2)); }
    static String cat3Of(Intent d){ return d==null?"":Ui.nz(d.getStringExtra(K_CAT3)); }
    static String natureOf(Intent d){ return d==null?"":Ui.nz(d.getStringExtra(K_NATURE)); }
    static String descOf(Intent d){ return d==null?"":Ui.nz(d.getStringExtra(K_DESC)); }
    static String reqOf(Intent d){ return d==null?"":Ui.nz(d.getStringExtra(K_REQ)); }
    static boolean majorOf(Intent d){ return d!=null && d.getBooleanExtra(K_MAJOR,false); }

    /** 去掉末尾的「风险」（如「重大风险」→「重大」），让小风险标签更紧凑 */
    static String shortRisk(String r){
        // Null, and anything that ends up empty, falls back to "一般". For example, "风险" trims to
        // itself, loses its suffix, becomes "" and so returns "一般".
        if(r==null) return "一般";
        r=r.trim();
        // length()-2 strips exactly the two characters of the suffix.
        if(r.endsWith("风险")) r=r.substring(0, r.length()-2);
        return r.length()==0?"一般":r;
    }

    private int dp(float v){ return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        Intent in=getIntent();
        sel1=Ui.nz(in.getStringExtra(K_CAT1));
        sel2=Ui.nz(in.getStringExtra(K_CAT2));
        sel3=Ui.nz(in.getStringExtra(K_CAT3));
        viewOnly=in.getBooleanExtra(K_VIEW,false);
        // A negative index leaves level one collapsed and skips the search for open2 below.
        open1=Types.idx(sel1);
        if(open1>=0 && sel2.length()>0){
            Types.HazardEntry[] subs=Types.subs(sel1);
            // The first object whose name equals sel2 becomes the expanded row; if none matches,
            // open2 stays -1.
            for(int i=0;i<subs.length;i++) if(subs[i].name.equals(sel2)){ open2=i; break; }
        }

        // The sheet takes 86% of the screen height, floored at 340dp when it is added to root.
        int dialogH=(int)(getResources().getDisplayMetrics().heightPixels*0.86f);

        FrameLayout root=new FrameLayout(this);
        root.setBackgroundColor(0x66000000);
        // A tap on the dimmed area outside the sheet closes the picker without calling setResult.
        root.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); } });

        LinearLayout dialog=Ui.vbox(this);
        dialog.setBackground(Ui.rounded(Color.WHITE, dp(24)));
        // This empty listener consumes taps on the sheet itself, so they never reach root's close
        // handler.
        dialog.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){} });

        // 顶栏
        LinearLayout top=Ui.hbox(this);
        top.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(66)));
        top.setPadding(dp(20), dp(6), dp(12), 0);
        LinearLayout titleCol=Ui.vbox(this);
        titleCol.setLayoutParams(Ui.lp(0,-2,1));
        titleCol.addView(Ui.text(this,"选择隐患类型",19,Ui.INK,true));
        // These counts are fixed text and are not computed from the Types tables.
        TextView sub=Ui.text(this,
                viewOnly?"9 个专业系统 · 40 个管控对象 · 32 条检查项（只能查看）"
                :"一级专业系统 9 → 二级管控对象 40 → 检查项 32，点开逐级选",
                11,Ui.MUTE,false);
        sub.setPadding(0,dp(5),0,0);
        titleCol.addView(sub);
        top.addView(titleCol);
        FrameLayout close=new FrameLayout(this);
        close.setBackground(Ui.rounded(0xFFEEF2F6, dp(20)));
        close.setLayoutParams(new LinearLayout.LayoutParams(dp(40),dp(40)));
        close.addView(Ui.img(this, R.drawable.ic_close, Ui.SUB, 16),
                new FrameLayout.LayoutParams(dp(16),dp(16),Gravity.CENTER));
        close.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); } });
        Ui.press(close);
        top.addView(close);
        dialog.addView(top);

        // 列表
        ScrollView sv=new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        list=Ui.vbox(this);
        sv.addView(list, new FrameLayout.LayoutParams(-1,-2));
        // Zero height with weight 1 makes the scroll area fill whatever space the header and
        // footer leave.
        dialog.addView(sv, new LinearLayout.LayoutParams(-1,0,1));

        // 底部说明
        TextView foot=Ui.text(this,
                "选中检查项会自动带出「隐患描述」和「整改要求」；"
                +"右侧标签是该管控对象的「管控前风险等级」，选定后风险等级自动按它带出（仍可手改）",
                11,Ui.MUTE,false);
        foot.setPadding(dp(20),dp(10),dp(20),dp(16));
        dialog.addView(foot, new LinearLayout.LayoutParams(-1,-2));

        root.addView(dialog, new FrameLayout.LayoutParams(-1, Math.max(dp(340), dialogH), Gravity.BOTTOM));
        setContentView(root);
        // The list is only filled here, after list has been created and attached above.
        render();
    }

    /** 重建列表；出错时记入崩溃日志 */
    public void render(){ try{ renderList(); }catch(Throwable e){ Crash.save(this,"typepick","render: "+Log.getStackTraceString(e)); } }
    /**
     * Each pass adds, per category, a header and divider. Only for the open category it adds its
     * object rows, the open object's check items plus an "only pick the object" row, and a
     * custom-entry row.
     */
    private void renderList(){
        list.removeAllViews();
        for(int i=0;i<Types.categories.length;i++){
            final boolean open=open1==i;
            final boolean sl=Types.categories[i].equals(sel1);
            LinearLayout h=Ui.hbox(this);
            h.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(56)));
            h.setPadding(dp(16),0,dp(16),0);
            h.setBackgroundColor(open?0xFFF7F8FA:Color.WHITE);
            // Two-digit numbering: index 0 shows "01", index 8 shows "09", index 9 shows "10".
            TextView num=Ui.text(this, i<9?"0"+(i+1):String.valueOf(i+1),12,Ui.MUTE,false);
            num.setLayoutParams(new LinearLayout.LayoutParams(dp(34),-2));
            h.addView(num);
            TextView n1=Ui.text(this,Types.categories[i],15,sl?Ui.ACC:Ui.INK,open||sl);
            n1.setSingleLine(true); n1.setEllipsize(TextUtils.TruncateAt.END);
            n1.setLayoutParams(Ui.lp(0,-2,1)); h.addView(n1);
            Types.HazardEntry[] subs=Types.subs(Types.categories[i]);
            h.addView(Ui.text(this, subs.length+" 项",11.5f,Ui.MUTE,false));
            TextView arr=Ui.text(this, open?"⌃":"⌄",14,Ui.MUTE,false);
            arr.setPadding(dp(8),0,0,0); h.addView(arr);
            final int ci=i;
            h.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                // Tapping the open category collapses it, and any category tap closes the open
                // object.
                open1=open1==ci?-1:ci; open2=-1; render(); }});
            list.addView(h); list.addView(line());

            // Collapsed categories contribute only their header row.
            if(!open) continue;
            for(int k=0;k<subs.length;k++){
                final Types.HazardEntry he=subs[k];
                final int hk=k;
                // ssl highlights an object whose name equals sel2, while so marks the object that
                // is currently expanded.
                final boolean ssl=he.name.equals(sel2);
                final boolean so=open2==hk;
                final Types.CheckItem[] items=Types.itemsOf(he.name);
                LinearLayout hh=Ui.hbox(this);
                hh.setGravity(Gravity.CENTER_VERTICAL);
                hh.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
                hh.setPadding(dp(44),dp(10),dp(16),dp(10));
                hh.setBackgroundColor(so?0xFFFBF7EF:Color.WHITE); // 展开的二级对象高亮
                TextView tcode=Ui.text(this,he.code,10.5f,Ui.MUTE,false);
                tcode.setLayoutParams(new LinearLayout.LayoutParams(dp(58),-2));
                hh.addView(tcode);
                LinearLayout tmid=Ui.vbox(this);
                tmid.setLayoutParams(Ui.lp(0,-2,1));
                TextView tname=Ui.text(this,he.name,13.5f,ssl?Ui.ACC:Ui.INK2,ssl);
                tname.setSingleLine(true); tname.setEllipsize(TextUtils.TruncateAt.END);
                tmid.addView(tname);
                // The item count is appended only when the object has check items, e.g. "… · 检查项
                // 3".
                TextView tinfo=Ui.text(this,
                        he.nature+" · "+he.dept+" · "+he.freq
                        +(items.length>0?" · 检查项 "+items.length:""),
                        10.5f,Ui.MUTE,false);
                tinfo.setPadding(0,dp(3),0,0); tinfo.setSingleLine(true);
                tinfo.setEllipsize(TextUtils.TruncateAt.END);
                tmid.addView(tinfo);
                hh.addView(tmid);
                // 右侧「管控前风险等级」彩色胶囊（按对象编码取）
                String hr=Types.riskOf(he.code);
                TextView risk=Ui.text(this,shortRisk(hr),10.0f,Types.riskText(hr),true);
                risk.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(-2,dp(18));
                rl.leftMargin=dp(6); risk.setLayoutParams(rl);
                risk.setPadding(dp(6),0,dp(6),0);
                risk.setMinWidth(dp(34));
                risk.setBackground(Ui.rounded(Types.riskColor(hr), dp(6)));
                hh.addView(risk);
                // The chevron appears only on objects that can expand, i.e. that have check items.
                if(items.length>0){
                    TextView hxa=Ui.text(this,so?"⌃":"⌄",13,Ui.MUTE,false);
                    hxa.setPadding(dp(6),0,0,0); hh.addView(hxa);
                }
                hh.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                    // An object with no items is a final choice in edit mode; in view-only mode it
                    // only shows its details in a toast and the picker stays open.
                    if(items.length==0){
                        if(!viewOnly) done(he.category, he.name, "", null);
                        else Ui.toast(TypePickActivity.this, he.code+" · "+he.name
                                +" · "+he.nature+" · 责任科室 "+he.dept+" · 检查频次 "+he.freq);
                    }
                    else{ open2=open2==hk?-1:hk; render(); }
                }});
                list.addView(hh); list.addView(line());

                if(!so) continue;
                // 三级：该管控对象的检查项，点一条即选定
                for(int z=0;z<items.length;z++){
                    final Types.CheckItem it=items[z];
                    final String ca=it.code+" · "+it.check;
                    // sel3 was stored as "code · check" (see ca), so a prefix match on the code
                    // marks the chosen item.
                    final boolean csl=sel3.startsWith(it.code);
                    LinearLayout lh=Ui.vbox(this);
                    lh.setPadding(dp(62),dp(9),dp(16),dp(9));
                    lh.setBackgroundColor(0xFFFDFBF7);
                    LinearLayout lr=Ui.hbox(this);
                    lr.setGravity(Gravity.CENTER_VERTICAL);
                    TextView lcode=Ui.text(this,it.code,10.5f,Ui.MUTE,false);
                    lcode.setLayoutParams(new LinearLayout.LayoutParams(dp(78),-2));
                    lr.addView(lcode);
                    TextView lc=Ui.text(this,it.check,12.5f,csl?Ui.ACC:Ui.INK2,csl);
                    lc.setLayoutParams(Ui.lp(0,-2,1));
                    lr.addView(lc);
                    if(it.major){
                        TextView mj=Ui.text(this,"判定点",9.5f,Ui.RED,true);
                        mj.setPadding(dp(6),0,0,0); lr.addView(mj);
                    }
                    lh.addView(lr);
                    TextView lf=Ui.text(this,"整改："+it.fix,10.5f,Ui.SUB,false);
                    lf.setPadding(dp(78),dp(4),0,0); lf.setMaxLines(3);
                    lf.setEllipsize(TextUtils.TruncateAt.END);
                    lh.addView(lf);
                    lh.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                        // The whole item is passed so done can take its major flag and description
                        // instead of object-level defaults.
                        done(he.category, he.name, ca, it); }});
                    list.addView(lh); list.addView(line());
                }
                // 放弃到二级：只用这对象、不指定三级
                if(!viewOnly){
                // Lets the user keep just the object after expanding it, with an empty cat3.
                TextView wb=Ui.text(this,"只选到「"+he.name+"」，不指定检查项",12,Ui.ACC,false);
                wb.setPadding(dp(62),dp(9),dp(16),dp(9));
                wb.setBackgroundColor(0xFFFBFCFD);
                wb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                    done(he.category, he.name, "", null); }});
                list.addView(wb); list.addView(line());
                }
            }
            // 二级末尾：自填管控对象（只查看模式不显示）
            if(!viewOnly){
            TextView cus=Ui.text(this,"＋ 自己填写管控对象…",13.5f,Ui.ACC,true);
            cus.setGravity(Gravity.CENTER_VERTICAL);
            cus.setPadding(dp(44),0,dp(16),0);
            cus.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(50)));
            // The index is captured per category so each custom row fills in its own category
            // name.
            final int ck=i;
            cus.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                custom(Types.categories[ck]); }});
            list.addView(cus); list.addView(line());
            }
        }
        // With no categories the loop adds nothing, so this message is the only row.
        if(Types.categories.length==0){
            TextView empty=Ui.text(this,"类别表为空，请重新安装 App",13,Ui.RED,false);
            empty.setPadding(dp(20),dp(20),dp(20),dp(20));
            list.addView(empty);
        }
    }

    /**
     * Divider height is at least one pixel, since dp(0.6f) can round to 0 on low-density screens.
     */
    private View line(){
        View v=new View(this);
        v.setBackgroundColor(0xFFF0F1F4);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1,Math.max(1,dp(0.6f))));
        return v;
    }

    /**
     * Opens a text prompt prefilled with the current sel2; a confirmed value becomes the object
     * under cat, with no check item.
     */
    public void custom(final String cat){
        LinearLayout c=Ui.vbox(this); c.setPadding(dp(20),dp(10),dp(20),4);
        final EditText in=Ui.field(this,"管控对象，如：3# 溜井口护栏");
        in.setText(sel2); in.setInputType(InputType.TYPE_CLASS_TEXT);
        c.addView(in);
        final AlertDialog dlg=new AlertDialog.Builder(this)
                .setTitle("自己填写管控对象").setView(c)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null).create();
        // The confirm handler is attached in onShow because getButton only returns the button
        // after show. Replacing the builder's handler keeps the dialog open when the input is
        // empty.
        dlg.setOnShowListener(new DialogInterface.OnShowListener(){ public void onShow(DialogInterface di){
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                String s=Ui.nz(in.getText().toString());
                if(s.length()==0){ Ui.toast(TypePickActivity.this,"管控对象不能为空，请填写后再确定"); return; }
                dlg.dismiss();
                // Custom objects carry no CheckItem, so done looks up the major flag, nature and
                // description by this typed name.
                done(cat, s, "", null);
            }});
        }});
        dlg.show();
    }

    public void done(String c1, String c2, String c3, Types.CheckItem it){
        // The fields are updated before the result is built; a null c3 becomes "" both here and in
        // the cat3 extra.
        sel1=c1; sel2=c2; sel3=c3==null?"":c3;
        try{
            Intent r=new Intent();
            r.putExtra(K_CAT1,c1);
            r.putExtra(K_CAT2,c2);
            r.putExtra(K_CAT3,sel3);
            // A chosen check item decides the major flag; otherwise Types decides it from the
            // object name alone.
            r.putExtra(K_MAJOR, it!=null?it.major:Types.major(c2));
            r.putExtra(K_NATURE, Types.nature(c2));
            r.putExtra(K_DESC, it!=null?it.desc:Types.descOf(c2));
            // The rectification requirement is looked up from all three levels, so an empty sel3
            // yields the object-level requirement from Types.
            r.putExtra(K_REQ, Types.req(c1,c2,sel3));
            setResult(RESULT_OK, r);
        }catch(Throwable e){ Crash.save(this,"typepick","done: "+Log.getStackTraceString(e)); }
        // finish runs whether or not the result was built, so every final tap closes the picker.
        finish();
    }
}
