/*
 * Checks the numbering and look-up rules directly on Db and Types, without screens. Numbers are a
 * prefix, a dash, today's yyMMdd and a two-digit sequence, and the risk and check-item tables are
 * probed by index and by name.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules the jobs rest on: record numbering and the hazard-type look-ups. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Db db = new Db(RuntimeEnvironment.getApplication());
    /**
     * Today's date part, so the inserted numbers fall on the day that nextNo counts.
     */
    private final String day = new SimpleDateFormat("yyMMdd", Locale.CHINA).format(new Date());

    @Test
    public void hazardNumbersFollowTheDaysHighestUnderTheCurrentPrefix() {
        // The 1a suffix does not count as a number above 11. Deleting 11 still yields 12, so a
        // deleted number is not handed out again.
        for (String no : new String[]{"FS4648-" + day + "03", "FS4648-" + day + "11", "FS4648-" + day + "1a"}) {
            Hazard h = new Hazard();
            h.no = no;
            db.insert(h);
        }
        db.delete(db.byNo("FS4648-" + day + "11").id);
        assertEquals("FS4648-" + day + "12", db.nextNo());
        // Under a new prefix the day has no numbers yet, so the sequence starts at 01.
        new Prefs(RuntimeEnvironment.getApplication()).put("prefix", "QT");
        assertEquals("QT-" + day + "01", db.nextNo());
    }

    @Test
    public void patrolsAndDailyChecksShareTheDaysSequence() {
        Patrol p = new Patrol();
        p.no = "FAX123-" + day + "04";
        db.insertPatrol(p);
        Dj d = new Dj();
        d.no = "FAX123-" + day + "06";
        db.insertDj(d);
        // Patrol 04 and daily check 06 feed one sequence, so both next numbers are 07.
        assertEquals("FAX123-" + day + "07", db.nextPatrolNo());
        assertEquals("FAX123-" + day + "07", db.nextDjNo());
    }

    @Test
    public void riskLevelsMapLegacyNamesAndStepDownAfterRectification() {
        assertEquals(0, Types.riskIdx("重大隐患"));
        // Surrounding spaces are ignored, and an unknown name falls to index 2.
        assertEquals(1, Types.riskIdx(" 较大风险 "));
        assertEquals(2, Types.riskIdx("未知"));
        assertEquals("一般风险", Types.riskAfterRule("较大风险"));
        assertEquals("低风险", Types.riskAfterRule("一般风险"));
        Types.HazardEntry obj = Types.subs(Types.categories[0])[0];
        Types.CheckItem item = Types.itemsOf(obj.name)[0];
        assertTrue(Types.req(obj.category, obj.name, item.code + " · " + item.check).startsWith("按" + item.code + "检查项判定："));
        assertEquals(Types.req(obj.category, obj.name), Types.req(obj.category, obj.name, ""));
        // Each place lists its own check items: the chamber its exits, the fire-water pool none.
        assertTrue(Types.itemsOf("+280交接班硐室")[0].check.contains("安全出口"));
        assertEquals(0, Types.itemsOf("+485地面消防水池").length);
    }
}
