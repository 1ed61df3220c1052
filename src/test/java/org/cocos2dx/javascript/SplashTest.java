/*
 * Checks that Splash shows a FrameLayout, opens AppActivity and finishes, and that the AppActivity
 * built from that intent becomes the running game with the WeChat API set. The start is awaited in
 * wall-clock time with sleeps, not by idling the looper, and the second test checks that leaving
 * and returning to Splash still opens the game only once.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenmero.wanpiguo.wxapi.WXEntryActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashOpensAppActivityWhichBecomesTheRunningGame() throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        ShadowActivity shadow = shadowOf(splash);
        Intent started = null;
        // Polls every 100 ms for up to 10 s; started stays null if Splash opened nothing.
        long deadline = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            started = shadow.getNextStartedActivity();
        }
        assertNotNull("Splash opened nothing", started);
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Splash is destroyed before AppActivity is built from the intent it sent.
        controller.pause().stop().destroy();

        AppActivity app = Robolectric.buildActivity(AppActivity.class, started).setup().get();
        // AppActivity's onCreate makes it Cocos2dxActivity's context and sets the static WeChat
        // api.
        assertSame(app, Cocos2dxActivity.getContext());
        assertNotNull(WXEntryActivity.api);
    }

    @Test
    public void splashLeftAndReturnedToOpensTheGameOnce() throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        // Leaving and coming back before the game opens must not lead to a second start.
        controller.pause().stop().restart().resume();
        ShadowActivity shadow = shadowOf(controller.get());
        long deadline = System.currentTimeMillis() + 10000;
        while (shadow.getNextStartedActivity() == null) {
            assertTrue("Splash opened nothing", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        // One more second gives any duplicate start time to appear before asserting that none did.
        Thread.sleep(1000);
        assertNull("Splash opened the game twice", shadow.getNextStartedActivity());
        controller.pause().stop().destroy();
    }
}
