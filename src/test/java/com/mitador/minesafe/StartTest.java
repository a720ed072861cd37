/*
 * Starts the launcher screen and lets 100 ms of main-looper time pass so it can hand over. It then
 * builds the home screen from the intent that was started and checks that all six cards show.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The app as its user starts it: the launcher's BootActivity hands over to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void bootOpensHomeWithItsCards() {
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class).setup();
        // The handover runs on the main looper, so the looper is idled before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(boot.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A name is stored, as on a set-up install, so the home screen shows its cards instead of
        // sending the user to Settings.
        new Prefs(boot.get()).put("name", "张三");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String text = Screens.text(home);
        for (String card : new String[]{"拍照取证", "安全巡检", "日常点检", "隐患台账", "巡检台账", "点检台账"})
            assertTrue(card + " in " + text, text.contains(card));
    }
}
