/*
 * Writes the chosen 点检 records as an .xlsx list: one record per row with the fields of the
 * DjPdf info table, then every watermarked photo embedded in the row in shot order, with each
 * photo's place and description listed beside it. The workbook writing is Xlsx.Sheet's.
 */
package com.mitador.minesafe;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 日常点检清单 Excel 导出：一次点检一行，照片直接贴进表格。 */
class DjXlsx {

    static byte[] build(Context ctx, ArrayList<Dj> list, String name) throws Exception {
        String[] cols = {"序号", "编号", "点检日期", "点检班次", "点检开始时间", "点检结束时间", "点检路线（起）",
                "点检路线（终）", "点检人", "点检项目", "照片张数", "拍摄地点 / 描述（按拍照时间）", "水印照片"};
        Xlsx.Sheet s = new Xlsx.Sheet(ctx, new int[]{6, 16, 12, 8, 18, 18, 16, 16, 14, 20, 8, 36, 26});
        s.title("日常点检清单 · " + new Prefs(ctx).unit() + " · 导出人 " + Ui.yn(name) + " · "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        s.header(cols);
        for (int i = 0; i < list.size(); i++) {
            Dj r = list.get(i);
            String person = Ui.nz(r.person);
            if (Ui.nz(r.personNo).length() > 0) person = person + "（" + r.personNo + "）";
            ArrayList<String> photos = r.photoList(), locs = r.locList(), descs = r.descList();
            StringBuilder detail = new StringBuilder();
            for (int k = 0; k < photos.size(); k++) {
                if (k > 0) detail.append('\n');
                String loc = Ui.nz(locs.get(k));
                detail.append(k + 1).append(". ").append(Dj.photoTimeText(photos.get(k))).append(' ')
                        .append(loc.length() > 0 ? loc : Dj.NO_LOC);
                if (Ui.nz(descs.get(k)).length() > 0) detail.append(" · ").append(Ui.nz(descs.get(k)));
            }
            s.row(new String[]{String.valueOf(i + 1), r.no, r.date, r.shift, r.startTime, r.endTime, r.startRoute,
                    r.endRoute, person, r.items, String.valueOf(photos.size()), detail.toString(), ""});
            s.photos(12, photos);
        }
        return s.finish("点检清单");
    }
}
